package com.syretec.dnapp.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChooseInfoActivityTest extends AppTest {

    @Test
    public void theStudentsCityIdentityGradeAndSubjectAreKept() {
        ChooseInfoActivity info = open(ChooseInfoActivity.class);
        click(info, R.id.ll_city);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        String city = ((TextView) info.findViewById(R.id.tv_city1)).getText().toString();
        assertEquals(2, city.split(" ").length);
        click(info, R.id.ll_identity);
        ArrayList<View> parent = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(parent, "家长", View.FIND_VIEWS_WITH_TEXT);
        parent.get(0).performClick();
        // never written by the category tab: the default lists
        click(info, R.id.ll_grade);
        Dialog grades = ShadowDialog.getLatestDialog();
        grades.findViewById(R.id.tv_ok).performClick();
        click(info, R.id.ll_course);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        click(info, R.id.tv_enter);

        assertEquals(city, PreferenceHelper.getString2("CITY"));
        assertEquals("家长", PreferenceHelper.getString2("IDENTITY"));
        assertEquals("幼儿园", PreferenceHelper.getString2("GRADE"));
        assertEquals("语文", PreferenceHelper.getString2("COURSE"));
        assertTrue(info.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }
}
