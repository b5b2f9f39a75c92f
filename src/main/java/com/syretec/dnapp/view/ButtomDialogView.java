package com.syretec.dnapp.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.syretec.dnapp.R;

/**
 * A dialog that shows the given content full width at the bottom of the screen. isCancelable lets
 * the back key close it; isOutsideCancelable lets a touch outside close it.
 */
public class ButtomDialogView extends Dialog {

    public ButtomDialogView(Context context, View content, boolean isCancelable, boolean isOutsideCancelable) {
        super(context, R.style.transparentDialog);
        setContentView(content);
        setCancelable(isCancelable);
        setCanceledOnTouchOutside(isOutsideCancelable);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
