/*
 * Walks the forgotten-password flow from the phone screen to the code screen, where a wrong code
 * is refused and the right one replaces the password; it then signs in with the old password and
 * with the new one.
 */
package com.syretec.dnapp.activity.login;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.utils.UserSessionStore;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ForgetPwdActivityTest extends AppTest {

    /**
     * Signs in on the login screen and waits for the given toast, so one helper covers both the
     * refused old password and the accepted new one.
     */
    private void signIn(String phone, String pwd, String toast) {
        MVPLoginActivity login = open(MVPLoginActivity.class);
        type(login, R.id.et_phone_number, phone);
        type(login, R.id.et_pwd, pwd);
        click(login, R.id.tv_enter);
        awaitToast(toast);
    }

    @Test
    public void theCodeIsCheckedAndTheNewPasswordReplacesTheOld() throws Exception {
        JSONObject user = signUp("老王老师", "abc12345");
        // Logging out after sign-up means the final sign-in alone sets the stored userID.
        UserSessionStore.clearUserInfo();
        String phone = user.getString("telephone");
        ForgetPwdActivity forget = open(ForgetPwdActivity.class);
        type(forget, R.id.et_phone_number, phone);
        click(forget, R.id.tv_after);
        assertTrue(forget.isFinishing());
        ForgetPwdAfterActivity after = follow(forget, ForgetPwdAfterActivity.class);
        awaitToast("发送验证码成功");
        String code = smsCode(phone);

        // Changes only the first digit of the real code, from 9 to 0 or otherwise up by one, so
        // the typed code has the right length but is always wrong; 4821 becomes 5821.
        type(after, R.id.et_yzm, code.charAt(0) == '9' ? "0" + code.substring(1) : (char) (code.charAt(0) + 1) + code.substring(1));
        type(after, R.id.et_pwd, "new12345");
        click(after, R.id.tv_ok);
        awaitToast("验证码错误");
        type(after, R.id.et_yzm, code);
        click(after, R.id.tv_ok);
        await(after::isFinishing);
        assertEquals("密码修改成功", latestToast());

        signIn(phone, "abc12345", "密码错误");
        signIn(phone, "new12345", "登录成功");
        assertEquals(user.getString("userID"), UserSessionStore.getUserId());
    }
}
