/*
 * Signs in with an SMS code. A number that already has an account is logged in and sent to
 * MainActivity, while a new number goes on to RegistSetInfoActivity to set a password and nickname
 * before it is logged in. Both tests use loginWithCode, which asks for the code, reads it back
 * with smsCode and submits it.
 */
package com.syretec.dnapp.activity.login;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.MainActivity;
import com.syretec.dnapp.utils.UserSessionStore;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginWithYzmActivityTest extends AppTest {

    /**
     * The code is read only after the code-sent toast, so smsCode returns the code issued for this
     * request; each caller decides what to wait for after the login tap.
     */
    private LoginWithYzmActivity loginWithCode(String phone) {
        LoginWithYzmActivity login = open(LoginWithYzmActivity.class);
        type(login, R.id.et_phone_number, phone);
        click(login, R.id.tv_get_yzm);
        awaitToast("发送验证码成功");
        type(login, R.id.et_yzm, smsCode(phone));
        click(login, R.id.tv_login);
        return login;
    }

    @Test
    public void aKnownNumberSignsInWithItsCode() throws Exception {
        JSONObject user = signUp("老王老师", "abc12345");
        // Clearing the session after signUp makes the code login, and not the sign-up, set the
        // stored userID.
        UserSessionStore.clearUserInfo();
        LoginWithYzmActivity login = loginWithCode(user.getString("telephone"));
        await(login::isFinishing);
        assertEquals("登录成功", latestToast());
        assertEquals(user.getString("userID"), UserSessionStore.getUserId());
        follow(login, MainActivity.class);
    }

    @Test
    public void aNewNumberFinishesItsRegistrationAndSignsIn() {
        String phone = newPhone();
        LoginWithYzmActivity login = loginWithCode(phone);
        awaitToast("请设置密码和昵称完成注册");
        RegistSetInfoActivity setInfo = follow(login, RegistSetInfoActivity.class);
        type(setInfo, R.id.et_pwd, "abc12345");
        type(setInfo, R.id.et_name, "新同学们");
        click(setInfo, R.id.tv_regist);
        await(setInfo::isFinishing);
        assertEquals("注册成功", latestToast());
        follow(setInfo, MainActivity.class);
        assertTrue(UserSessionStore.isLoggedIn());
        assertEquals(phone, UserSessionStore.getPhoneNumber());
        assertEquals("新同学们", UserSessionStore.getUserName());
    }
}
