package com.syretec.dnapp.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
    /**
     * Detaches the view from its parent, if it has one, so it can be added elsewhere.
     */
    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
