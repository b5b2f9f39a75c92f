/*
 * Holds the flag and message together with the account's id, token, invite code, phone and name.
 */
package com.syretec.dnapp.bean;

/**
 * The reply of userLogin, userCodeLogin and userRegister (getMyInviteCode reads only flag).
 * isNew is true when the phone has no account yet.
 */
public class RegistBean {
    public String flag;
    public String message;
    public boolean isNew;
    public String userID;
    public String token;
    public String inviteCode;
    public String telephone;
    public String name;
}
