/*
 * Tests the settings screen and the profile editor it opens, against the in-process backend. A
 * user signs up before each test, and that user's backend record is kept in user, so a test can
 * preset fields and then check what saving wrote. Profile edits are checked in three places: the
 * backend record, the session store and preferences, and the views of SettingActivity, MeFragment
 * and FenLeiFragment after returning to them. Further tests cover clearing the cache, logging out
 * followed by a new launch, and the about, agreement and call links.
 */
package com.syretec.dnapp.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.login.MVPLoginActivity;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.fragment.main.FenLeiFragment;
import com.syretec.dnapp.fragment.main.MeFragment;
import com.syretec.dnapp.utils.FileUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.UserSessionStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import backend.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends AppTest {

    /**
     * The backend's record for the signed-up user. Fields set on it before a screen opens are what
     * the app loads.
     */
    private Accounts.User user;

    @Before
    public void signIn() throws Exception {
        // signUp returns the JSON reply, and its userID keys the backend record.
        user = backend.accounts.user(signUp("小明同学", "abc12345").getString("userID"));
    }

    /**
     * Settings are reached through the Me tab's settings icon so that MainActivity stays
     * underneath, which the profile and logout tests rely on.
     */
    private SettingActivity settingsFrom(MainActivity main) {
        click(main, R.id.rl_my);
        fragment(main, MeFragment.class).getView().findViewById(R.id.iv_setting).performClick();
        return follow(main, SettingActivity.class);
    }

    @Test
    public void profileEditedFromSettingsReachesTheStandInTheMeTabAndSettings() throws Exception {
        // Set on the backend before launch, so the settings screen has to load it.
        user.gender = "男";
        MainActivity main = open(MainActivity.class);
        SettingActivity setting = settingsFrom(main);
        await(() -> "小明同学".equals(text(setting, R.id.tv_name)));
        assertEquals("男", text(setting, R.id.tv_gender));
        click(setting, R.id.ll_gender);
        EditPersonInfoActivity edit = follow(setting, EditPersonInfoActivity.class);
        assertEquals("小明同学", text(edit, R.id.et_name));
        assertEquals("男", text(edit, R.id.tv_gender));

        // The avatar picker needs storage read permission; granting it first lets the click go
        // straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(edit, R.id.ll_header);
        // A one-byte file is enough; a toast confirms the upload succeeded.
        pick(edit, file("avatar.png", new byte[]{1}));
        awaitToast("图片上传成功");
        click(edit, R.id.tv_choose_gender);
        clickInDialog("女");
        type(edit, R.id.et_intro, "喜欢数学");
        click(edit, R.id.ll_grade);
        clickInDialog("初二");
        // Picking a grade stores it locally and updates the class tab in main at once, and the
        // backend follows asynchronously, all without pressing save.
        assertEquals("初二", text(edit, R.id.tv_grade));
        assertEquals("初二", PreferenceHelper.getString("NOW_GRADE"));
        assertEquals("初二", text(fragment(main, FenLeiFragment.class).getView(), R.id.tv_choose_grade));
        await(() -> "初二".equals(user.grade));

        // A blank name is rejected first. Then one Chinese character is too short, nine are too
        // long, and three Latin letters fall under the 4–16 character limit.
        type(edit, R.id.et_name, " ");
        click(edit, R.id.tv_save);
        assertEquals("昵称不能为空", latestToast());
        for (String name : new String[]{"红", "小红小红小红小红小", "abc"}) {
            type(edit, R.id.et_name, name);
            click(edit, R.id.tv_save);
            assertEquals(name, "请输入2-8个汉字/4-16个字符的昵称", latestToast());
        }
        // None of the rejected saves changed the backend name.
        assertEquals("小明同学", user.name);
        type(edit, R.id.et_name, "小红老师");
        click(edit, R.id.tv_save);
        await(edit::isFinishing);
        assertEquals("数据修改成功", latestToast());
        assertEquals("小红老师", user.name);
        assertEquals("女", user.gender);
        assertEquals("喜欢数学", user.personalProfile);
        // The uploaded avatar is stored under the file server base URL.
        assertTrue(user.headPortrait.startsWith(AppConstants.FILE_URL));
        assertEquals("小红老师", UserSessionStore.getUserName());

        // Returning to settings and to main must reload their views from the saved profile.
        back(edit, setting);
        await(() -> "小红老师".equals(text(setting, R.id.tv_name)));
        assertEquals("女", text(setting, R.id.tv_gender));
        assertEquals("喜欢数学", text(setting, R.id.tv_intro));
        MeFragment me = fragment(main, MeFragment.class);
        await(() -> "小红老师".equals(text(me.getView(), R.id.tv_name)));
        assertEquals("初二", text(me.getView(), R.id.tv_info));
    }

    @Test
    public void theMeTabsEditLinkOpensFilledAndAnUntouchedAvatarIsKept() throws Exception {
        // An existing avatar that is never touched in the editor must survive a save unchanged.
        user.headPortrait = AppConstants.FILE_URL + "old.png";
        user.grade = "高一";
        MainActivity main = open(MainActivity.class);
        click(main, R.id.rl_my);
        MeFragment me = fragment(main, MeFragment.class);
        await(() -> "小明同学".equals(text(me.getView(), R.id.tv_name)));
        me.getView().findViewById(R.id.ll_edit_info).performClick();
        EditPersonInfoActivity edit = follow(main, EditPersonInfoActivity.class);
        assertEquals("小明同学", text(edit, R.id.et_name));
        assertEquals("高一", text(edit, R.id.tv_grade));

        // Opened directly, with nothing passed in by the Me tab, the editor loads the profile by
        // itself.
        EditPersonInfoActivity bare = open(EditPersonInfoActivity.class);
        await(() -> "小明同学".equals(text(bare, R.id.et_name)));
        type(bare, R.id.et_intro, "新简介");
        click(bare, R.id.tv_save);
        await(bare::isFinishing);
        assertEquals("新简介", user.personalProfile);
        assertEquals(AppConstants.FILE_URL + "old.png", user.headPortrait);
    }

    @Test
    public void clearingTheCacheEmptiesTheCacheFolders() throws Exception {
        SettingActivity setting = open(SettingActivity.class);
        // Creates one file in each of three cache folders (internal cache, external cache and
        // FileUtils' cache path), so their removal can be checked.
        File[] files = {new File(setting.getCacheDir(), "image_manager_disk_cache/a.0"),
                new File(setting.getExternalCacheDir(), "uil-images/b"), new File(FileUtils.getCachePath(), "cacheImage/c.jpg")};
        for (File file : files) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        click(setting, R.id.ll_qchc);
        clickInDialog("清除缓存");
        assertEquals("清理完成", latestToast());
        for (File file : files) {
            // The whole folder must be gone, not only the file inside it.
            assertFalse(file.getPath(), file.getParentFile().exists());
        }
    }

    @Test
    public void loggingOutClosesTheAppAndTheNextStartAsksForALogin() {
        MainActivity main = open(MainActivity.class);
        SettingActivity setting = settingsFrom(main);
        click(setting, R.id.tv_logout);
        // button1 is the confirm dialog's positive button.
        tapDialog(android.R.id.button1);
        await(setting::isFinishing);
        // Logging out finishes the settings screen and the MainActivity beneath it, and opens the
        // login.
        assertTrue(main.isFinishing());
        assertFalse(UserSessionStore.isLoggedIn());
        follow(setting, MVPLoginActivity.class);

        // With the guide marked as seen, the splash takes its timed path. Two seconds of looper
        // time run that delay, and without a session it must lead to the login.
        PreferenceHelper.putString("splash_vp_show", "true");
        SplashActivity splash = open(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        follow(splash, MVPLoginActivity.class);
    }

    @Test
    public void aboutAgreementsAndContactOpen() {
        SettingActivity setting = open(SettingActivity.class);
        click(setting, R.id.ll_about);
        // The about page shows the fixed version string "1.3.6".
        assertEquals("1.3.6", text(follow(setting, AboutActivity.class), R.id.tv_version));
        click(setting, R.id.ll_yyhy);
        follow(setting, YHXYActivity.class);
        IdentifyActivity identify = open(IdentifyActivity.class);
        click(identify, R.id.tv_agreement);
        follow(identify, AgreementActivity.class);

        click(setting, R.id.ll_callme);
        // Calling needs CALL_PHONE, which the screen requests with code 10. Robolectric never
        // answers such requests, so the test grants the permission and delivers the result itself.
        assertEquals(10, shadowOf(setting).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        setting.onRequestPermissionsResult(10, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, the screen dials directly with ACTION_CALL.
        Intent call = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01000000000", call.getDataString());
    }
}
