/*
 * Inflates view_pop_birth, fills its two WheelViewMe wheels with year and month strings, and holds
 * them in a focusable PopupWindow. The OK handler reads each wheel's selected index back into
 * these same lists, so the lists and the wheels must stay in step.
 */
package com.syretec.dnapp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.syretec.dnapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A year and month picker that pops up at the bottom of the screen, set to the current month.
 * "确定" reports the choice as "year-month", the month not zero-padded (e.g. "2024-3").
 */
public class PopBirthHelper {

    public interface OnClickOkListener {
        void onClickOk(String birth);
    }

    private final PopupWindow popupWindow;
    private final List<String> years = new ArrayList<>();
    private final List<String> months = new ArrayList<>();
    private OnClickOkListener listener;

    public PopBirthHelper(Context context) {
        View view = View.inflate(context, R.layout.view_pop_birth, null);
        final WheelViewMe yearWheel = (WheelViewMe) view.findViewById(R.id.wv_year);
        final WheelViewMe monthWheel = (WheelViewMe) view.findViewById(R.id.wv_month);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Ten years ending with the current one, oldest first, so index 9 is this year.
        for (int i = year - 9; i <= year; i++) {
            years.add(String.valueOf(i));
        }
        for (int i = 1; i <= 12; i++) {
            months.add(String.valueOf(i));
        }
        // setOffset and setItems each rebuild the rows and reset the selection to 0, so
        // setSelection has to come after both.
        yearWheel.setOffset(1);
        yearWheel.setItems(years);
        yearWheel.setSelection(years.size() - 1);
        monthWheel.setOffset(1);
        monthWheel.setItems(months);
        // Calendar.MONTH counts from 0, which matches the month's position in the list: MONTH 2
        // selects "3".
        monthWheel.setSelection(calendar.get(Calendar.MONTH));

        // The last argument makes the popup focusable, so the back key dismisses it.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the listener runs. The reported choice is whatever the
                // wheels show at the tap, even in the middle of a scroll.
                popupWindow.dismiss();
                if (listener != null) {
                    listener.onClickOk(years.get(yearWheel.getSeletedIndex()) + "-" + months.get(monthWheel.getSeletedIndex()));
                }
            }
        });
    }

    public void setOnClickOkListener(OnClickOkListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // The anchor only supplies the window to attach to; the popup sits at the bottom of the
        // screen wherever the anchor is.
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
