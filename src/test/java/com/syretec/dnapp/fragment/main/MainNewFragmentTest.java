package com.syretec.dnapp.fragment.main;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.CourseDetailsActivity;
import com.syretec.dnapp.activity.FansActivity;
import com.syretec.dnapp.activity.MainActivity;
import com.syretec.dnapp.event.FocusChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;

import backend.Catalog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainNewFragmentTest extends AppTest {

    @Test
    public void theFollowPageListsFollowedTeachersVideosUnderTheirAvatars() throws Exception {
        JSONObject teacher = signUp("王老师", "abc12345");
        Catalog.Video first = video(teacher, "第1课");
        for (int i = 2; i <= 21; i++) {
            video(teacher, "第" + i + "课");
        }
        JSONObject me = signUp("小明同学", "abc12345");
        MainActivity main = open(MainActivity.class);
        View page = TopicNewFragmentTest.home(main).getParentFragment().getView();
        ViewGroup strip = page.findViewById(R.id.ll_fans);
        page.findViewById(R.id.tv_2).performClick();
        await(() -> true);
        assertEquals(View.GONE, strip.getVisibility());

        // a follow as the teacher's page makes it
        assertEquals("success", as(me, "/2/xddDN/focusOn", "otherUserID", teacher.getString("userID")).getString("flag"));
        EventBus.getDefault().post(new FocusChangedEvent());
        await(() -> strip.getVisibility() == View.VISIBLE && strip.getChildCount() == 2);
        RecyclerView list = TopicNewFragmentTest.home(main).getParentFragment().getChildFragmentManager()
                .getFragments().get(1).getView().findViewById(R.id.rv);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        await(() -> list.getAdapter().getItemCount() == 21);
        list.scrollToPosition(20);
        await(() -> list.findViewHolderForAdapterPosition(20) != null);
        list.findViewHolderForAdapterPosition(20).itemView.findViewById(R.id.ll_all).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(CourseDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(first._id, details.getStringExtra("_id"));

        strip.performClick();
        FansActivity fans = follow(main, FansActivity.class);
        assertEquals("facus", fans.getIntent().getStringExtra("type"));
        RecyclerView followed = fans.findViewById(R.id.rv);
        await(() -> followed.findViewHolderForAdapterPosition(0) != null);
        followed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_is_guanzhu).performClick();
        await(() -> strip.getVisibility() == View.GONE);
        assertEquals(0, strip.getChildCount());
        assertEquals("取消关注成功", latestToast());
    }
}
