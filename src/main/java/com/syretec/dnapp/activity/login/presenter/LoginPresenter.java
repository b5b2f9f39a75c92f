/*
 * Drives the login screen: it reads the phone and password from the LoginView, passes the password
 * through EncryptUtils, and parses the JSON reply into a RegistBean. A success flag stores the
 * session fields in UserSessionStore before the view is told. The publish model later reads those
 * stored fields for its userID and token headers. Every other outcome, including transport errors,
 * ends in showError.
 */
package com.syretec.dnapp.activity.login.presenter;

import com.syretec.dnapp.activity.login.model.LoginModel;
import com.syretec.dnapp.activity.login.model.LoginModelImpl;
import com.syretec.dnapp.activity.login.view.LoginView;
import com.syretec.dnapp.bean.RegistBean;
import com.syretec.dnapp.utils.EncryptUtils;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.ToastUtils;
import com.syretec.dnapp.utils.UserSessionStore;

public class LoginPresenter {

    LoginView view;
    LoginModel model;

    /**
     * Binds the view and creates its own LoginModelImpl; no request starts until login is called.
     */
    public LoginPresenter(LoginView view) {
        this.view = view;
        model = new LoginModelImpl();
    }

    public void login() {
        model.login(view.getPhone(), EncryptUtils.encrypt(view.getPassword()), new LoginModel.LoginCallback() {
            @Override
            public void onSuccess(String resp) {
                try {
                    RegistBean registBean = JsonUtils.fromJson(resp, RegistBean.class);
                    // log only the result flag, the response carries the session token
                    LogUtils.log("login---" + registBean.flag);
                    // Example: a reply with flag "fail" and isNew true shows the server message,
                    // calls showError and then onNewUser; a missing flag throws here and lands in
                    // the catch.
                    if (registBean.flag.equals("success")) {
                        ToastUtils.showToast("登录成功");
                        // The session is saved before onLoginSuccess, so whatever the view does
                        // next can already read the userID and token.
                        UserSessionStore.saveUserInfo(registBean.userID, registBean.token, registBean.inviteCode, registBean.telephone, registBean.name);
                        view.onLoginSuccess();
                    } else {
                        ToastUtils.showToast(registBean.message);
                        view.showError();
                        if (registBean.isNew) {
                            view.onNewUser();
                        }
                    }
                } catch (Exception e) {
                    // Parse errors, a null flag, or an exception thrown by any view call inside
                    // the try all end here with a data-error toast and showError.
                    ToastUtils.showToast("数据异常");
                    view.showError();
                }
            }

            @Override
            public void onFailure() {
                // Transport errors show no toast; every path that does not sign in hides the
                // overlay.
                view.showError();
            }
        });
    }
}
