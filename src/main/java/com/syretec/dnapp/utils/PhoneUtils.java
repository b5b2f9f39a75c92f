package com.syretec.dnapp.utils;

/**
 * A mainland mobile number: 11 digits, starting with 1 and a second digit from 3 to 9.
 * isValidPhone holds the logic; isMobileNumber hands on to it.
 */
public class PhoneUtils {
    public static boolean isValidPhone(String phone) {
        return phone.matches("1[3-9]\\d{9}");
    }

    public static boolean isMobileNumber(String phone) {
        return isValidPhone(phone);
    }
}
