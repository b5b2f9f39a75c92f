/*
 * Screen callbacks the login presenter uses to read input and report outcomes.
 */
package com.syretec.dnapp.activity.login.view;

public interface LoginView {
    void showLoading();
    void showError();
    String getPhone();
    String getPassword();
    void onLoginSuccess();
    void onNewUser();
}
