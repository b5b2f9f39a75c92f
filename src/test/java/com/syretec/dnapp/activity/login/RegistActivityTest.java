/*
 * Covers registration started from the login screen, and the checks made before anything is sent.
 * The success test enters the code from smsCode after the code-sent toast, and expects both the
 * registration and the login screens to finish. The refusal test changes one field at a time and
 * corrects the previous one first, so each toast names the check that failed. The backend log then
 * shows that no code request and no registration call went out.
 */
package com.syretec.dnapp.activity.login;

import android.view.View;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.MainActivity;
import com.syretec.dnapp.utils.UserSessionStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RegistActivityTest extends AppTest {

    /**
     * Counts the backend log lines that name the register endpoint; comparing a count taken before
     * with one taken after shows whether any call was made.
     */
    private long registerCalls() {
        return backend.logLines().stream().filter(line -> line.contains("/2/xddDN/userRegister")).count();
    }

    @Test
    public void aNewUserRegistersFromTheLoginScreen() {
        MVPLoginActivity login = open(MVPLoginActivity.class);
        click(login, R.id.tv_regist);
        RegistActivity regist = follow(login, RegistActivity.class);
        String phone = newPhone();
        type(regist, R.id.et_phone_number, phone);
        click(regist, R.id.tv_get_yzm);
        awaitToast("发送验证码成功");

        type(regist, R.id.et_yzm, smsCode(phone));
        type(regist, R.id.et_name, "小明同学");
        type(regist, R.id.et_pwd, "abc12345");
        click(regist, R.id.tv_regist);
        await(regist::isFinishing);
        assertEquals("注册成功", latestToast());
        assertTrue(login.isFinishing());
        follow(regist, MainActivity.class);
        assertTrue(UserSessionStore.isLoggedIn());
        assertEquals(phone, UserSessionStore.getPhoneNumber());
        assertEquals("小明同学", UserSessionStore.getUserName());
    }

    @Test
    public void badPhonePasswordOrNicknameIsRefusedAndNothingIsSent() {
        RegistActivity regist = open(RegistActivity.class);
        // 12812345678 has 11 digits but still fails the phone check, so the log must not mention
        // the number at all.
        type(regist, R.id.et_phone_number, "12812345678");
        click(regist, R.id.tv_get_yzm);
        assertEquals("请输入正确的手机号码", latestToast());
        assertTrue(backend.logLines().stream().noneMatch(line -> line.contains("12812345678")));

        long before = registerCalls();
        type(regist, R.id.et_yzm, "123456");
        type(regist, R.id.et_name, "小明同学");
        type(regist, R.id.et_pwd, "abc12345");
        click(regist, R.id.tv_regist);
        // The bad number is still in the field, so registering fails on the phone check first,
        // even with every other field filled in.
        assertEquals("请输入正确的手机号码", latestToast());

        type(regist, R.id.et_phone_number, newPhone());
        type(regist, R.id.et_pwd, "ab12");
        click(regist, R.id.tv_regist);
        // Passwords must be 6 to 18 characters long; ab12 has only four.
        assertEquals("请设置6到18位的密码", latestToast());
        type(regist, R.id.et_pwd, "12345678");
        click(regist, R.id.tv_regist);
        // 12345678 has a valid length but no letter, and the password must mix digits and letters.
        assertEquals("您的密码格式不对,请设置包含数字和字母的密码", latestToast());

        type(regist, R.id.et_pwd, "abc12345");
        type(regist, R.id.et_name, "小");
        click(regist, R.id.tv_regist);
        // One character is below the nickname minimum.
        assertEquals("请输入2-8个汉字/4-16个字符的昵称", latestToast());
        type(regist, R.id.et_name, "一二三四五六七八九");
        click(regist, R.id.tv_regist);
        // Nine Chinese characters are over the limit of eight.
        assertEquals("请输入2-8个汉字/4-16个字符的昵称", latestToast());

        // The loading overlay never appeared, which also shows that each attempt stopped before a
        // request.
        assertEquals(View.GONE, regist.findViewById(R.id.fl_loading).getVisibility());
        assertEquals(before, registerCalls());
    }
}
