/*
 * Publishes a teaching video. A teacher who is not verified is sent away to IdentifyActivity, and
 * a verified one fills in the form one field at a time. Each save made before the form is complete
 * must name the first missing field, so the order of the fills follows the order of the activity's
 * checks. The finished video is then read back from the backend Catalog and from the home video
 * list to check its title, price, images, cover and duration.
 */
package com.syretec.dnapp.activity.publishvideo;

import android.widget.GridView;
import android.widget.SeekBar;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.ChooseVideoBgActivity;
import com.syretec.dnapp.activity.GridPhonePhotoActivity;
import com.syretec.dnapp.activity.IdentifyActivity;
import com.syretec.dnapp.activity.ImageLookActivity;
import com.syretec.dnapp.activity.MainActivity;
import com.syretec.dnapp.activity.PhotoChooseSeeActivity;

import org.json.JSONObject;
import org.junit.Test;

import backend.Catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PublishVideoActivityTest extends AppTest {

    /**
     * Reads the toast without waiting, so the field check behind it must complete on the click
     * itself.
     */
    private static void save(PublishVideoActivity publish, String toast) {
        click(publish, R.id.tv_save);
        assertEquals(toast, latestToast());
    }

    @Test
    public void anUnverifiedTeacherIsSentFromTheMeTabToVerification() throws Exception {
        teacher("王老师", false);
        MainActivity main = open(MainActivity.class);
        click(main, R.id.rl_my);
        click(main, R.id.ll_publish);
        clickInDialog("发布视频");
        PublishVideoActivity publish = follow(main, PublishVideoActivity.class);
        await(() -> shown(publish, R.id.view_no_identify));
        click(publish, R.id.ll_me_no_verrify);
        follow(publish, IdentifyActivity.class);
        assertTrue(publish.isFinishing());
    }

    @Test
    public void aVerifiedTeacherPublishesAVideoWhenEachFieldIsFilledInTurn() throws Exception {
        teacher("王老师", true);
        PublishVideoActivity publish = open(PublishVideoActivity.class);
        await(() -> shown(publish, R.id.scroll));
        // The first click on the agreement leaves it unchecked, so the save reports the agreement
        // before anything else; the second click checks it again.
        click(publish, R.id.ll_check);
        save(publish, "请同意并接受上传协议");
        click(publish, R.id.ll_check);
        save(publish, "请添加课程相应视频");
        click(publish, R.id.tv_choose_video);
        // mp4(2500) produces the clip whose duration is read back at the end as 2.500 seconds;
        // once the upload completes, the seek bar stands at 100.
        pick(publish, file("lesson.mp4", mp4(2500)));
        awaitToast("视频上传成功");
        assertEquals(100, ((SeekBar) publish.findViewById(R.id.seekBar)).getProgress());
        save(publish, "请填写视频名称");
        type(publish, R.id.et_title, "二次函数");
        save(publish, "请填写视频简介");
        type(publish, R.id.et_intro, "顶点与对称轴");
        save(publish, "请选择课程");
        click(publish, R.id.ll_course);
        // Each picker dialog is accepted with its preselected choice.
        tapDialog(R.id.tv_ok);
        save(publish, "请选择年级");
        click(publish, R.id.ll_grade);
        tapDialog(R.id.tv_ok);
        save(publish, "请选择收费模式");
        click(publish, R.id.ll_type);
        tapDialog(R.id.tv_ok);
        // The default charge mode sets the price field to 0.
        assertEquals("0", text(publish, R.id.et_prize));
        save(publish, "请选择视频封面");

        click(publish, R.id.tv_change_img);
        ChooseVideoBgActivity covers = follow(publish, ChooseVideoBgActivity.class);
        GridView coverGrid = covers.findViewById(R.id.gv_img);
        await(() -> coverGrid.getAdapter() != null);
        // Picks the cover at index 1, which the saved imageUrl later shows as cover2.png.
        coverGrid.getAdapter().getView(1, null, coverGrid).findViewById(R.id.iv).performClick();
        back(covers, publish);

        GridView images = publish.findViewById(R.id.gv_kinder_image);
        // Puts two images into the device gallery, so the photo grid lists two entries.
        Gallery.add(file("a.png", new byte[]{1}));
        Gallery.add(file("b.png", new byte[]{2}));
        images.getAdapter().getView(0, null, images).performClick();
        GridPhonePhotoActivity photos = follow(publish, GridPhonePhotoActivity.class);
        GridView grid = photos.findViewById(R.id.gv_img);
        assertEquals(2, grid.getAdapter().getCount());
        // Ticks the first photo and opens the second in the preview, whose done label counts the
        // one ticked; ticking it there makes two, and both are added.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.cb).performClick();
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.item_img).performClick();
        PhotoChooseSeeActivity preview = follow(photos, PhotoChooseSeeActivity.class);
        assertEquals("完成(1)", text(preview, R.id.tv_photo_see_done));
        click(preview, R.id.iv_photo_see_check);
        click(preview, R.id.tv_photo_see_done);
        back(preview, photos);
        assertEquals("2", text(photos, R.id.img_count));
        click(photos, R.id.btn_next);
        back(photos, publish);
        // The image grid grows from its single starting cell to three.
        await(() -> images.getAdapter().getCount() == 3);
        images.performItemClick(null, 0, 0);
        ImageLookActivity look = follow(publish, ImageLookActivity.class);
        // After tv_delete and then cancel in the viewer, the grid holds one photo fewer, and the
        // saved video keeps one course image.
        click(look, R.id.tv_delete);
        click(look, R.id.cancel);
        back(look, publish);
        assertEquals(2, images.getAdapter().getCount());

        // The price goes from 0 to 1 to 2, back to 1, and stays at 1 on the second decrease, so a
        // charged price never drops below 1 this way; the mode label switches to charged.
        for (int id : new int[]{R.id.tv_jia, R.id.tv_jia, R.id.tv_jian, R.id.tv_jian}) {
            click(publish, id);
        }
        assertEquals("1", text(publish, R.id.et_prize));
        assertEquals("收费", text(publish, R.id.tv_is_free));
        type(publish, R.id.et_prize, "");
        // An empty price field is refused; a single increase from empty gives the price of 1 that
        // the saved video has.
        save(publish, "请填写课程价格");
        click(publish, R.id.tv_jia);
        click(publish, R.id.tv_save);
        await(publish::isFinishing);
        assertEquals("上传成功", latestToast());

        // The newest video is the last in the catalog list and comes first in the home list for
        // its grade and subjects.
        Catalog.Video video = Catalog.get().videos.get(Catalog.get().videos.size() - 1);
        assertEquals("二次函数", video.title);
        assertEquals(1, video.price);
        assertEquals(1, video.courseImages.size());
        assertTrue(video.imageUrl.endsWith("/covers/cover2.png"));
        // The ?avinfo request for the uploaded file must report the 2.500 second duration of the
        // clip that was picked.
        assertTrue(new String(fetch(video.videoUrl + "?avinfo")).contains("\"duration\":\"2.500\""));
        JSONObject list = api("/2/xddDN/getHomeVideoDate", "grade", video.grade, "subjects", video.subjects);
        assertEquals(video._id, list.getJSONArray("videoList").getJSONObject(0).getString("_id"));
    }
}
