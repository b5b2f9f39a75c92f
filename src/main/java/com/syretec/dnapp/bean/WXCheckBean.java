/*
 * Serializable holder for a flag, an order id, a fee, a time and a return code, all kept as
 * strings.
 */
package com.syretec.dnapp.bean;

import java.io.Serializable;

public class WXCheckBean implements Serializable{

    public String flag;
    public String outTradeId;
    public String total_fee;
    public String time;
    public String return_code;

}
