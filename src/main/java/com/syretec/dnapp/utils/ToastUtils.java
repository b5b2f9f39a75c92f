/*
 * Shows short toasts through one shared Toast made from the application context on first use; each
 * call replaces its text and shows it again, so messages do not queue as separate toasts.
 */
package com.syretec.dnapp.utils;

import android.content.Context;
import android.widget.Toast;

import com.syretec.dnapp.base.BaseApplication;

public class ToastUtils {
    public static void showToast(CharSequence text) {
        SingleToast.show(BaseApplication.getAppContext(), text);
    }

    static class SingleToast extends Toast {
        private SingleToast(Context context) {
            super(context);
        }

        private static Toast toast;

        public static void show(Context context, CharSequence text) {
            if (toast == null) {
                toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }
}
