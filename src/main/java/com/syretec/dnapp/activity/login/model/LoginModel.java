/*
 * Asynchronous login contract that reports either the raw response text or a bare failure.
 */
package com.syretec.dnapp.activity.login.model;

public interface LoginModel {
    void login(String phone, String password, LoginCallback callback);

    interface LoginCallback {
        void onSuccess(String resp);
        void onFailure();
    }
}
