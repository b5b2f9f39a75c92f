/*
 * Covers a teacher's own published-video list. It is paged 20 at a time, newest first, refreshed
 * by pull, and offers edit and delete from a long-press menu. Videos are created in the catalog
 * with increasing titles and prices, so each position's expected title is known. Edits go through
 * PublishVideoActivity and must show up in the list when it returns.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.publishvideo.PublishVideoActivity;

import org.junit.Test;

import backend.Catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MyPublishActivityTest extends AppTest {

    /**
     * Returns "" for a position beyond the adapter or for a row whose view type is not 1, so
     * awaits can poll for a title without failing on a missing row.
     */
    private static String title(RecyclerView list, int position) {
        return position < list.getAdapter().getItemCount() && list.getAdapter().getItemViewType(position) == 1 ? text(row(list, position), R.id.tv_name) : "";
    }

    @Test
    public void myVideosComeNewestFirstPagedBy20AndALongPressEditsOrDeletesOne() throws Exception {
        String id = teacher("王老师", true);
        String first = null;
        // The loop leaves first holding the id of 第21课, the newest video, which is the one deleted
        // below.
        for (int i = 1; i <= 21; i++) {
            first = video("第" + i + "课", i)._id;
        }
        MyPublishActivity mine = open(MyPublishActivity.class, new Intent().putExtra("type", "publish"));
        RecyclerView list = mine.findViewById(R.id.rv);
        await(() -> list.getAdapter() != null);
        assertEquals(20, rows(list));
        assertEquals("第21课", title(list, 0));
        // Binding the last row of the first page asks for the next page, whose only item is 第1课.
        row(list, 19);
        await(() -> "第1课".equals(title(list, 20)));

        api("/2/xddDN/deleteMyVideo", "ID", first);
        // With the catalog locked, the refresh is pulled and the list is scrolled back before the
        // reply can be served.
        synchronized (Catalog.get().videos) {
            pullToRefresh(mine.findViewById(R.id.swipe_refresh_layout));
            list.scrollBy(0, -1500);
        }
        await(() -> "第20课".equals(title(list, 0)));

        assertTrue(row(list, 0).findViewById(R.id.ll_all).performLongClick());
        clickInDialog("编辑");
        PublishVideoActivity edit = follow(mine, PublishVideoActivity.class);
        await(() -> shown(edit, R.id.scroll));
        assertEquals("保存修改", text(edit, R.id.tv_save));
        // The edit form opens prefilled with that video's price of 20.
        assertEquals("20", text(edit, R.id.et_prize));
        type(edit, R.id.et_title, "第20课（修订）");
        click(edit, R.id.tv_save);
        await(edit::isFinishing);
        back(edit, mine);
        await(() -> "第20课（修订）".equals(title(list, 0)));

        row(list, 0).findViewById(R.id.ll_all).performLongClick();
        clickInDialog("删除");
        await(() -> "第19课".equals(title(list, 0)));
        // 21 videos, minus the one deleted through the API and the one deleted from the menu,
        // leaves 19.
        assertEquals(19, Catalog.get().videos.stream().filter(v -> v.userID.equals(id)).count());
    }
}
