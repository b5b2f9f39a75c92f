/*
 * Checks the feedback form's validation order, its behaviour with the backend stopped, and that a
 * successful submit stores the content, contact and user id before closing the screen. The loading
 * overlay going back to GONE marks the end of each request.
 */
package com.syretec.dnapp.activity;

import android.view.View;
import android.widget.EditText;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;

import org.json.JSONObject;
import org.junit.Test;

import backend.Backend;
import backend.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SuggestActivityTest extends AppTest {

    @Test
    public void feedbackNeedsBothFieldsAndReachesTheBackend() throws Exception {
        SuggestActivity activity = open(SuggestActivity.class);
        EditText suggest = activity.findViewById(R.id.et_suggest);
        EditText email = activity.findViewById(R.id.et_email);
        View submit = activity.findViewById(R.id.tv_submit);
        View loading = activity.findViewById(R.id.fl_loading);

        // The content field is checked before the contact field, and neither failure sends
        // anything, as the still-empty feedback list shows.
        submit.performClick();
        assertEquals("请提出你的宝贵意见", latestToast());
        suggest.setText("希望增加更多物理课");
        submit.performClick();
        assertEquals("请填写邮箱或者手机号", latestToast());
        assertTrue(backend.profile.feedback.isEmpty());

        email.setText("reader@example.com");
        // With the backend stopped, a network error toast appears and the screen stays open so the
        // user can retry.
        Backend.stop();
        submit.performClick();
        await(() -> loading.getVisibility() == View.GONE);
        assertEquals("网络异常", latestToast());
        assertFalse(activity.isFinishing());

        // The fields keep their text across the restart. Signing up supplies the user id that the
        // stored entry must carry.
        restartBackend();
        JSONObject user = signUp("小明同学", "abc12345");
        submit.performClick();
        await(() -> loading.getVisibility() == View.GONE);
        assertEquals("意见反馈成功", latestToast());
        assertTrue(activity.isFinishing());
        Profile.Feedback stored = backend.profile.feedback.get(0);
        assertEquals(user.getString("userID"), stored.userID);
        assertEquals("希望增加更多物理课", stored.content);
        assertEquals("reader@example.com", stored.email);
    }
}
