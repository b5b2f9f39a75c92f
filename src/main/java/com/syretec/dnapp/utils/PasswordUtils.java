package com.syretec.dnapp.utils;

/**
 * A password must contain both digits and letters ("请设置包含数字和字母的密码"). The callers check the
 * length (6 to 18) themselves.
 */
public class PasswordUtils {
    public static boolean isValidPassword(String pwd) {
        return pwd.matches(".*[A-Za-z].*") && pwd.matches(".*\\d.*");
    }
}
