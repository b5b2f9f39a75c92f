/*
 * Tests a teacher's profile page in two roles. As seen by another user, it shows the teacher's
 * content and allows following. As the teacher's own page, it first asks for verification and then
 * allows editing or deleting content by long press. Pages are built through ActivityController so
 * they can be destroyed after each test. Each is opened while holding the Catalog's video monitor,
 * so its first layout happens before the backend replies. The three tabs are fragments indexed as
 * courses, topics and info, and content is seeded through the backend and its API.
 */
package com.syretec.dnapp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.publishvideo.PublishVideoActivity;
import com.syretec.dnapp.utils.UserSessionStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Catalog;
import backend.Social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TeacherDetailsActivityTest extends AppTest {
    /**
     * Every page built by open(String), kept here so teardown can destroy it.
     */
    private final List<ActivityController<TeacherDetailsActivity>> pages = new ArrayList<>();

    /** Pages left open would hear the next test's events. */
    @After
    public void closePages() {
        pages.forEach(ActivityController::destroy);
    }

    /** The page; the catalog is held while it opens, so that it is laid out before the reply, as on a device. */
    private TeacherDetailsActivity open(String userId) {
        // The teacher's id travels in the "userId" extra.
        ActivityController<TeacherDetailsActivity> page = Robolectric.buildActivity(TeacherDetailsActivity.class, new Intent().putExtra("userId", userId));
        synchronized (Catalog.get().videos) {
            pages.add(page.setup());
        }
        // Opening is finished when either the profile has loaded or the unverified panel shows;
        // the panel case is an own, unverified page.
        await(() -> page.get().userInfo != null || shown(page.get(), R.id.ll_me_no_verrify));
        return page.get();
    }

    /** The tab: 0 courses, 1 topics, 2 info. */
    private static View tab(TeacherDetailsActivity teacher, int index) {
        return teacher.getSupportFragmentManager().getFragments().get(index).getView();
    }

    /** A verified teacher with two videos, a topic of them and their teacher info. */
    private String teacherWithContent() throws Exception {
        // The teacher is verified, and the topic bundles both videos.
        String id = teacher("王老师", true);
        topic("函数专题", "9", video("第1课", 10), video("第2课", 20));
        // The teacher info is sent through the same API path the app uses.
        api("/2/xddDN/updateMyMainInfo", "{\"teacherInfo\":{\"name\":\"王老师\",\"grade\":[\"初一\",\"初二\"],\"subjects\":[\"数学\"],"
                + "\"first\":\"5-10年\",\"introduce\":\"教数学十年\"}}");
        return id;
    }

    @Test
    public void anotherTeachersPageShowsTheirContentAndIsFollowedAndUnfollowed() throws Exception {
        String id = teacherWithContent();
        String me = signUp("李同学", "abc12345").getString("userID");
        ViewGroup strip = open(MainActivity.class).findViewById(R.id.ll_fans);
        TeacherDetailsActivity teacher = open(id);
        assertEquals("王老师", text(teacher, R.id.tv_teacher_name));
        RecyclerView videos = tab(teacher, 0).findViewById(R.id.rv);
        // Videos are listed newest first, so "第2课" heads the list. A long press on someone else's
        // video is not handled and returns false.
        assertEquals("第2课", text(row(videos, 0), R.id.tv_name));
        assertFalse(row(videos, 0).findViewById(R.id.ll_all).performLongClick());
        row(videos, 1).findViewById(R.id.ll_all).performClick();
        assertEquals("CourseDetailsActivity", started(teacher));
        RecyclerView topics = tab(teacher, 1).findViewById(R.id.rv);
        assertEquals("27.0", text(row(topics, 0), R.id.tv_prize));
        row(topics, 0).findViewById(R.id.ll_all).performClick();
        assertEquals("TopicActivity", started(teacher));
        assertEquals("教龄：5-10年", text(tab(teacher, 2), R.id.tv_age_teach));
        // The edit link is hidden on another teacher's info tab.
        assertFalse(tab(teacher, 2).findViewById(R.id.tv_edit).isShown());

        assertEquals("+关注", text(teacher, R.id.tv_teacher_info));
        click(teacher, R.id.tv_teacher_info);
        await(() -> "已关注".equals(text(teacher, R.id.tv_teacher_info)));
        // Following is stored on the backend, gives the teacher one unread alert, and grows the
        // main screen's fans strip to two children.
        assertTrue(Social.get().isFollowing(me, id));
        await(() -> Social.get().unreadAlerts(id) == 1);
        await(() -> strip.getChildCount() == 2);
        click(teacher, R.id.tv_teacher_info);
        await(() -> "+关注".equals(text(teacher, R.id.tv_teacher_info)));
        assertFalse(Social.get().isFollowing(me, id));
    }

    @Test
    public void myOwnPageWaitsForVerificationThenEditsAndDeletesByLongPress() throws Exception {
        String id = teacher("王老师", false);
        TeacherDetailsActivity unverified = open(id);
        // An unverified own page shows the verification prompt, which leads to IdentifyActivity.
        assertTrue(shown(unverified, R.id.ll_me_no_verrify));
        click(unverified, R.id.tv_verify);
        follow(unverified, IdentifyActivity.class);

        // Once verified and given videos, the teacher's page is opened again.
        verify();
        video("第1课", 10);
        video("第2课", 20);
        TeacherDetailsActivity teacher = open(id);
        RecyclerView videos = tab(teacher, 0).findViewById(R.id.rv);
        // On the teacher's own page, a long press opens a sheet with edit and delete. Edit opens
        // PublishVideoActivity for that video.
        row(videos, 0).findViewById(R.id.ll_all).performLongClick();
        clickInDialog("编辑");
        PublishVideoActivity edit = follow(teacher, PublishVideoActivity.class);
        await(() -> shown(edit, R.id.scroll));
        type(edit, R.id.et_title, "第2课（修订）");
        click(edit, R.id.tv_save);
        await(edit::isFinishing);
        back(edit, teacher);
        // After returning, the newest row shows the revised title.
        await(() -> "第2课（修订）".equals(text(row(videos, 0), R.id.tv_name)));
        row(videos, 0).findViewById(R.id.ll_all).performLongClick();
        clickInDialog("删除");
        await(() -> rows(videos) == 1);
        // The info tab on the teacher's own page shows the edit link.
        assertEquals(View.VISIBLE, tab(teacher, 2).findViewById(R.id.tv_edit).getVisibility());
    }

    @Test
    public void twoTopicsDeletedOneRightAfterTheOtherBothLeaveMyPage() throws Exception {
        String id = teacher("王老师", true);
        Catalog.Video first = video("第1课", 10);
        Catalog.Video second = video("第2课", 20);
        topic("专题3", "9", first, second);
        topic("专题2", "9", first, second);
        Catalog.Topic newest = topic("专题1", "9", first, second);
        TeacherDetailsActivity teacher = open(id);
        RecyclerView topics = tab(teacher, 1).findViewById(R.id.rv);
        // Row 1's sheet is opened first and kept, so its delete can be tapped after row 0, the
        // newest topic, has been deleted through the later sheet.
        row(topics, 1).findViewById(R.id.ll_all).performLongClick();
        Dialog secondSheet = ShadowDialog.getLatestDialog();
        row(topics, 0).findViewById(R.id.ll_all).performLongClick();
        clickInDialog("删除");
        // the second delete is sent once the first one's reply is on its way, before the page hears it
        while (Catalog.get().topics.contains(newest)) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        // The kept sheet's delete item is found by its label in the sheet's own window.
        ArrayList<View> delete = new ArrayList<>();
        secondSheet.getWindow().getDecorView().findViewsWithText(delete, "删除", View.FIND_VIEWS_WITH_TEXT);
        delete.get(0).performClick();
        // Deleting "专题1" and "专题2" out of three topics leaves only "专题3".
        await(() -> rows(topics) == 1);
        assertEquals("专题3", text(row(topics, 0), R.id.tv_name));
    }

    @Test
    public void teacherInfoIsEditedFromTheInfoTab() throws Exception {
        teacherWithContent();
        // teacherWithContent leaves the teacher signed in, so the session id opens their own page.
        TeacherDetailsActivity teacher = open(UserSessionStore.getUserId());
        tab(teacher, 2).findViewById(R.id.tv_edit).performClick();
        EditTeacherInfoActivity edit = follow(teacher, EditTeacherInfoActivity.class);
        GridView grades = edit.findViewById(R.id.gv_grade);
        // Tapping the first grade turns "初一" off, leaving "初二 " with the trailing space the label
        // uses to join selections.
        grades.getAdapter().getView(0, null, grades).findViewById(R.id.ll).performClick();
        assertEquals("初二 ", text(edit, R.id.tv_grade));
        // An empty introduction fails the completeness check before any name rule applies.
        type(edit, R.id.et_intro, "");
        click(edit, R.id.tv_save);
        assertEquals("请填写完整的信息", latestToast());
        type(edit, R.id.et_intro, "初中数学");
        click(edit, R.id.iv_subject);
        ListAdapter subjects = ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview)).getAdapter();
        // The subject at index 3 joins the one already held; the info tab later shows both in
        // order.
        subjects.getView(3, null, null).findViewById(R.id.text).performClick();
        tapDialog(R.id.tv_ok);
        click(edit, R.id.tv_choose_first);
        // Wheel position 3 gives the teaching age that the info tab later shows as "10年以上".
        wheel(ShadowDialog.getLatestDialog().findViewById(R.id.main_wv), 3);
        tapDialog(R.id.tv_ok);
        type(edit, R.id.et_name, "王");
        click(edit, R.id.tv_save);
        // A one-character name breaks the same length rule as the profile editor.
        assertEquals("请输入2-8个汉字/4-16个字符的昵称", latestToast());
        type(edit, R.id.et_name, "王大明");
        click(edit, R.id.tv_save);
        await(edit::isFinishing);
        await(() -> "姓名：王大明".equals(text(tab(teacher, 2), R.id.tv_name)));
        assertEquals("数学 物理 ", text(tab(teacher, 2), R.id.tv_course));
        assertEquals("教龄：10年以上", text(tab(teacher, 2), R.id.tv_age_teach));
    }
}
