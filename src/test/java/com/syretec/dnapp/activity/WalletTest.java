/*
 * Drives the wallet screens under Robolectric against the in-process backend: the me tab, the
 * balance, top-ups, withdrawals to a card or to the balance, the pay-password change, income
 * records and invite sharing. Each test signs up a fresh user through the AppTest helpers. It then
 * writes the state it needs straight into that user's backend record (income, balance, follows,
 * sales) and opens an activity, moving screen by screen with follow and back. The tests set the
 * backend's current day of the month through the dnapp.backend.day property, and resetClock clears
 * it after every test. Amounts are compared as exact strings, so any change to number formatting
 * on a screen breaks the matching assertion.
 */
package com.syretec.dnapp.activity;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syretec.dnapp.AppTest;
import com.syretec.dnapp.R;
import com.syretec.dnapp.fragment.main.MeFragment;
import com.syretec.dnapp.utils.EncryptUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.UserSessionStore;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.media.UMImage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashSet;

import backend.Accounts;
import backend.Orders;
import backend.Social;
import backend.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletTest extends AppTest {

    @After
    public void resetClock() {
        // Without this, a day set by one withdrawal test would carry over to later tests in the
        // same JVM and change whether a withdrawal is allowed.
        System.clearProperty("dnapp.backend.day");
    }

    /**
     * Returns the backend's own record for the signed-up userID, so the fields a test assigns on
     * it are what the screens load next; the me-tab header assertion relies on this nickname.
     */
    private Accounts.User newUser() throws Exception {
        return backend.accounts.user(signUp("钱老师", "abc12345").getString("userID"));
    }

    /** A new user with this income, who set this pay password. */
    private Accounts.User earner(double income, String payPwd) throws Exception {
        Accounts.User user = newUser();
        user.income = income;
        // The password goes through EncryptUtils.encrypt, as the app sends it, so EnterPwdActivity
        // later accepts the plain digits the test types.
        api("/2/xddDN/postPayPwd", "payPwd", EncryptUtils.encrypt(payPwd));
        return user;
    }

    @Test
    public void meTabShowsTheHeaderAndOpensEachRow() throws Exception {
        // The follower account is created first and newUser second, so the me tab shows the second
        // account; one follower entry gives tv_fensi_count 1, and the user follows nobody, so
        // tv_guanzhu_count stays 0.
        String fan = signUp("小红", "abc12345").getString("userID");
        Accounts.User user = newUser();
        // The key is the follower and the value is the set of userIDs it follows, so this single
        // entry gives the user one fan.
        Social.get().follows.put(fan, new HashSet<>(Collections.singleton(user.userID)));
        MainActivity main = open(MainActivity.class);
        click(main, R.id.rl_my);
        View me = fragment(main, MeFragment.class).getView();
        await(() -> text(me, R.id.tv_name).equals("钱老师"));
        assertEquals("快来选择你所关注的年级吧", text(me, R.id.tv_info));
        assertEquals("1", text(me, R.id.tv_fensi_count));
        assertEquals("0", text(me, R.id.tv_guanzhu_count));
        // Drains the intents started while the tab was shown, so that each started(main) in the
        // loop sees only the activity opened by the row just clicked.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        // Each pair is a clickable view id and the simple name of the activity it must start;
        // ll_fabu and ll_learn both open MyPublishActivity, and ll_guanzhu and ll_fensi both open
        // FansActivity.
        Object[][] rows = {{R.id.ll_yu_e, "MyPrizeActivity"}, {R.id.ll_tixian, "TixianActivity"},
                {R.id.ll_invite, "InviteActivity"}, {R.id.ll_kanjia, "MyKanjiaActivity"},
                {R.id.ll_mycollect, "MyCollectActivity"}, {R.id.ll_mybuy, "MyBuyListActivity"},
                {R.id.ll_question, "MyQuestionActivity"}, {R.id.ll_fabu, "MyPublishActivity"},
                {R.id.ll_learn, "MyPublishActivity"}, {R.id.ll_renzheng, "IdentifyActivity"},
                {R.id.iv_setting, "SettingActivity"}, {R.id.ll_me_details, "TeacherDetailsActivity"},
                {R.id.ll_guanzhu, "FansActivity"}, {R.id.ll_fensi, "FansActivity"},
                {R.id.ll_edit_info, "EditPersonInfoActivity"}, {R.id.tv_alert, "AlertListActivity"}};
        for (Object[] row : rows) {
            me.findViewById((Integer) row[0]).performClick();
            assertEquals(row[1], started(main));
        }
        // The publish row opens a dialog instead of an activity, and only the video entry in that
        // dialog leads to PublishVideoActivity.
        me.findViewById(R.id.ll_publish).performClick();
        clickInDialog("发布视频");
        assertEquals("PublishVideoActivity", started(main));
    }

    @Test
    public void balanceShowsTheAssetsAndDetailOpensMyPurchases() throws Exception {
        newUser().balance = 12.5;
        MyPrizeActivity prize = open(MyPrizeActivity.class);
        // The balance of 12.5 is shown as ¥12.5, not padded to two decimals.
        await(() -> text(prize, R.id.tv_price).equals("¥12.5"));
        click(prize, R.id.tv_order_list);
        assertEquals("MyBuyListActivity", started(prize));
        click(prize, R.id.tv_chongzhi);
        assertEquals("RechargeActivity", started(prize));
    }

    @Test
    public void rechargeMirrorsTheAmountAndTakesNoMoreThanNineDigits() throws Exception {
        newUser();
        RechargeActivity recharge = open(RechargeActivity.class);
        click(recharge, R.id.tv_500);
        assertEquals("¥500", text(recharge, R.id.tv_prize));
        // Ten digits are typed but only the first nine are kept, and the label mirrors the cut
        // value; the confirm dialog then shows that same nine-digit amount.
        type(recharge, R.id.et_prize, "1234567890");
        assertEquals("¥123456789", text(recharge, R.id.tv_prize));
        click(recharge, R.id.tv_buy);
        assertEquals("¥123456789", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_prize));
    }

    @Test
    public void topUpIsUnpaidUntilWeChatConfirmsIt() throws Exception {
        Accounts.User user = newUser();
        // Built with an ActivityController instead of open, so the test can pause and resume it
        // later, and that is what makes the wallet load the balance again.
        ActivityController<MyPrizeActivity> wallet = Robolectric.buildActivity(MyPrizeActivity.class).setup();
        click(wallet.get(), R.id.tv_chongzhi);
        // The recharge screen is created from the exact intent the wallet started, so it gets
        // whatever extras the wallet passes.
        ActivityController<RechargeActivity> controller = Robolectric.buildActivity(RechargeActivity.class,
                shadowOf(wallet.get()).getNextStartedActivity()).setup();
        RechargeActivity recharge = controller.get();
        click(recharge, R.id.tv_200);
        pay(recharge);
        // The user comes back from the pay request without paying.
        controller.pause().resume();
        awaitToast("支付失败");
        // Nothing marked the first order of 200 as paid, so resuming reports failure and the
        // balance stays 0.
        assertEquals(0, user.balance, 0.001);

        type(recharge, R.id.et_prize, "250");
        pay(recharge);
        // Confirms the second order on the backend by the trade number the app stored during pay;
        // the assertion needs markPaid to accept that number.
        assertTrue(Orders.get().markPaid(PreferenceHelper.getString("out_trade_no")));
        controller.pause().resume();
        awaitToast("支付成功");
        wallet.pause().resume();
        // Only the 250 order was paid, so the balance becomes 250.0 and the first 200 never
        // counts.
        await(() -> text(wallet.get(), R.id.tv_price).equals("¥250.0"));
    }

    /** Pays the amount in the field with WeChat, and waits until the order is handed to WeChat. */
    private static void pay(RechargeActivity recharge) {
        // Clearing the stored trade number first lets the wait below tell the number for this
        // order apart from one left by an earlier call.
        PreferenceHelper.putString("out_trade_no", "");
        click(recharge, R.id.tv_buy);
        tapDialog(R.id.tv_pay);
        await(() -> !PreferenceHelper.getString("out_trade_no").isEmpty());
    }

    @Test
    public void withdrawAsksForIncomeTheTenthAPayPasswordAndACard() throws Exception {
        Accounts.User user = newUser();
        ActivityController<TixianActivity> hub = Robolectric.buildActivity(TixianActivity.class).setup();
        TixianActivity tixian = hub.get();
        View loading = tixian.findViewById(R.id.fl_loading);
        // The hub loads the income before anything else, so the click waits for the loading
        // overlay to hide and the toast reflects the loaded income of 0.
        await(() -> loading.getVisibility() == View.GONE);
        click(tixian, R.id.tv_tixian);
        assertEquals("您的可提现金额为0", latestToast());
        user.income = 100;
        System.setProperty("dnapp.backend.day", "9");
        // The new income and day 9 only take effect once pause and resume make the hub load again;
        // on day 9 the withdrawal is refused with the toast about the 10th of the month.
        hub.pause().resume();
        await(() -> text(tixian, R.id.tv_price).equals("¥100.0"));
        click(tixian, R.id.tv_tixian);
        assertEquals("提现时间为每个自然月的10号", latestToast());
        System.setProperty("dnapp.backend.day", "10");
        hub.pause().resume();
        await(() -> loading.getVisibility() == View.GONE);
        // On day 10 the checks pass, and because no pay password exists yet, the click opens a
        // confirm dialog whose positive button leads to SetPwdActivity.
        click(tixian, R.id.tv_tixian);
        tapDialog(android.R.id.button1);
        SetPwdActivity setPwd = follow(tixian, SetPwdActivity.class);
        type(setPwd, R.id.six_pwds, "123456");
        await(setPwd::isFinishing);
        // SetPwdActivity finishes once six digits are entered and starts ChooseCardActivity as it
        // goes.
        ChooseCardActivity card = follow(setPwd, ChooseCardActivity.class);
        click(card, R.id.ll_choose_bank);
        BankCardActivity banks = follow(card, BankCardActivity.class);
        RecyclerView list = banks.findViewById(R.id.rv);
        // The bank list has 15 rows; the first is the bank whose name the card screen then shows.
        assertEquals(15, rows(list));
        row(list, 0).findViewById(R.id.ll).performClick();
        back(banks, card);
        assertEquals("中国工商银行", text(card, R.id.tv_bank));
        type(card, R.id.et_name, "钱老师");
        type(card, R.id.et_card_num, "6222020200112233");
        type(card, R.id.et_phone, user.telephone);
        click(card, R.id.tv_ok);
        await(card::isFinishing);
        TixianToCardActivity toCard = follow(card, TixianToCardActivity.class);
        // The card line is the bank in parentheses followed by the last four card digits, which
        // here are 2233 from 6222020200112233.
        await(() -> text(toCard, R.id.tv_card_num).equals("(中国工商银行)    2233"));
    }

    @Test
    public void withdrawalToTheCardChecksTheAmountAndThePayPassword() throws Exception {
        Accounts.User user = earner(100, "123456");
        System.setProperty("dnapp.backend.day", "10");
        // With a card already posted and a pay password set by earner, the hub goes straight to
        // TixianToCardActivity and skips the password and card steps.
        api("/2/xddDN/postBankCard", "name", "钱老师", "bankCard", "6222020200112233", "telephone", user.telephone, "bankName", "招商银行");
        ActivityController<TixianActivity> hub = Robolectric.buildActivity(TixianActivity.class).setup();
        TixianActivity tixian = hub.get();
        await(() -> text(tixian, R.id.tv_price).equals("¥100.0"));
        click(tixian, R.id.tv_tixian);
        TixianToCardActivity toCard = follow(tixian, TixianToCardActivity.class);
        await(() -> text(toCard, R.id.tv_yu_e).equals("可提现金额￥100.0"));
        click(toCard, R.id.tv_tixian);
        assertEquals("请填写提现金额", latestToast());
        type(toCard, R.id.et_prize, "30");
        click(toCard, R.id.tv_tixian);
        // 30 is below the 50 minimum for a card withdrawal.
        assertEquals("提现到银行卡的最低提现金额为50元", latestToast());
        type(toCard, R.id.et_prize, "500");
        // 500 is above the 100 of income, so the field is capped to 100 as it is typed.
        assertEquals("100", text(toCard, R.id.et_prize));
        type(toCard, R.id.et_prize, "60.5");
        click(toCard, R.id.tv_tixian);
        EnterPwdActivity enter = follow(toCard, EnterPwdActivity.class);
        type(enter, R.id.six_pwds, "654321");
        awaitToast("密码错误");
        // A wrong password empties the six-digit field, so it can be typed again at once.
        assertEquals("", text(enter, R.id.six_pwds));
        type(enter, R.id.six_pwds, "123456");
        await(enter::isFinishing);
        assertEquals("提现成功", latestToast());
        assertTrue(toCard.isFinishing());
        hub.pause().resume();
        // 100 minus 60.5 leaves 39.5 of income.
        await(() -> text(tixian, R.id.tv_price).equals("¥39.5"));
        RecyclerView list = open(TixianListActivity.class).findViewById(R.id.rv);
        // A card withdrawal is listed as waiting for review, is named with the bank posted at the
        // start and the last four card digits, and shows its amount with two decimals: 60.50.
        assertEquals("待审核", text(row(list, 0), R.id.tv_state));
        assertEquals("零钱提现-到招商银行(2233)", text(row(list, 0), R.id.tv_name));
        assertEquals("¥60.50", text(row(list, 0), R.id.tv_prize));
    }

    @Test
    public void withdrawalToTheBalanceRaisesItAtOnce() throws Exception {
        Accounts.User user = earner(80, "123456");
        TixianActivity tixian = open(TixianActivity.class);
        await(() -> text(tixian, R.id.tv_price).equals("¥80.0"));
        click(tixian, R.id.tv_tixian_to_yue);
        TixianToYueActivity toYue = follow(tixian, TixianToYueActivity.class);
        await(() -> text(toYue, R.id.tv_tixian_yu_e).equals("可提现金额￥80.0"));
        // tv_tixian_all fills in the whole 80 of income.
        click(toYue, R.id.tv_tixian_all);
        click(toYue, R.id.tv_tixian);
        EnterPwdActivity enter = follow(toYue, EnterPwdActivity.class);
        type(enter, R.id.six_pwds, "123456");
        await(enter::isFinishing);
        // A withdrawal to the balance moves the money at once: income drops to 0, the balance
        // rises to 80, and the record is already marked as paid out instead of waiting for review.
        assertEquals(80, user.balance, 0.001);
        assertEquals(0, user.income, 0.001);
        // The order-list button first asks in a dialog which list to open.
        click(tixian, R.id.tv_order_list);
        clickInDialog("提现记录");
        RecyclerView list = follow(tixian, TixianListActivity.class).findViewById(R.id.rv);
        assertEquals("零钱提现-到我的余额", text(row(list, 0), R.id.tv_name));
        assertEquals("汇款成功", text(row(list, 0), R.id.tv_state));
    }

    @Test
    public void payPasswordChangesWithTheSmsCode() throws Exception {
        Accounts.User user = earner(10, "111111");
        // Opens the password screen directly, with the extras that a withdrawal of 10 to the
        // balance passes to it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterPwdActivity.class)
                .putExtra("prices", "10").putExtra("withdrawType", "balance");
        EnterPwdActivity enter = open(EnterPwdActivity.class, intent);
        click(enter, R.id.tv_change_pwd);
        ChangePayPwdActivity change = follow(enter, ChangePayPwdActivity.class);
        // ChangePayPwdActivity sends the SMS code as soon as it opens, without a tap.
        awaitToast("发送验证码成功");
        assertEquals(user.telephone, text(change, R.id.tv_phone));
        type(change, R.id.et_yzm, smsCode(user.telephone));
        type(change, R.id.et_pwd, "22222");
        click(change, R.id.tv_ok);
        // Five digits are refused; a pay password must have exactly six.
        assertEquals("请设置6位数支付密码", latestToast());
        type(change, R.id.et_pwd, "222222");
        click(change, R.id.tv_ok);
        await(change::isFinishing);
        assertEquals("密码修改成功", latestToast());
        type(enter, R.id.six_pwds, "111111");
        // The old password stops working once the change succeeds.
        awaitToast("密码错误");
        type(enter, R.id.six_pwds, "222222");
        await(enter::isFinishing);
        // The new password completes the withdrawal, which moves the 10 of income into the
        // balance.
        assertEquals(10, user.balance, 0.001);
    }

    @Test
    public void incomeRecordsShowTheMonthsSalesAndAnotherMonthFromThePicker() throws Exception {
        String buyer = signUp("小明", "abc12345").getString("userID");
        Accounts.User user = newUser();
        // recordSale stamps the sale with the current time, so it falls in the month shown by
        // default; the second sale is dated one month earlier and must stay out of the first list.
        Wallet.get().recordSale(user.userID, buyer, "初二物理", 30);
        LocalDateTime before = LocalDateTime.now().minusMonths(1);
        Wallet.get().sales.add(new Wallet.Sale(user.userID, buyer, "初一数学", 12.345, before));
        ShouruListActivity bills = open(ShouruListActivity.class);
        RecyclerView list = bills.findViewById(R.id.rv);
        assertEquals("购买：初二物理", text(row(list, 0), R.id.tv_course_name));
        assertEquals("+¥30.0", text(row(list, 0), R.id.tv_prize));
        assertEquals("用户：" + buyer, text(row(list, 0), R.id.tv_user_name));
        assertEquals(1, rows(list));
        click(bills, R.id.ll_choose_time);
        // Idling the main looper lets the popup be shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The current year sits at index 9 of the wheel, so an earlier year is at 9 minus the
        // difference; a sale made in January's previous month lands at index 8.
        wheel(picker.findViewById(R.id.wv_year), 9 - (LocalDateTime.now().getYear() - before.getYear()));
        // Month indexes start at 0, so month value 1 is index 0.
        wheel(picker.findViewById(R.id.wv_month), before.getMonthValue() - 1);
        picker.findViewById(R.id.tv_ok).performClick();
        await(() -> text(row(list, 0), R.id.tv_course_name).equals("购买：初一数学"));
        // The amount of 12.345 is shown with two decimals, as 12.35.
        assertEquals("+¥12.35", text(row(list, 0), R.id.tv_prize));
        // The chosen period is shown as the year, a hyphen and the month number without zero
        // padding.
        assertEquals(before.getYear() + "-" + before.getMonthValue(), text(bills, R.id.tv_time));
    }

    @Test
    public void inviteShowsTheCodeCopiesItAndSharesTheScreen() throws Exception {
        Accounts.User user = newUser();
        // With the stored invite code cleared, the code on screen cannot come from a stored value
        // and must match the backend record.
        UserSessionStore.saveInviteCode("");
        InviteActivity invite = open(InviteActivity.class);
        await(() -> text(invite, R.id.tv_invite_nums).equals(user.inviteCode));
        click(invite, R.id.tv_copy);
        assertEquals("复制成功，可以发给朋友们了。", latestToast());
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getText().toString().contains("邀请码：'" + user.inviteCode + "'"));
        // The share saves a picture of the screen to a file, which is checked below to be
        // non-empty; the storage permission is granted first so that the save can go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Resetting the last share makes the wait pass only after this click has recorded a new
        // one.
        ShareAction.last = null;
        click(invite, R.id.iv_share);
        await(() -> ShareAction.last != null);
        assertTrue(((UMImage) ShareAction.last.media).file.length() > 0);
    }

}
