/*
 * Tests the question features against the in-memory Questions store. These are the question tab's
 * paged and grade-filtered list, asking with a gallery picture, question details with paged
 * answers and text or camera answers, and the user's own questions. Questions and answers are
 * mostly put straight into the store, so every count and order can be worked out. Several tests
 * hold the store's list lock while they trigger a page request and then a refresh, so the late
 * page arrives after the list was reset.
 */
package com.syretec.dnapp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.bean.QuestionBean;
import com.syretec.dnapp.fragment.main.MeFragment;
import com.syretec.dnapp.fragment.main.QuestionFragment;
import com.syretec.dnapp.utils.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;

import backend.Backend;
import backend.Questions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuestionsTest extends AppTest {

    /**
     * The store is shared across tests, so the setup clears its questions before each one to keep
     * counts exact.
     */
    private Questions questions;
    private JSONObject user;

    @Before
    public void signIn() throws Exception {
        questions = Questions.get();
        questions.questions.clear();
        user = signUp("小明同学", "abc12345");
    }

    /**
     * Adds a 数学 question straight into the store, skipping the UI. It is appended, and the list
     * shows it first as the newest.
     */
    private Questions.Question ask(String userID, String grade, String content) {
        Questions.Question question = new Questions.Question(userID);
        question.grade = grade;
        question.subjects = "数学";
        question.content = content;
        questions.questions.add(question);
        return question;
    }

    private MainActivity questionTab() {
        MainActivity main = open(MainActivity.class);
        click(main, R.id.rl_question);
        return main;
    }

    @Test
    public void questionListPagesNewestFirstRefreshesAndFiltersByGrade() throws Exception {
        // Even indices are 初一 and odd ones are 高一, giving 13 初一 and 12 高一. Row 0 is 问题24 and row 1
        // is 问题23, a 高一 question.
        for (int i = 0; i < 25; i++) {
            ask(user.getString("userID"), i % 2 == 0 ? "初一" : "高一", "问题" + i);
        }
        MainActivity main = questionTab();
        View tab = fragment(main, QuestionFragment.class).getView();
        RecyclerView list = tab.findViewById(R.id.rv);
        await(() -> rows(list) == 20);
        assertEquals("问题24", text(row(list, 0), R.id.tv_q_name));
        assertEquals("高一  数学", text(row(list, 1), R.id.tv_grade));
        // Binding row 19 loads the second page, and the total reaches 25.
        row(list, 19);
        await(() -> rows(list) == 25);
        assertEquals("问题0", text(row(list, 24), R.id.tv_q_name));

        ask(user.getString("userID"), "高一", "新问题");
        pullToRefresh(tab.findViewById(R.id.swipe_refresh_layout));
        // A refresh resets the list to a first page of 20, with the new question on top.
        await(() -> rows(list) == 20);
        assertEquals("新问题", text(row(list, 0), R.id.tv_q_name));

        click(main, R.id.tv2);
        clickInDialog("初一");
        await(() -> rows(list) == 13);
        for (int i = 0; i < 13; i++) {
            assertEquals("初一  数学", text(row(list, i), R.id.tv_grade));
        }
        assertEquals("初一", text(tab, R.id.tv2));
        click(main, R.id.iv2);
        clickInDialog("全部");
        await(() -> rows(list) == 20);
        assertEquals("新问题", text(row(list, 0), R.id.tv_q_name));
    }

    @Test
    public void aRefreshOrAGradeDropsThePendingPageAndRedrawsTheEmptiedList() throws Exception {
        // Indices 0 to 20 are 初一 and 21 to 24 are 高一, so the 高一 filter later leaves 4 rows.
        for (int i = 0; i < 25; i++) {
            ask(user.getString("userID"), i < 21 ? "初一" : "高一", "问题" + i);
        }
        MainActivity main = questionTab();
        View tab = fragment(main, QuestionFragment.class).getView();
        RecyclerView list = tab.findViewById(R.id.rv);
        await(() -> holds(list, 20));
        synchronized (questions.questions) {
            // the next page is asked for, and the list is pulled before its reply
            layOut(list, 19, 20);
            pullToRefresh(tab.findViewById(R.id.swipe_refresh_layout));
            list.scrollBy(0, -10000);
        }
        // Only the refreshed first page remains. The idle gives the held page time to arrive, and
        // the row count proves that it was dropped.
        await(() -> holds(list, 20));
        idle(300);
        assertEquals(20, rows(list));

        synchronized (questions.questions) {
            layOut(list, 19, 20);
            click(main, R.id.tv2);
            clickInDialog("高一");
            list.scrollBy(0, -10000);
        }
        await(() -> holds(list, 4));
        idle(300);
        assertEquals(4, rows(list));
    }

    @Test
    public void askingWithAGalleryPictureShowsTheQuestionOnTop() throws Exception {
        MainActivity main = questionTab();
        // The course dialog needs the labels stored in preferences, so the test waits until they
        // are saved.
        await(() -> !PreferenceHelper.getString("DNAPP_LABELS").isEmpty());
        View tab = fragment(main, QuestionFragment.class).getView();
        tab.findViewById(R.id.iv_publish).performClick();
        PublishQuestionActivity publish = follow(main, PublishQuestionActivity.class);

        type(publish, R.id.et_content, "这道题怎么做？");
        click(publish, R.id.tv_save);
        assertEquals("请选择课程", latestToast());
        click(publish, R.id.tv_choose_course);
        clickInDialog("初一");
        clickInDialog("确定");
        // A grade without a subject is still refused with the same toast.
        assertEquals("请选择课程", latestToast());
        clickInDialog("数学");
        clickInDialog("确定");
        assertEquals("初一", text(publish, R.id.tv_grade));
        // Content made only of spaces counts as empty.
        type(publish, R.id.et_content, "  ");
        click(publish, R.id.tv_save);
        assertEquals("请填写题目内容", latestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(publish, R.id.iv_img);
        clickInDialog("在相册中选择");
        pick(publish, file("question.png", new byte[]{1}));
        awaitToast("图片上传成功");
        type(publish, R.id.et_content, "这道题怎么做？");
        click(publish, R.id.tv_save);
        await(publish::isFinishing);
        assertEquals("提问成功哦", latestToast());
        Questions.Question asked = questions.questions.get(0);
        assertEquals("初一", asked.grade);
        assertEquals("数学", asked.subjects);
        // The picked picture was uploaded, so the stored image is a server file URL.
        assertTrue(asked.anquImage.startsWith(AppConstants.FILE_URL));

        back(publish, main);
        RecyclerView list = tab.findViewById(R.id.rv);
        await(() -> rows(list) == 1 && row(list, 0).findViewById(R.id.tv_q_name) != null);
        assertEquals("这道题怎么做？", text(row(list, 0), R.id.tv_q_name));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_img).getVisibility());

        PublishQuestionActivity again = open(PublishQuestionActivity.class);
        type(again, R.id.et_content, "写了一半");
        // Leaving with unsaved text opens a confirm dialog instead of finishing. Its positive
        // button then closes the screen.
        again.onBackPressed();
        assertFalse(again.isFinishing());
        tapDialog(android.R.id.button1);
        await(again::isFinishing);
    }

    @Test
    public void detailsCountBrowsesPageAnswersAndTakeTextAndCameraAnswers() throws Exception {
        Questions.Question question = ask(user.getString("userID"), "初二", "求解方程");
        question.anquImage = AppConstants.FILE_URL + "question.png";
        for (int i = 0; i < 21; i++) {
            questions.answers.add(new Questions.Answer(question.id, user.getString("userID"), "回答" + i, ""));
            // answerNum is raised by hand to match the 21 stored answers, because the list shows
            // that count.
            question.answerNum++;
        }
        MainActivity main = questionTab();
        RecyclerView questionList = fragment(main, QuestionFragment.class).getView().findViewById(R.id.rv);
        await(() -> rows(questionList) == 1);
        assertEquals("21回答", text(row(questionList, 0), R.id.tv_answer));
        row(questionList, 0).findViewById(R.id.ll_all).performClick();
        QuestionDetailsActivity details = follow(main, QuestionDetailsActivity.class);
        RecyclerView list = details.findViewById(R.id.rv);
        // Row 0 is the question itself, and rows 1 to 20 are the first 20 answers, newest first,
        // so row 1 is 回答20. The browse count rises to 1 when the details open.
        await(() -> rows(list) == 21 && question.browseNum == 1);
        assertEquals("21 条评论", text(row(list, 0), R.id.tv_comment_count));
        assertEquals("求解方程", text(row(list, 0), R.id.tv_content));
        assertEquals("回答20", text(row(list, 1), R.id.tv_content));
        synchronized (questions.answers) {
            // the next page is asked for and its reply waits
            list.scrollToPosition(20);
            // While the page request waits, the list shows one extra row, 22 in all.
            await(() -> rows(list) == 22);
            pullToRefresh(details.findViewById(R.id.swipe_refresh_layout));
            list.scrollBy(0, -1500);
        }
        // After the refresh, the held page is dropped and the list keeps the header and 20
        // answers.
        await(() -> holds(list, 21));
        idle(300);
        assertEquals(21, rows(list));
        click(details, R.id.iv_to_top);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());

        // A text answer raises the count to 22 and appears as the newest, in row 1.
        click(details, R.id.rl_comment);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_comment)).setText("先移项");
        clickInDialog("发送");
        await(() -> "22 条评论".equals(text(row(list, 0), R.id.tv_comment_count)));
        assertEquals("评论成功", latestToast());
        assertEquals("先移项", text(row(list, 1), R.id.tv_content));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(details, R.id.iv_choose_img);
        clickInDialog("拍照");
        Intent capture = shadowOf(details).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A few bytes are written to the output Uri named by the capture intent, as a camera
        // would, before the result is returned.
        try (OutputStream out = details.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        }
        shadowOf(details).receiveResult(capture, Activity.RESULT_OK, null);
        await(() -> "23 条评论".equals(text(row(list, 0), R.id.tv_comment_count)));
        // The photo answer is uploaded and posted, bringing the count to 23.
        assertEquals(23, question.answerNum);
        View picture = row(list, 1).findViewById(R.id.iv_img);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        PhotoBrowseActivity browse = follow(details, PhotoBrowseActivity.class);
        assertEquals("1/1", text(browse, R.id.tv_photo_browse_index));
        assertTrue(questions.answers.get(questions.answers.size() - 1).anquImage.startsWith(AppConstants.FILE_URL));
    }

    @Test
    public void aFailedAnswerPageDoesNotStopPaging() throws Exception {
        Questions.Question question = ask(user.getString("userID"), "初二", "求解方程");
        for (int i = 0; i < 25; i++) {
            questions.answers.add(new Questions.Answer(question.id, user.getString("userID"), "回答" + i, ""));
        }
        QuestionBean.Project info = new QuestionBean.Project();
        info.id = question.id;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionDetailsActivity.class).putExtra("info", info);
        QuestionDetailsActivity details = open(QuestionDetailsActivity.class, intent);
        RecyclerView list = details.findViewById(R.id.rv);
        await(() -> rows(list) == 21);
        // With the backend stopped, the next-page request fails. It shows the network toast and
        // leaves the rows unchanged.
        Backend.stop();
        list.scrollToPosition(20);
        await(() -> "网络异常".equals(latestToast()) && rows(list) == 21);
        restartBackend();
        // After the restart, scrolling to the end must request the answer page again, which proves
        // that the failure did not stop paging.
        row(list, 0);
        list.scrollToPosition(20);
        await(() -> backend.logLines().stream().anyMatch(line -> line.contains("getAnQuCommentsList")));
    }

    @Test
    public void myQuestionsShowOnlyTheUsersOwnAndOpenTheirDetails() throws Exception {
        // The other user's question must not appear in 我的问题. Opening the user's own question
        // raises its browse count.
        ask("someone-else", "高三", "别人的问题");
        Questions.Question mine = ask(user.getString("userID"), "初一", "我的问题");
        MainActivity main = open(MainActivity.class);
        click(main, R.id.rl_my);
        fragment(main, MeFragment.class).getView().findViewById(R.id.ll_question).performClick();
        MyQuestionActivity my = follow(main, MyQuestionActivity.class);
        RecyclerView list = my.findViewById(R.id.rv);
        await(() -> rows(list) == 1);
        assertEquals("我的问题", text(row(list, 0), R.id.tv_q_name));
        row(list, 0).findViewById(R.id.ll_all).performClick();
        follow(my, QuestionDetailsActivity.class);
        await(() -> mine.browseNum == 1);
    }
}
