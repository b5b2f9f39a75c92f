/*
 * Drives the topic editor against the test backend, from an empty form to a saved topic. A teacher
 * with three videos priced 10, 20 and 30 fills in the name, intro, grade and course, and picks a
 * discount on the wheel. The course picker is then opened three times: once to choose a single
 * video, which saving rejects; once left before its list arrives; and once to choose all three.
 * The final check reads the saved project back through the API and compares its title and
 * discounted price.
 */
package com.syretec.dnapp.activity;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.Catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EditTopicActivityTest extends AppTest {

    /**
     * Taps the add-course row and returns the ChoosePublishActivity that the tap started, so each
     * call opens a fresh picker on top of the same editor.
     */
    private static ChoosePublishActivity choose(EditTopicActivity topic) {
        click(topic, R.id.ll_add_course);
        return follow(topic, ChoosePublishActivity.class);
    }

    @Test
    public void aTopicNeedsTwoOfTheTeachersVideosAndKeepsItsDiscountedPrice() throws Exception {
        teacher("王老师", true);
        for (int price = 10; price <= 30; price += 10) {
            video("第" + price + "课", price);
        }
        EditTopicActivity topic = open(EditTopicActivity.class);
        await(() -> shown(topic, R.id.scroll));
        type(topic, R.id.et_name, "函数专题");
        type(topic, R.id.et_intro, "一次函数到二次函数");
        click(topic, R.id.ll_grade);
        tapDialog(R.id.tv_ok);
        click(topic, R.id.ll_course);
        tapDialog(R.id.tv_ok);
        click(topic, R.id.ll_prize);
        // Wheel index 2 is the entry whose label the next assertion expects to be "8折".
        wheel(ShadowDialog.getLatestDialog().findViewById(R.id.main_wv), 2);
        tapDialog(R.id.tv_ok);
        assertEquals("8折", text(topic, R.id.tv_choose_prize));

        ChoosePublishActivity choose = choose(topic);
        RecyclerView list = choose.findViewById(R.id.rv);
        await(() -> list.getAdapter() != null);
        row(list, 0).findViewById(R.id.iv_state).performClick();
        click(choose, R.id.iv_ok);
        back(choose, topic);
        ViewGroup courses = topic.findViewById(R.id.ll_courses_choose);
        assertEquals(1, courses.getChildCount());
        click(topic, R.id.tv_save);
        assertEquals("请至少选择两个视频添加到专题里", latestToast());

        // While the test holds the lock on the catalog's video list, the picker is opened and left
        // before its reply can be served. Afterwards the editor must still show its course list.
        synchronized (Catalog.get().videos) {
            choose = choose(topic);
            choose.onBackPressed();
        }
        back(choose, topic);
        assertTrue(shown(topic, R.id.ll_courses_choose));

        ChoosePublishActivity all = choose(topic);
        await(() -> ((RecyclerView) all.findViewById(R.id.rv)).getAdapter() != null);
        click(all, R.id.tv_choose_all);
        all.onBackPressed();
        back(all, topic);
        assertEquals(3, courses.getChildCount());
        // All three prices sum to 60, and the 8折 discount gives 60 × 0.8 = 48.
        assertEquals("¥48.0", text(topic.findViewById(R.id.ll_prize), R.id.tv_prize));
        click(topic, R.id.tv_save);
        await(topic::isFinishing);
        assertEquals("专题生成成功", latestToast());
        // The first project in the list reply is the one just saved, because the test created no
        // other.
        JSONObject saved = api("/2/xddDN/getProjectList").getJSONArray("projectList").getJSONObject(0);
        assertEquals("函数专题", saved.getString("projectTitle"));
        assertEquals("48.0", saved.getString("discountAfterPrice"));
    }
}
