/*
 * Takes a teacher through the identity check: no network, the form, a refusal and an approval. The
 * screen starts with the backend stopped and must recover through its refresh button. It then
 * enforces a complete form before submitting. After the operator's decisions, made directly on the
 * Publishing store, each reopened screen has to show the matching audit state.
 */
package com.syretec.dnapp.activity;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;

import org.junit.Test;

import backend.Backend;
import backend.Publishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IdentifyActivityTest extends AppTest {

    @Test
    public void aTeacherAppliesAndTheOperatorRefusesThenApproves() throws Exception {
        // Stopping the backend before opening makes the first load fail, so the no-network view
        // shows and the refresh path gets tested.
        Backend.stop();
        IdentifyActivity identify = open(IdentifyActivity.class);
        await(() -> shown(identify, R.id.rl_nonet));
        restartBackend();
        String id = teacher("王老师", false);
        click(identify, R.id.tv_refresh);
        await(() -> shown(identify, R.id.scroll_view));
        assertFalse(shown(identify, R.id.rl_nonet));

        click(identify, R.id.tv_choose_type);
        clickInDialog("护照");
        type(identify, R.id.et_card_num, "E12345678");
        click(identify, R.id.tv_submit);
        // The name is still empty, so the submit is refused before any upload.
        assertEquals("请填写完整的信息", latestToast());
        type(identify, R.id.et_name, "王小明");
        click(identify, R.id.iv_zheng);
        pick(identify, file("id.png", new byte[]{1}));
        awaitToast("图片上传成功");
        click(identify, R.id.tv_submit);
        await(() -> shown(identify, R.id.ll_audit) && !shown(identify, R.id.fl_loading));
        // For the 9-character number "E12345678", the first four and last four characters stay
        // visible and the single middle character becomes "****".
        assertEquals("E123****5678", text(identify, R.id.tv_audit_number));
        assertEquals("护照", Publishing.get().audits.get(id).data.get("documentType"));

        // The refusal reason stored here is what the reopened screen must show in its fail view.
        assertTrue(Publishing.get().refuse(id, "证件照片不清晰"));
        IdentifyActivity failed = open(IdentifyActivity.class);
        await(() -> shown(failed, R.id.ll_fail));
        assertEquals("证件照片不清晰", text(failed, R.id.tv_fail_info));
        click(failed, R.id.tv_again_audit);
        assertTrue(shown(failed, R.id.scroll_view));

        // A second application has to exist before approve can succeed.
        apply();
        assertTrue(Publishing.get().approve(id));
        IdentifyActivity approved = open(IdentifyActivity.class);
        await(() -> shown(approved, R.id.ll_success));
    }
}
