/*
 * Stores the logged-in user's profile, student choices and bank details as strings under fixed
 * keys through PreferenceHelper, and reads them back. Each getter returns "" when its key was
 * never written or was cleared. Login state is worked out from the stored id and token rather than
 * kept as a separate flag.
 */
package com.syretec.dnapp.utils;

import android.text.TextUtils;

/**
 * 管理登录用户的基本信息本地存储。
 */
public class UserSessionStore {

    /**
     * Each value is committed separately; passing null removes that key in SharedPreferences, and
     * it then reads back as "".
     */
    public static void saveUserInfo(String userId, String token, String inviteCode, String phoneNumber, String userName) {
        PreferenceHelper.putString("DNUserId", userId);
        PreferenceHelper.putString("DNToken", token);
        PreferenceHelper.putString("DNInviteCode", inviteCode);
        PreferenceHelper.putString("DNPhoneNumber", phoneNumber);
        PreferenceHelper.putString("DNUserName", userName);
    }

    /**
     * The subject is stored under COURSE, and the argument order differs from the write order:
     * grade is the second argument, subject the third.
     */
    public static void saveStudentInfo(String city, String grade, String subject, String identity){
        PreferenceHelper.putString("CITY", city);
        PreferenceHelper.putString("COURSE", subject);
        PreferenceHelper.putString("GRADE", grade);
        PreferenceHelper.putString("IDENTITY", identity);
    }

    public static void saveInviteCode(String inviteCode) {
        PreferenceHelper.putString("DNInviteCode", inviteCode);
    }

    /**
     * Both id and token must be non-empty; after clearUserInfo both are "", so this returns false.
     */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(PreferenceHelper.getString("DNUserId"))
                && !TextUtils.isEmpty(PreferenceHelper.getString("DNToken"));
    }

    /**
     * Writes "" instead of removing keys, which reads the same as a missing key through
     * getString. The bank keys and "userHeader" are not cleared here.
     */
    public static void clearUserInfo() {
        PreferenceHelper.putString("DNUserId", "");
        PreferenceHelper.putString("DNToken", "");
        PreferenceHelper.putString("DNInviteCode", "");
        PreferenceHelper.putString("DNPhoneNumber", "");
        PreferenceHelper.putString("DNUserName", "");
        PreferenceHelper.putString("CITY", "");
        PreferenceHelper.putString("COURSE", "");
        PreferenceHelper.putString("GRADE", "");
        PreferenceHelper.putString("IDENTITY", "");
    }

    public static String getUserId() {
        return PreferenceHelper.getString("DNUserId");
    }

    public static String getUserName(){
        return PreferenceHelper.getString("DNUserName");
    }
    public static void setUserName(String username){
        PreferenceHelper.putString("DNUserName",username);
    }

    public static String getToken() {
        return PreferenceHelper.getString("DNToken");
    }

    public static String getPhoneNumber() {
        return PreferenceHelper.getString("DNPhoneNumber");
    }

    public static String getInviteCode() {
        return PreferenceHelper.getString("DNInviteCode");
    }

    /**
     * 保存支付密码与银行卡相关信息
     */
    public static void saveBankInfo(String ifPayPwd,String ifBankCard, String bankUsername, String bankCardId, String bankType, String yuZhanCode) {
        // bankCardId is stored as bankCard, bankType as bankName and yuZhanCode as bankTelephone;
        // the getters below read these same keys. The two if flags are kept exactly as the strings
        // passed in.
        PreferenceHelper.putString("ifPayPwd", ifPayPwd);
        PreferenceHelper.putString("ifBankCard", ifBankCard);
        PreferenceHelper.putString("bankUsername", bankUsername);
        PreferenceHelper.putString("bankCard", bankCardId);
        PreferenceHelper.putString("bankName", bankType);
        PreferenceHelper.putString("bankTelephone", yuZhanCode);
    }

    /**
     * Returns the raw stored flag string, or "" when unset; no conversion to boolean is done.
     */
    public static String getPayPwdFlag() {
        return PreferenceHelper.getString("ifPayPwd");
    }

    public static String getBankCardFlag() {
        return PreferenceHelper.getString("ifBankCard");
    }

    public static String getBankCard() {
        return PreferenceHelper.getString("bankCard");
    }

    public static String getBankUsername() {
        return PreferenceHelper.getString("bankUsername");
    }

    public static String getBankName() {
        return PreferenceHelper.getString("bankName");
    }

    public static String getUserHeader(){
        return  PreferenceHelper.getString("userHeader");
    }

    public static void setUserHeader(String header){
        PreferenceHelper.putString("userHeader",header);
    }

    public static String getBankTelephone() {
        return PreferenceHelper.getString("bankTelephone");
    }
}
