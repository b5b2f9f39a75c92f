/*
 * Sends the phone number and password as form fields in a POST to the login endpoint through OkGo,
 * then relays the outcome to a LoginCallback. On success the callback gets the response body as
 * text; any OkGo error becomes a no-argument failure.
 */
package com.syretec.dnapp.activity.login.model;

import com.syretec.dnapp.base.AppConstants;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class LoginModelImpl implements LoginModel {

    @Override
    public void login(String phone, String password, final LoginCallback callback) {
        // With a null callback no request is sent at all, unlike the publish model, which always
        // posts and only null-checks the callback on delivery.
        if (callback != null) {
            // tag(this) ties the request to this model instance for OkGo's tag-based cancellation.
            OkGo.post(AppConstants.BASE_URL + "/2/xddDN/userLogin")
                    .tag(this)
                    .params("telephone", phone)
                    .params("pwd", password)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            handleSuccess(s, call, response);
                        }

                        public void handleSuccess(String s, Call call, Response response) {
                            callback.onSuccess(s);
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            callback.onFailure();
                        }
                    });
        }
    }
}
