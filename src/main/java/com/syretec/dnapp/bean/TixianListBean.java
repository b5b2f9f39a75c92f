package com.syretec.dnapp.bean;

import java.util.ArrayList;

/**
 * The reply of getWithdrawalRecord. The row class is named List, so java.util's is not imported.
 */
public class TixianListBean {
    public String flag;
    public ArrayList<List> list;

    /**
     * auditStatus is "auditNo", "auditFailed" or passed; status is "remittanceNo",
     * "remittanceFailed" or "remittanceSuccess"; withdrawType is "balance" or to the bank card.
     */
    public static class List {
        public String auditStatus;
        public String status;
        public String withdrawType;
        public String bankName;
        public String bankCardNumber;
        public String prices;
        public String date;
        public String time;
    }
}
