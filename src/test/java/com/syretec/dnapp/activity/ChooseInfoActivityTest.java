/*
 * Fills in the profile screen by confirming each picker dialog, then checks what is saved to
 * preferences and that the screen hands over to the main screen.
 */
package com.syretec.dnapp.activity;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.utils.PreferenceHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChooseInfoActivityTest extends AppTest {

    @Test
    public void theStudentsCityIdentityGradeAndSubjectAreKept() {
        ChooseInfoActivity info = open(ChooseInfoActivity.class);
        click(info, R.id.ll_city);
        tapDialog(R.id.tv_ok);
        String city = text(info, R.id.tv_city1);
        // The confirmed city reads as two space-separated parts.
        assertEquals(2, city.split(" ").length);
        click(info, R.id.ll_identity);
        clickInDialog("家长");
        // never written by the category tab: the default lists
        click(info, R.id.ll_grade);
        tapDialog(R.id.tv_ok);
        click(info, R.id.ll_course);
        tapDialog(R.id.tv_ok);
        click(info, R.id.tv_enter);

        assertEquals(city, PreferenceHelper.getString("CITY"));
        assertEquals("家长", PreferenceHelper.getString("IDENTITY"));
        // Grade and course were confirmed without picking, so the pickers' initial entries from
        // the default lists are saved.
        assertEquals("幼儿园", PreferenceHelper.getString("GRADE"));
        assertEquals("语文", PreferenceHelper.getString("COURSE"));
        assertTrue(info.isFinishing());
        assertEquals("MainActivity", started(info));
    }
}
