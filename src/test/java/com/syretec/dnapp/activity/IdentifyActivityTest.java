package com.syretec.dnapp.activity;

import android.view.View;
import android.widget.TextView;

import com.syretec.dnapp.R;
import com.syretec.dnapp.TeacherTest;
import com.syretec.dnapp.base.AppConstants;

import org.junit.Test;

import java.net.URI;

import backend.Backend;
import backend.Publishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IdentifyActivityTest extends TeacherTest {

    private static boolean shown(IdentifyActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aTeacherAppliesAndTheOperatorRefusesThenApproves() throws Exception {
        Backend.stop();
        IdentifyActivity identify = open(IdentifyActivity.class);
        await(() -> shown(identify, R.id.rl_nonet));
        backend = Backend.start(URI.create(AppConstants.BASE_URL).getPort());
        String id = teacher("王老师", false);
        click(identify, R.id.tv_refresh);
        await(() -> shown(identify, R.id.scroll_view));
        assertEquals(View.GONE, identify.findViewById(R.id.rl_nonet).getVisibility());

        click(identify, R.id.tv_choose_type);
        tap("护照");
        assertEquals("护照", ((TextView) identify.findViewById(R.id.tv_choose_type)).getText().toString());
        type(identify, R.id.et_card_num, "E12345678");
        click(identify, R.id.tv_submit);
        assertEquals("请填写完整的信息", latestToast());
        type(identify, R.id.et_name, "王小明");
        click(identify, R.id.iv_zheng);
        pick(identify, file("id.png", new byte[]{1, 2, 3}));
        await(() -> "图片上传成功".equals(latestToast()));
        click(identify, R.id.tv_submit);
        await(() -> shown(identify, R.id.ll_audit) && !shown(identify, R.id.fl_loading));
        assertEquals("E123****5678", ((TextView) identify.findViewById(R.id.tv_audit_number)).getText().toString());
        assertEquals("护照", Publishing.get().audits.get(id).data.get("documentType"));

        assertTrue(Publishing.get().refuse(id, "证件照片不清晰"));
        IdentifyActivity failed = open(IdentifyActivity.class);
        await(() -> shown(failed, R.id.ll_fail));
        assertEquals("证件照片不清晰", ((TextView) failed.findViewById(R.id.tv_fail_info)).getText().toString());
        click(failed, R.id.tv_again_audit);
        assertTrue(shown(failed, R.id.scroll_view));

        api("/2/xddDN/openUploadVideoAudit", "{\"data\":{\"name\":\"王小明\",\"documentType\":\"护照\",\"documentNumber\":\"E12345678\",\"documentImage\":\"x\"}}");
        assertTrue(Publishing.get().approve(id));
        IdentifyActivity approved = open(IdentifyActivity.class);
        await(() -> shown(approved, R.id.ll_success));
        assertEquals("王小明", ((TextView) approved.findViewById(R.id.tv_success_name)).getText().toString());
    }
}
