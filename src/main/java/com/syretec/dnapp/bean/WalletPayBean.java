package com.syretec.dnapp.bean;

import java.io.Serializable;

/**
 * Serializable holder for a flag, a message and assets, held here as an int rather than
 * WalletBean's double.
 */
public class WalletPayBean implements Serializable {
    public String flag;
    public String message;
    public int assets;
}
