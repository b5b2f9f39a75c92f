/*
 * Runs the search screen end to end against the in-process backend. Teachers, topics and videos
 * are seeded, then found by keyword on three result tabs. Each tab is a fragment page whose
 * RecyclerView fills asynchronously, so every row check goes through await. The second test holds
 * the Catalog's videos and topics monitors so the reply for a next page is still pending when the
 * user refreshes or searches again; the list must then end with exactly one fresh first page.
 * Keyword history is read back from the FlowlayoutTags children in the order they are shown.
 */
package com.syretec.dnapp.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.view.FlowlayoutTags;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import backend.Catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchActivityTest extends AppTest {

    @Test
    public void aKeywordFindsVideosTopicsAndTeachersAndIsKeptInTheHistory() throws Exception {
        // The teacher signs up before seeding, so the topic and its videos are theirs. The later
        // student sign-up is the account that does the searching.
        signUp("浮力老师", "abc12345");
        topic("浮力专题", "9", video("浮力入门", 0), video("第二课", 0));
        signUp("小明同学", "abc12345");
        SearchActivity search = open(SearchActivity.class);
        View history = search.findViewById(R.id.ll_search_info);

        type(search, R.id.et_search, "浮力");
        click(search, R.id.tv_search);
        // Submitting a search hides the history panel in favour of the results tabs.
        assertEquals(View.GONE, history.getVisibility());
        RecyclerView videos = page(search, 0).findViewById(R.id.rv);
        // The first row is polled because results bind later; firstRow gives "" until a row
        // exists.
        await(() -> firstRow(videos, R.id.tv_name).equals("浮力入门"));
        click(search, R.id.tv_2);
        await(() -> firstRow(page(search, 1).findViewById(R.id.rv), R.id.tv_name).equals("浮力专题"));
        click(search, R.id.tv_3);
        RecyclerView teachers = page(search, 2).findViewById(R.id.rv);
        await(() -> firstRow(teachers, R.id.tv_teacher_name).equals("授课老师：浮力老师"));
        // Pressing follow twice on the same row checks that the label toggles both ways.
        teachers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_is_guanzhu).performClick();
        await(() -> firstRow(teachers, R.id.tv_is_guanzhu).equals("取消关注"));
        teachers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_is_guanzhu).performClick();
        await(() -> firstRow(teachers, R.id.tv_is_guanzhu).equals("+关注"));

        // With results showing, the back arrow returns to the history panel instead of finishing.
        // Only the last press, made with history already showing, finishes the activity.
        click(search, R.id.iv_returns);
        assertEquals(View.VISIBLE, history.getVisibility());
        type(search, R.id.et_search, "勾股");
        click(search, R.id.tv_search);
        type(search, R.id.et_search, "浮力");
        click(search, R.id.tv_search);
        FlowlayoutTags tags = search.findViewById(R.id.flt_history);
        // The list is newest first, and a repeated keyword moves to the front instead of appearing
        // twice: "浮力" was first searched before "勾股", yet it heads the list.
        assertEquals(List.of("浮力", "勾股"), tags(tags));
        click(search, R.id.iv_returns);
        // Tapping a history tag runs that search again; index 1 is "勾股".
        tags.getChildAt(1).performClick();
        assertEquals("勾股", search.keyword);
        assertEquals(View.GONE, history.getVisibility());
        // Waits until every results page has hidden its loading overlay, so nothing is still
        // loading when history is cleared.
        await(() -> search.getSupportFragmentManager().getFragments().stream()
                .allMatch(page -> page.getView().findViewById(R.id.fl_loading).getVisibility() == View.GONE));
        click(search, R.id.iv_returns);
        click(search, R.id.iv_search_delete);
        assertEquals("历史记录删除成功", latestToast());
        assertEquals(List.of(), tags(tags));
        click(search, R.id.iv_returns);
        assertTrue(search.isFinishing());
    }

    @Test
    public void aRefreshOrANewKeywordDropsThePendingPageAndTheShownRowsStillOpen() throws Exception {
        // Each of the 21 teachers owns one matching video, topic and teacher entry, so every tab
        // has 21 matches: a first page of 20 and one more row on the next page.
        for (int i = 0; i < 21; i++) {
            signUp("浮力老师" + i, "abc12345");
            topic("浮力专题" + i, "9", video("浮力" + i, 0), video("第二课", 0));
        }
        signUp("小明同学", "abc12345");
        SearchActivity search = open(SearchActivity.class);
        // Clicking a row on each tab opens a different screen; the expected name is compared with
        // what started reports.
        String[] screens = {"CourseDetailsActivity", "TopicActivity", "TeacherDetailsActivity"};
        int[] tabs = {R.id.tv_1, R.id.tv_2, R.id.tv_3};
        for (int tab = 0; tab < 3; tab++) {
            type(search, R.id.et_search, "浮力");
            click(search, R.id.tv_search);
            click(search, tabs[tab]);
            View page = page(search, tab);
            RecyclerView list = page.findViewById(R.id.rv);
            // Only the first page of 20 rows is loaded until the list reaches its end.
            await(() -> holds(list, 20));
            synchronized (Catalog.get().videos) {
                synchronized (Catalog.get().topics) {
                    // the next page is asked for, and the list is pulled before its reply
                    layOut(list, 19, 20);
                    // Row 19 is the last row of the first page. Its view is kept so a click on an
                    // already-shown row can be checked while the refresh is still pending.
                    View shown = list.findViewHolderForAdapterPosition(19).itemView;
                    pullToRefresh(page.findViewById(R.id.swipe_refresh_layout));
                    shown.findViewById(R.id.ll_all).performClick();
                    assertEquals(screens[tab], started(search));
                    list.scrollBy(0, -10000);
                }
            }
            // Once the monitors are released, the stale next-page reply must not be added. The
            // list settles at 20, not 21, and still holds 20 after 300 ms.
            await(() -> holds(list, 20));
            idle(300);
            assertEquals(20, rows(list));

            synchronized (Catalog.get().videos) {
                synchronized (Catalog.get().topics) {
                    // a new keyword before the next page's reply
                    layOut(list, 19, 20);
                    // The keyword "1" matches only "浮力1" and "浮力10" to "浮力19", giving 11 rows; the
                    // old keyword's pending page must not be appended to them.
                    type(search, R.id.et_search, "1");
                    click(search, R.id.tv_search);
                }
            }
            await(() -> holds(list, 11));
            idle(300);
            assertEquals(11, rows(list));
        }
    }

    /**
     * Reads a text view from the row bound at adapter position 0. It returns "" when no row is
     * bound yet or the row lacks that view, so await can poll it without a null check.
     */
    private static String firstRow(RecyclerView list, int id) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        return row == null || row.itemView.findViewById(id) == null ? "" : text(row.itemView, id);
    }

    /** The results page of this tab. */
    private static View page(SearchActivity search, int tab) {
        // Fragments are indexed in tab order: 0 videos, 1 topics, 2 teachers, as the assertions on
        // each tab show.
        return search.getSupportFragmentManager().getFragments().get(tab).getView();
    }

    /**
     * Collects the tag texts in child order, which is the order they are displayed.
     */
    private static List<String> tags(ViewGroup tags) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tags.getChildCount(); i++) {
            texts.add(((TextView) tags.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
