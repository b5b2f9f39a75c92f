package com.syretec.dnapp.bean;

import java.io.Serializable;

/**
 * Serializable holder for a flag, a message and the wallet assets as a double.
 */
public class WalletBean implements Serializable {

    public String flag;
    public double assets;
    public String message;
}
