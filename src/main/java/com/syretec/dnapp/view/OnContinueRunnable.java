/*
 * One callback method that receives request parameters as a map from string names to string
 * values.
 */
package com.syretec.dnapp.view;

import java.util.Map;

/**
 * Work that a screen hands to BaseActivity to run in place of its next back press.
 */
public interface OnContinueRunnable {
    void continueRunnable(Map<String, String> requestParams);
}
