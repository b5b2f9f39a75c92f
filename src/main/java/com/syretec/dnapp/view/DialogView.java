/*
 * Wraps a given content view in a Dialog themed with R.style.transparentDialog; the two flags go
 * straight to setCancelable and setCanceledOnTouchOutside.
 */
package com.syretec.dnapp.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.syretec.dnapp.R;

/**
 * A dialog that shows the given content in the centre of the screen. isCancelable lets the back
 * key close it; isOutsideCancelable lets a touch outside close it.
 */
public class DialogView extends Dialog {

    public DialogView(Context context, View content, boolean isCancelable, boolean isOutsideCancelable) {
        super(context, R.style.transparentDialog);
        setContentView(content);
        setCancelable(isCancelable);
        setCanceledOnTouchOutside(isOutsideCancelable);
        // Gravity is set on the window after the content, so the dialog sits centred whatever size
        // the content has.
        getWindow().setGravity(Gravity.CENTER);
    }
}
