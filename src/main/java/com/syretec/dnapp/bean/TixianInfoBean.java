package com.syretec.dnapp.bean;

/**
 * The reply of getMyAvailableWithdrawal: the withdrawable income, the day of the month, whether a
 * pay password and a bank card are set ("true"/"false"), and the card.
 */
public class TixianInfoBean {
    public String flag;
    public double prices;
    public String currentDay;
    public String ifPayPwd;
    public String ifBankCard;
    public String name;
    public String bankCard;
    public String bankName;
    public String telephone;
}
