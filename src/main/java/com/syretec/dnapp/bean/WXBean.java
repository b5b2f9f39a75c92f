/*
 * Serializable holder for a flag and the payment parameters in Result, whose fields carry their
 * own comments.
 */
package com.syretec.dnapp.bean;

import java.io.Serializable;

public class WXBean implements Serializable {
    public String flag;
    public Result result;

    /**
     * Inner class. time_stamp is an int while every other field is a string.
     */
    public class Result {
        /**
         * 应用id
         */
        public String appId;
        /**
         * 商户id
         */
        public String partnerId;
        /**
         * 预支付id
         */
        public String prepayId;
        /**
         * 随机字符串
         */
        public String nonce_str;
        /**
         * 时间戳
         */
        public int time_stamp;
        /**
         * 扩展字段
         */
        public String package_value;
        /**
         * 签名
         */
        public String sign;
        /**
         * 订单id
         */
        public String outTradeId;

    }
}
