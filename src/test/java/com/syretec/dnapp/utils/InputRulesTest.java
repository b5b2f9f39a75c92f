/*
 * Checks both phone validators and the password rule on edge cases: eleven digits starting 13 or
 * 19 pass, while 12, ten or twelve digits, or a letter fail. Passwords made only of letters or
 * only of digits fail.
 */
package com.syretec.dnapp.utils;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InputRulesTest {

    @Test
    public void aPhoneIsElevenDigitsStartingWithOneAndThreeToNine() {
        assertTrue(PhoneUtils.isValidPhone("13912345678"));
        assertTrue(PhoneUtils.isMobileNumber("19912345678"));
        assertFalse(PhoneUtils.isValidPhone("12912345678"));
        assertFalse(PhoneUtils.isValidPhone("1391234567"));
        assertFalse(PhoneUtils.isValidPhone("139123456789"));
        assertFalse(PhoneUtils.isValidPhone("1391234567a"));
    }

    @Test
    public void aPasswordHoldsBothLettersAndDigits() {
        assertTrue(PasswordUtils.isValidPassword("abc12345"));
        assertFalse(PasswordUtils.isValidPassword("abcdefgh"));
        assertFalse(PasswordUtils.isValidPassword("12345678"));
    }
}
