/*
 * Drives the invest form end to end under Robolectric against a stub backend. Each test opens a
 * loan, debt transfer or auto plan screen, reaches the form through join, enters an amount with
 * amount, confirms with pay, then checks balances and tables read back from the backend. The first
 * tap of the pay button only checks and prices the amount, and the second opens the password
 * dialog, so amount must come before pay. The helpers wait on screen conditions, because the
 * screens change only after the backend answers.
 */
package com.zaltemex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zaltemex.activity.BidAutoActivity;
import com.zaltemex.activity.BidInfoActivity;
import com.zaltemex.activity.BidJionActivity;
import com.zaltemex.activity.BidJoinSuccessActivity;
import com.zaltemex.activity.RedPocketActivity;
import com.zaltemex.model.Order;
import com.zaltemex.stub.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.zaltemex.BrowseJobsTest.record;
import static com.zaltemex.BrowseJobsTest.table;
import static com.zaltemex.BrowseJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Investing from a loan's, a debt transfer's or an auto plan's screen, as 13800000001. */
@RunWith(RobolectricTestRunner.class)
public class InvestJobsTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts signed in as user 1, whose row balance()
        // reads.
        Backend.signIn("13800000001");
    }

    /**
     * Reads the available money of user 1 straight from the backend's users table, not from the
     * screen, so it shows what the server actually debited.
     */
    private static double balance() throws Exception {
        return record("users", "1").getDouble("use_money");
    }

    /** A tap on a button guarded against double clicks, half a second after the last one. */
    private static void tap(Activity screen, int id) throws InterruptedException {
        // 600 ms clears the half-second guard with 100 ms to spare. Without it, a second tap such
        // as the one in pay would be swallowed. Each tap therefore costs at least 0.6 s of test
        // time.
        Thread.sleep(600);
        screen.findViewById(id).performClick();
    }

    /** The invest form, opened by the join button of the screen once it shows its panel; agreement ticked. */
    private static BidJionActivity join(final Activity from) throws Exception {
        // The join button is only tapped once the detail panel is visible, that is once the bid
        // has loaded.
        Backend.await(() -> from.findViewById(R.id.ll_bid_info).getVisibility() == View.VISIBLE);
        tap(from, R.id.btn_join_now);
        // The join button starts the form as a new activity, and Backend.follow() hands it back as
        // the BidJionActivity used from here on.
        final BidJionActivity join = Backend.follow();
        // The agreement box is ticked only after this panel appears, so the form has finished
        // loading before the tick.
        Backend.await(() -> join.findViewById(R.id.ll_activity_show).getVisibility() == View.VISIBLE);
        ((CheckBox) join.findViewById(R.id.cb_agree_protocol)).setChecked(true);
        return join;
    }

    private static BidJionActivity joinLoan(String id, int typeFrom) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BidInfoActivity.class)
                .putExtra("bid_id", id).putExtra("type_from", typeFrom);
        // typeFrom tells the detail screen which kind of bid it shows. The tests pass 106 for
        // loans and 4 for a debt transfer.
        return join(Robolectric.buildActivity(BidInfoActivity.class, intent).setup().get());
    }

    /** Types the amount and taps: the first tap checks it and shows the expected return. */
    private static void amount(BidJionActivity join, String money) throws Exception {
        ((EditText) join.findViewById(R.id.et_invest_money)).setText(money);
        tap(join, R.id.btn_regist_now);
    }

    /** The second tap asks for the trade password (and the directional one), then submits. */
    private static void pay(BidJionActivity join, String tradePwd, String directionalPwd) throws Exception {
        tap(join, R.id.btn_regist_now);
        // Takes the most recent dialog, which must be the password prompt opened by the tap above.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_trans_password)).setText(tradePwd);
        // When no directional password is given, the test also requires the dialog to hide that
        // field. A directional loan must show it.
        assertEquals(directionalPwd == null ? View.GONE : View.VISIBLE, dialog.findViewById(R.id.et_pwd_password).getVisibility());
        if (directionalPwd != null) {
            ((EditText) dialog.findViewById(R.id.et_pwd_password)).setText(directionalPwd);
        }
        dialog.findViewById(R.id.dialog_message_confirm).performClick();
    }

    private static void success() {
        // Succeeds only once some activity has been started. follow then has to yield the success
        // screen, or the test fails.
        Backend.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(Backend.follow() instanceof BidJoinSuccessActivity);
    }

    private static void toast(final String text) {
        // Waits until the latest toast carries exactly this text. An earlier toast with the same
        // text would satisfy it at once.
        Backend.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void investInLoanWithRedPocket() throws Exception {
        BackendServer server = Backend.start();
        String pocket;
        // Takes next_id and adds the red pocket row while holding the server's lock, so the id
        // read, the id bumped and the row added stay together.
        synchronized (server) {
            pocket = "" + server.db.getInt("next_id");
            server.db.put("next_id", server.db.getInt("next_id") + 1);
            // A 20 yuan pocket that needs at least 1000 yuan for at least 30 days. The 1000 yuan
            // invested below meets both conditions.
            server.db.getJSONArray("hongbaos").put(new JSONObject().put("id", pocket).put("user_id", "1").put("money", 20)
                    .put("remark", "投资满1000元且期限不少于30天可用").put("tender_day", 30).put("tender_money", 1000)
                    .put("end_time", System.currentTimeMillis() + 30 * 86400000L).put("used", 0));
        }
        double before = balance(), sold = record("borrows", "11").getDouble("account_yes");
        final BidJionActivity join = joinLoan("11", 106);
        // For example, with a balance of 5000 and 2000 sold this expects "5000.00|剩余可投98000.0元".
        // The second figure is a double printed with %s, so it keeps its ".0".
        assertEquals(String.format("%.2f|剩余可投%s元", before, 100000 - sold),
                text(join, R.id.tv_money_can_use) + "|" + text(join, R.id.tv_money_leave));
        // pick the red pocket in the picker, which hands it back
        tap(join, R.id.ll_my_privilege);
        // Tapping the privilege row starts the red pocket picker. Its intent is taken here so the
        // picker can be built by hand.
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(RedPocketActivity.class, pick).setup().get();
        final ListView lv = (ListView) picker.findViewById(R.id.plv_redpocket);
        // The list is wrapped in a header adapter, and its inner adapter is filled only after the
        // pockets load.
        Backend.await(() -> lv.getAdapter() != null && ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() != null);
        ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Matches the row whose title is the new pocket's id. Ticking its box is what chooses
            // it.
            if (((Order) a.getItem(i)).getTitle().equals(pocket)) {
                ((CheckBox) a.getView(i, null, lv).findViewById(R.id.cb_checked)).setChecked(true);
            }
        }
        // Choosing a pocket must close the picker. If no row matched, this fails.
        assertTrue(picker.isFinishing());
        // Robolectric does not carry the result back on its own, so the picker's result code and
        // intent are delivered to the form here.
        shadowOf(join).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("使用20.00元红包", text(join, R.id.tv_my_privilege));
        // 1000 yuan: the server's expected interest, then the trade password
        amount(join, "1000");
        // The return is worked out by the server, so the test waits for the text to change.
        Backend.await(() -> text(join, R.id.tv_expected_return).equals("预期收益30.00元"));
        assertEquals("确认支付1000元", text(join, R.id.btn_regist_now));
        pay(join, "654321", null);
        success();
        assertEquals(before - 1000, balance(), 0.001);
        assertEquals(sold + 1000, record("borrows", "11").getDouble("account_yes"), 0.001);
        // The pocket counts as spent only after the investment succeeds.
        assertEquals(1, record("hongbaos", pocket).getInt("used"));
    }

    @Test
    public void investInDirectionalLoan() throws Exception {
        double before = balance(), sold = record("borrows", "12").getDouble("account_yes");
        BidJionActivity join = joinLoan("12", 106);
        amount(join, "100");
        // Loan 12 also asks for a directional password, so pay checks that the field is visible
        // and fills it.
        pay(join, "654321", "8888");
        success();
        assertEquals(before - 100, balance(), 0.001);
        assertEquals(sold + 100, record("borrows", "12").getDouble("account_yes"), 0.001);
    }

    @Test
    public void buyDebtTransfer() throws Exception {
        double before = balance(), sold = record("cas", "31").getDouble("sold_account");
        int bought = table("subscriptions").size();
        BidJionActivity join = joinLoan("31", 4);
        // Red pockets are hidden for debt transfers.
        assertEquals(View.GONE, join.findViewById(R.id.ll_my_privilege).getVisibility());
        amount(join, "100");
        // Asserted without waiting, so the return must already be shown once the first tap
        // returns.
        assertEquals("预期收益4.0元", text(join, R.id.tv_expected_return));
        pay(join, "654321", null);
        success();
        assertEquals(before - 100, balance(), 0.001);
        assertEquals(sold + 100, record("cas", "31").getDouble("sold_account"), 0.001);
        assertEquals(bought + 1, table("subscriptions").size());
    }

    @Test
    public void joinAutoPlan() throws Exception {
        double before = balance();
        int joined = table("plan_joins").size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BidAutoActivity.class).putExtra("bid_id", "71");
        final BidJionActivity join = join(Robolectric.buildActivity(BidAutoActivity.class, intent).setup().get());
        amount(join, "100");
        Backend.await(() -> text(join, R.id.tv_expected_return).equals("预期收益2.34元"));
        pay(join, "654321", null);
        success();
        assertEquals(before - 100, balance(), 0.001);
        JSONArray joins = new JSONArray(table("plan_joins"));
        assertEquals(joined + 1, joins.length());
        // The table held joined rows before, so index joined is the row this join added.
        JSONObject last = joins.getJSONObject(joined);
        assertEquals("1|71|100.0", last.getString("user_id") + "|" + last.getString("plan_id") + "|" + last.getDouble("join_money"));
    }

    @Test
    public void refusedInvestments() throws Exception {
        double before = balance(), sold = record("borrows", "11").getDouble("account_yes");
        BidJionActivity join = joinLoan("11", 106);
        ((CheckBox) join.findViewById(R.id.cb_agree_protocol)).setChecked(false);
        amount(join, "100");
        toast("请先同意示例金融协议");
        ((CheckBox) join.findViewById(R.id.cb_agree_protocol)).setChecked(true);
        // not a multiple of 100: refused on the phone, nothing is asked of the server
        amount(join, "150");
        toast("投资金额须为100元的整数倍");
        // A second tap after a refused amount must not open the password dialog.
        tap(join, R.id.btn_regist_now);
        assertNull(ShadowDialog.getLatestDialog());
        // Removing all non-digits leaves an empty string only if no return figure was shown.
        assertEquals("", text(join, R.id.tv_expected_return).replaceAll("[^0-9]", ""));
        // a wrong trade password, then more than the balance: the server's words, no money moves
        amount(join, "100");
        pay(join, "000000", null);
        toast("交易密码错误");
        // One hundred more than the balance rounded down to hundreds. For example, a balance of
        // 1234.56 gives 12 + 1 = 13, so 1300: a valid multiple of 100 that still exceeds the
        // balance, so only the server can refuse it.
        amount(join, "" + ((int) (before / 100) + 1) * 100);
        pay(join, "654321", null);
        toast("可用余额不足，请先充值");
        // After the refusals the button is enabled again, so the user can retry.
        assertTrue(join.findViewById(R.id.btn_regist_now).isEnabled());
        assertEquals(before, balance(), 0.001);
        assertEquals(sold, record("borrows", "11").getDouble("account_yes"), 0.001);
        // No activity was started at all, so the success screen never opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
