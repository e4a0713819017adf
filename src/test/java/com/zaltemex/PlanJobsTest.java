/*
 * Drives the auto-bid plan, experience-money, held-debt and new-guide screens under Robolectric
 * against the BackendServer from Backend.start(), with a fixed test account signed in before every
 * test. Each test builds an activity from an Intent, waits through Backend.await until server-fed
 * views have filled, then checks them against rows read from server.db through row(). The helpers
 * turn what a user reads into plain strings: rows() builds every non-null adapter item and texts()
 * walks its view tree. tap() and the Thread.sleep calls order clicks so queued fragment
 * transactions run and the app's click guard lets the next click through.
 */
package com.zaltemex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltemex.activity.ApplyExitActivity;
import com.zaltemex.activity.BidAutoActivity;
import com.zaltemex.activity.BidExerienceActivity;
import com.zaltemex.activity.BidJoinSuccessActivity;
import com.zaltemex.activity.BidListActivity;
import com.zaltemex.activity.CreditorChangeActivity;
import com.zaltemex.activity.LoginActivity;
import com.zaltemex.activity.NewGuideActivity;
import com.zaltemex.activity.PdfViewActivity;
import com.zaltemex.fragment.AutoBidMatchFragment;
import com.zaltemex.fragment.AutoBorrowInfoFragment;
import com.zaltemex.fragment.BorrowRecordFragment;
import com.zaltemex.fragment.NewGuideBidFragment;
import com.zaltemex.fragment.NewGuideGuangfuFragment;
import com.zaltemex.fragment.PaybackPlanFragment;
import com.zaltemex.stub.BackendServer;
import com.zaltemex.util.UserPrefs;
import com.zaltemex.widget.ErrorView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.zaltemex.BrowseJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest {

    /**
     * Shared with the app's requests; every read of server.db below takes this object's lock
     * first.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = Backend.start();
        Backend.signIn("13800000001");
    }

    /**
     * The header title id is shared by every screen checked here, so one helper serves the plan,
     * PDF, list and debt screens alike.
     */
    private static String title(Activity a) {
        return text(a, R.id.layout_activity_headview_title);
    }

    /**
     * Returns the first fragment of that class the support manager holds, so with two of one class
     * the earlier wins; a missing tab fails the test with AssertionError instead of handing back
     * null.
     */
    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The texts a user reads in each row of the list. */
    private static String rows(Fragment f, int listId) {
        return rows((ListView) f.getView().findViewById(listId));
    }

    /**
     * Yields "" when the adapter is null or empty, which is why tests use !isEmpty() as the sign
     * that a list has loaded. Each non-null item starts on a new line and is built with a null
     * convertView, so no row is recycled; two rows showing "A" and "B" give "\nA \nB ".
     */
    private static String rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null) {
                texts(adapter.getView(i, null, list), sb.append('\n'));
            }
        }
        return sb.toString();
    }

    /**
     * Depth-first over the tree, appending each TextView's text and a space; views that are
     * neither a TextView nor a ViewGroup add nothing, and an EditText counts because it is a
     * TextView.
     */
    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append(' ');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /**
     * Finds the first row in the table whose key, read with optString, equals value, so a row
     * lacking the key matches only an empty value; returns null when nothing matches. The result
     * is reparsed from its string form, so it is a separate object that later server writes cannot
     * change.
     */
    private JSONObject row(String table, String key, String value) throws Exception {
        synchronized (server) {
            for (int i = 0; i < server.db.getJSONArray(table).length(); i++) {
                JSONObject r = server.db.getJSONArray(table).getJSONObject(i);
                if (r.optString(key).equals(value)) {
                    return new JSONObject(r.toString());
                }
            }
        }
        return null;
    }

    /** Taps a view and lets the main looper run what the tap queued (fragment transactions). */
    private static void tap(View v) {
        // performClick alone leaves posted fragment transactions queued; idling the main looper
        // runs them so isHidden() reflects the new tab.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike tap(), this does not idle the looper; callers wait with Backend.await for any result.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void autoPlanFromMyInvestShowsPlanMatchedBidsAndAgreement() throws Exception {
        // The plan row is read first so each expected value comes from the server data rather than
        // from the screen.
        JSONObject plan = row("plans", "id", "71");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BidAutoActivity.class)
                .putExtra("type_from", "my_invest").putExtra("bid_id", "75").putExtra("plan_id", "71");
        BidAutoActivity auto = Robolectric.buildActivity(BidAutoActivity.class, intent).setup().get();
        // The title only matches once the plan has loaded, so the field checks after this line see
        // server data.
        Backend.await(() -> title(auto).equals(plan.getString("name")));
        assertEquals(plan.getString("apr"), text(auto, R.id.tv_annualized_return));
        // Concatenation with "" prints the int without decimals, e.g. a lock of 30 must show as
        // "30", not "30.0".
        assertEquals("" + plan.getInt("lock"), text(auto, R.id.tv_money_amount));
        assertEquals("" + plan.getInt("term"), text(auto, R.id.tv_deadline));
        AutoBorrowInfoFragment planTab = fragment(auto, AutoBorrowInfoFragment.class);
        AutoBidMatchFragment matchTab = fragment(auto, AutoBidMatchFragment.class);
        // The plan-info tab is shown first and the match tab starts hidden.
        assertFalse(planTab.isHidden());
        assertTrue(matchTab.isHidden());
        assertEquals("封闭期" + plan.getInt("term") + "天",
                ((TextView) planTab.getView().findViewById(R.id.tv_auto_close_day_info)).getText().toString());

        // A plain click; the await that follows must let the queued tab switch run before the
        // isHidden checks.
        auto.findViewById(R.id.ll_borrow_record).performClick();
        Backend.await(() -> !rows(matchTab, R.id.lv_bid_auto_match).isEmpty());
        assertTrue(planTab.isHidden());
        assertFalse(matchTab.isHidden());
        String matched = rows(matchTab, R.id.lv_bid_auto_match);
        assertTrue(matched, matched.contains("车贷宝ZM1512 6个月") && matched.contains("回款中"));

        // Switches back to the info tab so the agreement link clicked next is on the shown
        // fragment.
        tap(auto.findViewById(R.id.ll_borrow_info));
        planTab.getView().findViewById(R.id.tv_service_agreement_info).performClick();
        // Backend.follow yields the activity the click started, which must be the PDF viewer
        // titled with the agreement name.
        Activity pdf = Backend.follow();
        assertTrue(pdf instanceof PdfViewActivity);
        assertEquals("自动投标服务协议", title(pdf));
    }

    @Test
    public void unknownPlanShowsNoData() {
        // A bid id the server has no plan for, with no type_from or plan_id extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BidAutoActivity.class).putExtra("bid_id", "70000");
        BidAutoActivity auto = Robolectric.buildActivity(BidAutoActivity.class, intent).setup().get();
        ErrorView error = (ErrorView) auto.findViewById(R.id.error_view);
        Backend.await(() -> error.getMode() == ErrorView.Mode.MODE_NO_DATA);
        // GONE removes the info block from layout, while the record tab is only INVISIBLE and
        // keeps its space.
        assertEquals(View.GONE, auto.findViewById(R.id.ll_bid_info).getVisibility());
        assertEquals(View.INVISIBLE, auto.findViewById(R.id.ll_borrow_record).getVisibility());
    }

    @Test
    public void autoPlanJoinNeedsThePlanAndKeepsOneSetOfTabs() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BidAutoActivity.class).putExtra("bid_id", "70000");
        ActivityController<BidAutoActivity> auto = Robolectric.buildActivity(BidAutoActivity.class, intent).setup();
        ErrorView error = (ErrorView) auto.get().findViewById(R.id.error_view);
        Backend.await(() -> error.getMode() == ErrorView.Mode.MODE_NO_DATA);
        // Waits out the app's half-second click guard so the join click is not swallowed.
        Thread.sleep(600);
        auto.get().findViewById(R.id.btn_join_now).performClick(); // no such plan
        // With no plan loaded, joining starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // After recreation exactly two added fragments must remain, so restored tabs are not
        // joined by a second set; null entries in the manager's list are skipped.
        auto.recreate();
        int tabs = 0;
        for (Fragment f : auto.get().getSupportFragmentManager().getFragments()) {
            tabs += f != null && f.isAdded() ? 1 : 0;
        }
        assertEquals(2, tabs);
    }

    @Test
    public void experienceBidAsksALoggedOutUserToLogInThenLoads() throws Exception {
        // Signed out before the screen is built, so its first load sees no user.
        new UserPrefs(RuntimeEnvironment.getApplication()).logout();
        ActivityController<BidExerienceActivity> bid = Robolectric.buildActivity(BidExerienceActivity.class).setup();
        // The join button is enabled even while signed out, so the click reaches the login step.
        assertTrue(bid.get().findViewById(R.id.btn_join_now).isEnabled());
        Thread.sleep(600);
        bid.get().findViewById(R.id.btn_join_now).performClick();
        assertTrue(Backend.follow() instanceof LoginActivity);
        Backend.signIn("13800000001");
        // Takes the same activity back through the lifecycle to resumed after sign-in; the return
        // field then ending in "元" shows it reloaded.
        bid.pause().stop().restart().start().resume();
        Backend.await(() -> text(bid.get(), R.id.tv_return).endsWith("元"));
    }

    @Test
    public void experienceMoneyInvestsOnceWithTradePassword() throws Exception {
        // The test spends all of user 1's experience money, so it needs a server with that amount
        // still above zero.
        double before = row("users", "id", "1").getDouble("experMoney");
        assertTrue("user 1's experience money is already spent", before > 0);
        BidExerienceActivity bid = Robolectric.buildActivity(BidExerienceActivity.class).setup().get();
        Backend.await(() -> bid.findViewById(R.id.btn_join_now).isEnabled());
        // The (int) cast drops the fraction, so 5888.0 must show as "5888".
        assertEquals(String.valueOf((int) before), text(bid, R.id.tv_money_amount));
        // Digits, a dot, exactly two decimals and "元", e.g. "12.34元".
        assertTrue(text(bid, R.id.tv_return).matches("\\d+\\.\\d\\d元"));
        Thread.sleep(600); // AppUtils.isFastClick: half a second between guarded clicks

        bid.findViewById(R.id.btn_join_now).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_trans_password)).setText("111111");
        click(dialog, R.id.dialog_message_confirm);
        Backend.await(() -> "交易密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, row("users", "id", "1").getDouble("experMoney"), 0);

        Thread.sleep(600); // the guard runs on wall time, which the shadow clock does not move
        bid.findViewById(R.id.btn_join_now).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_trans_password)).setText("654321");
        click(dialog, R.id.dialog_message_confirm);
        Backend.await(() -> row("users", "id", "1").getDouble("experMoney") == 0);
        Backend.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(Backend.follow() instanceof BidJoinSuccessActivity);

        // A fresh screen shows 0 and disables joining, so the money can be invested only once.
        BidExerienceActivity again = Robolectric.buildActivity(BidExerienceActivity.class).setup().get();
        Backend.await(() -> "0".equals(text(again, R.id.tv_money_amount)));
        assertFalse(again.findViewById(R.id.btn_join_now).isEnabled());
    }

    @Test
    public void heldDebtExitsAndClosesBothScreens() throws Exception {
        // The same intent is reused below to reopen this tender after it has exited.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreditorChangeActivity.class).putExtra("tender_id", "52");
        CreditorChangeActivity debt = Robolectric.buildActivity(CreditorChangeActivity.class, intent).setup().get();
        Backend.await(() -> title(debt).equals("车贷宝ZM1512"));
        // The tender's money truncated to int must equal the principal shown.
        assertEquals("" + (int) row("tenders", "id", "52").getDouble("money"), text(debt, R.id.tv_invest_principal));
        assertEquals("12", text(debt, R.id.tv_expected_annual_return_));
        // Kept to compare with the exit screen's amount and with the ca_value the server records.
        String caValue = text(debt, R.id.tv_accrued_profit_all);

        debt.findViewById(R.id.ll_borrow_record).performClick();
        BorrowRecordFragment record = fragment(debt, BorrowRecordFragment.class);
        Backend.await(() -> !rows(record, R.id.plv_common).isEmpty());
        assertFalse(record.isHidden());
        assertTrue(rows(record, R.id.plv_common).contains("138****0001"));
        tap(debt.findViewById(R.id.ll_payback_plan));
        PaybackPlanFragment plan = fragment(debt, PaybackPlanFragment.class);
        assertFalse(plan.isHidden());
        assertTrue(rows(plan, R.id.lv_payback_plan), rows(plan, R.id.lv_payback_plan).contains("6期"));

        debt.findViewById(R.id.btn_auto_apply_exit).performClick();
        // The exit screen was started for result; the recorded intent is used to build it here,
        // since Robolectric does not launch it.
        Intent exitIntent = shadowOf(debt).getNextStartedActivityForResult().intent;
        ApplyExitActivity exit = Robolectric.buildActivity(ApplyExitActivity.class, exitIntent).setup().get();
        assertEquals("可退出金额：" + caValue + "元", text(exit, R.id.can_exit_money_));
        // A fixed service charge of "50.00" for this tender.
        assertEquals("50.00", text(exit, R.id.tv_service_charge));
        exit.findViewById(R.id.btn_exit_now).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.dialog_message_confirm);
        Backend.await(exit::isFinishing);
        // The exit screen finishes with result code 0, which is what the debt screen is later
        // handed.
        assertEquals(0, shadowOf(exit).getResultCode());
        // Confirming exit stores a transfer row with status "1" whose ca_value matches the
        // displayed amount to within 0.001.
        JSONObject transfer = row("cas", "tender_id", "52");
        assertEquals("1", transfer.getString("status"));
        assertEquals(Double.parseDouble(caValue), transfer.getDouble("ca_value"), 0.001);
        // Results are not delivered by the framework here, so the test passes code 0 back by hand;
        // the debt screen must then finish too.
        shadowOf(debt).receiveResult(exitIntent, 0, null);
        assertTrue(debt.isFinishing());

        // Reopening a tender that has already exited closes at once with a toast.
        CreditorChangeActivity again = Robolectric.buildActivity(CreditorChangeActivity.class, intent).setup().get();
        Backend.await(again::isFinishing);
        assertEquals("该投资已申请退出", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newGuideTabsOpenTheirLoanLists() {
        NewGuideActivity guide = Robolectric.buildActivity(NewGuideActivity.class).setup().get();
        NewGuideBidFragment bidTab = fragment(guide, NewGuideBidFragment.class);
        NewGuideGuangfuFragment guangfuTab = fragment(guide, NewGuideGuangfuFragment.class);
        assertFalse(bidTab.isHidden());
        assertTrue(guangfuTab.isHidden());
        // Each tab's button opens BidListActivity with its own type_from extra, 106 here.
        bidTab.getView().findViewById(R.id.btn_login_now).performClick();
        BidListActivity quality = Backend.follow();
        assertEquals(106, quality.getIntent().getIntExtra("type_from", 0));
        assertEquals("优质散标", title(quality));
        Backend.await(() -> quality.findViewById(R.id.lv_bid).getVisibility() == View.VISIBLE);
        assertTrue(rows((ListView) quality.findViewById(R.id.lv_bid)).contains("车贷宝ZM1601"));

        // The radio button swaps which guide fragment is hidden; tap() idles so the swap has run
        // before the checks.
        tap(guide.findViewById(R.id.rb_accrual_voucher));
        assertTrue(bidTab.isHidden());
        assertFalse(guangfuTab.isHidden());
        guangfuTab.getView().findViewById(R.id.btn_login_now).performClick();
        BidListActivity solar = Backend.follow();
        assertEquals(120, solar.getIntent().getIntExtra("type_from", 0));
        assertEquals("光伏扶贫", title(solar));
        ListView list = (ListView) solar.findViewById(R.id.lv_bid);
        Backend.await(() -> list.getVisibility() == View.VISIBLE);
        String loans = rows(list);
        // The second list must hold the ZM1604 loan and no 车贷宝 rows, so the list is filtered by
        // its type_from.
        assertTrue(loans, loans.contains("光伏扶贫ZM1604") && !loans.contains("车贷宝"));
    }
}
