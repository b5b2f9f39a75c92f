/*
 * Checks the password login screen. A wrong password shows its error once loading ends and leaves
 * the user logged out, and a retry with the right password logs in and opens MainActivity. An
 * unknown number is passed on to RegistActivity with the number already filled in.
 */
package com.syretec.dnapp.activity.login;

import android.view.View;
import android.widget.EditText;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.MainActivity;
import com.syretec.dnapp.utils.UserSessionStore;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MVPLoginActivityTest extends AppTest {

    @Test
    public void aWrongPasswordCanBeRetriedAndTheRightOneSignsIn() throws Exception {
        JSONObject user = signUp("老王老师", "abc12345");
        // Logs out after sign-up, so the isLoggedIn check below reflects only the failed attempt.
        UserSessionStore.clearUserInfo();
        MVPLoginActivity login = open(MVPLoginActivity.class);
        View loading = login.findViewById(R.id.fl_loading);
        type(login, R.id.et_phone_number, user.getString("telephone"));
        type(login, R.id.et_pwd, "abc99999");
        click(login, R.id.tv_enter);
        // The toast comes from the backend's reply, so it is read only after the loading overlay
        // hides.
        await(() -> loading.getVisibility() == View.GONE);
        assertEquals("密码错误", latestToast());
        assertFalse(UserSessionStore.isLoggedIn());

        type(login, R.id.et_pwd, "abc12345");
        click(login, R.id.tv_enter);
        await(login::isFinishing);
        assertEquals("登录成功", latestToast());
        assertEquals(user.getString("userID"), UserSessionStore.getUserId());
        follow(login, MainActivity.class);
    }

    @Test
    public void anUnknownNumberGoesOnToRegisterWithThatNumber() {
        MVPLoginActivity login = open(MVPLoginActivity.class);
        String phone = newPhone();
        type(login, R.id.et_phone_number, phone);
        type(login, R.id.et_pwd, "abc12345");
        click(login, R.id.tv_enter);
        await(() -> login.findViewById(R.id.fl_loading).getVisibility() == View.GONE);
        assertEquals("该手机号未注册", latestToast());
        RegistActivity regist = follow(login, RegistActivity.class);
        assertEquals(phone, ((EditText) regist.findViewById(R.id.et_phone_number)).getText().toString());
        // The login screen stays open under the registration screen.
        assertTrue(!login.isFinishing());
    }
}
