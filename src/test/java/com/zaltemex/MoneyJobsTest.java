/*
 * Checks the money screens (the my tab, recharge, withdraw, investment records, the payback
 * calendar and red pockets) against the BackendServer's db. texts() flattens a row into "|text|"
 * cells, so row() can find a row by fragments and clickRow() can tap it. next(), drain() and
 * opens() read and check the intents the app started, so drain runs before a click whose intent is
 * then taken. user() hands back the live server record, which is why every read or write of it
 * stays inside synchronized (server). pagingUser adds a user with twelve pockets and twelve money
 * logs for the paging checks.
 */
package com.zaltemex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltemex.activity.BidAutoActivity;
import com.zaltemex.activity.BidInfoActivity;
import com.zaltemex.activity.CollectMoneyActivity;
import com.zaltemex.activity.CreditorChangeActivity;
import com.zaltemex.activity.MainActivity;
import com.zaltemex.activity.MoreActivity;
import com.zaltemex.activity.MyInfoSettingActivity;
import com.zaltemex.activity.MyInvestActivity;
import com.zaltemex.activity.MyOrderListActivity;
import com.zaltemex.activity.OpenAccountActivity;
import com.zaltemex.activity.RechargeActivity;
import com.zaltemex.activity.RedPocketActivity;
import com.zaltemex.activity.WebActivity;
import com.zaltemex.activity.WithdrawCashActivity;
import com.zaltemex.fragment.MeFragment;
import com.zaltemex.stub.BackendServer;
import com.zaltemex.util.UserPrefs;
import com.zaltemex.widget.ErrorView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import static com.zaltemex.BrowseJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {

    /**
     * FRESH is a user without a custody account; PAGER and PAGER_ID are the user that pagingUser
     * adds.
     */
    private static final String USER = "13800000001", FRESH = "13900000002", PAGER = "13600000101", PAGER_ID = "990101";
    private BackendServer server;

    @Before
    public void setUp() {
        server = Backend.start();
    }

    @Test
    public void myTabShowsServerFiguresOnEachReturnAndOpensEntries() throws Exception {
        Backend.signIn(USER);
        // The controller is kept so the activity can be stopped and restarted later, as when a
        // user leaves and returns.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        View me = myTab(main);
        TextView canUse = (TextView) me.findViewById(R.id.tv_money_can_use);
        String balance = money(user(USER).getDouble("use_money"));
        // The balance must be visible and equal the server's use_money formatted to two decimals.
        Backend.await(() -> canUse.isShown() && canUse.getText().toString().equals(balance));
        // The pocket count on the tab must equal the number of unused pockets pockets() finds for
        // this user.
        assertEquals("可用红包：" + pockets(USER, "0").size() + "个", ((TextView) me.findViewById(R.id.tv_card_to_use)).getText().toString());
        // money arrives while the user is on another screen: back on the tab the new figure shows
        synchronized (server) {
            user(USER).put("use_money", user(USER).getDouble("use_money") + 100);
        }
        // The finally block takes the 100 back off the live record even if the wait fails, so the
        // seeded balance is restored.
        try {
            c.pause().stop();
            c.restart().start().resume();
            String after = money(Double.parseDouble(balance) + 100);
            Backend.await(() -> canUse.getText().toString().equals(after));
        } finally {
            synchronized (server) {
                user(USER).put("use_money", user(USER).getDouble("use_money") - 100);
            }
        }
        // Drops the intents the app started on its own, so each next() below returns the screen
        // opened by that click.
        drain();
        int[] ids = {R.id.tv_recharge, R.id.tv_withdrawals, R.id.ll_my_invest, R.id.ll_my_order, R.id.ll_red_pocket,
                R.id.ll_gathering_calendar, R.id.layout_activity_headview_left_image, R.id.layout_activity_headview_right_image};
        Class<?>[] screens = {RechargeActivity.class, WithdrawCashActivity.class, MyInvestActivity.class,
                MyOrderListActivity.class, RedPocketActivity.class, CollectMoneyActivity.class, MyInfoSettingActivity.class, MoreActivity.class};
        // The two arrays are parallel: clicking ids[i] must open screens[i].
        for (int i = 0; i < ids.length; i++) {
            me.findViewById(ids[i]).performClick();
            opens(next(), screens[i]);
        }
    }

    @Test
    public void myTabSendsUserWithoutCustodyAccountToOpenOneAndDropsExpiredSession() {
        Backend.signIn(FRESH);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View me = myTab(main);
        // Clears earlier intents so the clicks below are checked against the screens they open.
        drain();
        // Without a custody account, both recharge and withdraw lead to OpenAccountActivity.
        me.findViewById(R.id.tv_recharge).performClick();
        opens(next(), OpenAccountActivity.class);
        me.findViewById(R.id.tv_withdrawals).performClick();
        opens(next(), OpenAccountActivity.class);

        UserPrefs prefs = new UserPrefs(RuntimeEnvironment.getApplication());
        // An unknown token stands in for a session the server no longer accepts. A new main screen
        // must then clear the saved token and show the expiry toast.
        prefs.saveToken("expired-session");
        Robolectric.buildActivity(MainActivity.class).setup();
        Backend.await(() -> prefs.getToken().isEmpty());
        assertTrue(ShadowToast.showedToast("登录已过期，请重新登录"));
    }

    @Test
    public void rechargeShowsBoundCardRefusesSmallAmountAndShowsUnpaidGatewayPage() throws Exception {
        Backend.signIn(USER);
        double before = user(USER).getDouble("use_money");
        int orders = orders();
        RechargeActivity a = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        // The bound card's bank and tail number come from the server, so the test waits for them
        // before submitting.
        Backend.await(() -> text(a, R.id.tv_bank_name).equals("中国工商银行(尾号3445)"));
        WebView page = submit(a, "50", "充值金额不能少于100元");
        assertTrue(shadowOf(page).getLastLoadData().data.contains("充值金额：100.00 元"));
        // Opening the gateway page records a payment but leaves the balance as it was.
        assertUnpaid(USER, before, orders, "recharge");
    }

    @Test
    public void withdrawShowsBoundCardRefusesSmallAndUncoveredAmountsAndShowsUnpaidGatewayPage() throws Exception {
        Backend.signIn(USER);
        double before = user(USER).getDouble("use_money");
        int orders = orders();
        WithdrawCashActivity a = Robolectric.buildActivity(WithdrawCashActivity.class).setup().get();
        Backend.await(() -> text(a, R.id.tv_bank_name).equals("中国工商银行(尾号3445)"));
        ((TextView) a.findViewById(R.id.et_money)).setText("99999999");
        // 99999999 passes the local checks, and the refusal for an insufficient balance arrives
        // later, so it is waited for.
        guardedClick(a.findViewById(R.id.btn_next_step));
        Backend.await(() -> "可用余额不足".equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) a.findViewById(R.id.et_money)).setText(".");
        // A lone "." is no amount, and it is refused at once with please_enter_money.
        guardedClick(a.findViewById(R.id.btn_next_step));
        assertEquals(a.getString(R.string.please_enter_money), ShadowToast.getTextOfLatestToast());
        // 99.5 is still under the 100 minimum, so it is refused before the 100 retry.
        WebView page = submit(a, "99.5", "提现金额不能少于100元");
        assertTrue(shadowOf(page).getLastLoadData().data.contains("提现金额：100.00 元"));
        assertUnpaid(USER, before, orders, "cash");
    }

    @Test
    public void myInvestShowsEachSectionsRecordsPagedAndOpensDetails() throws Exception {
        Backend.signIn(USER);
        MyInvestActivity a = Robolectric.buildActivity(MyInvestActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.lv_my_invest);
        // Waits for the first section to finish loading before rows are read.
        loaded(a);
        row(list, "车贷宝ZM1601", "投资金额：5000.00元", "预期年化：12%", "3个月", "待收本息：5150.00元");
        // opens() compares extras with equals, so the type matters: type_from is the Integer 106
        // here but the String "my_invest" for the auto-bid plan.
        opens(clickRow(list, "车贷宝ZM1601"), BidInfoActivity.class, "bid_id", "11", "type_from", 106);

        tab(a, R.id.rb_paymenting);
        row(list, "车贷宝ZM1512", "待收本息：10600.00元");
        opens(clickRow(list, "车贷宝ZM1512"), CreditorChangeActivity.class, "tender_id", "52");

        tab(a, R.id.rb_have_used);
        row(list, "节日加息标ZM1511", "待收本息：3097.50元");
        opens(clickRow(list, "节日加息标ZM1511"), BidInfoActivity.class, "bid_id", "16", "type_from", 106);

        tab(a, R.id.rb_auto_bid);
        row(list, "自动投标计划A", "加入金额：10000.00元", "预期年化：9.5%", "投标金额：6000元");
        opens(clickRow(list, "加入金额：10000.00元"), BidAutoActivity.class, "type_from", "my_invest", "bid_id", "75", "plan_id", "71");

        tab(a, R.id.rb_accrual_voucher);
        // Only checked for having rows; no particular voucher is expected.
        assertFalse(rows(list).isEmpty());
        tab(a, R.id.rb_recharge);
        row(list, "充值成功", "60000.00元");
        tab(a, R.id.rb_withdraw_cash);
        // Every row in the withdraw section must be a withdrawal.
        for (String r : rows(list)) {
            assertTrue(r, r.contains("提现"));
        }
        row(list, "提现成功", "2000.00元");
        tab(a, R.id.rb_payment);
        row(list, "利息收入", "100.00元");
        row(list, "本金收回", "3000.00元");

        tab(a, R.id.rb_serve_purpose_money);
        row(list, "体验金发放", "2888.00元", "注册赠送体验金2888元");

        tab(a, R.id.rb_change_of_creditor);
        row(list, "车贷宝ZM1512", "12000.00元", "转让成功");

        // paging, on a user of this class with twelve records; and a section with none
        pagingUser();
        Backend.signIn(PAGER);
        MyInvestActivity b = Robolectric.buildActivity(MyInvestActivity.class).setup().get();
        ListView pages = (ListView) b.findViewById(R.id.lv_my_invest);
        // The added user has no records in the section the screen opens on, so the first load ends
        // in the no-data view.
        assertEquals(ErrorView.Mode.MODE_NO_DATA, loaded(b));
        tab(b, R.id.rb_accrual_voucher);
        // The first page holds ten records. Pulling up loads the other two, and the twelfth row is
        // the log dated 12 minutes back, the oldest.
        assertEquals(10, rows(pages).size());
        pullUp(pages);
        Backend.await(() -> rows(pages).size() == 12);
        assertTrue(rows(pages).get(11).contains("|充值12|"));
    }

    @Test
    public void recordsTheServerRefusesShowTheErrorNotTheLoadingView() throws Exception {
        Backend.signIn(USER);
        // An unknown token makes the server refuse both record loads.
        new UserPrefs(RuntimeEnvironment.getApplication()).saveToken("expired");
        ErrorView invest = (ErrorView) Robolectric.buildActivity(MyInvestActivity.class).setup().get().findViewById(R.id.error_view);
        ErrorView calendar = (ErrorView) Robolectric.buildActivity(CollectMoneyActivity.class).setup().get().findViewById(R.id.error_view);
        // Both screens must leave the loading view for the error view rather than stay in loading.
        Backend.await(() -> invest.getMode() == ErrorView.Mode.MODE_ERROR && calendar.getMode() == ErrorView.Mode.MODE_ERROR);
    }

    @Test
    public void paybackCalendarMarksDaysListsPickedDayAndMovesByMonth() throws Exception {
        Backend.signIn(USER);
        CollectMoneyActivity a = Robolectric.buildActivity(CollectMoneyActivity.class).setup().get();
        View calendar = a.findViewById(R.id.monthDateView);
        Calendar today = Calendar.getInstance(), repay = Calendar.getInstance();
        repay.add(Calendar.MONTH, -1); // the seed's loan 17 of this user: repaid 30 days after the 25th of last month
        repay.set(Calendar.DAY_OF_MONTH, 25);
        repay.add(Calendar.DAY_OF_MONTH, 30);
        List<Integer> thisMonth = Arrays.asList(12, repay.get(Calendar.DAY_OF_MONTH)); // and tender 52 collects on the 12th
        // The mark on the 12th shows the month's data has arrived. After that the exact sorted
        // mark list is compared.
        Backend.await(() -> marks(calendar).contains(12));
        assertEquals(thisMonth, marks(calendar));
        assertEquals(title(today), text(a, R.id.date_text));

        a.findViewById(R.id.iv_left).performClick();
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        assertEquals(title(last), text(a, R.id.date_text));
        // The previous month has marks on the 12th and the 20th. Tapping the 20th lists one
        // payback, and tapping the 21st lists none and shows the no-data view.
        assertEquals(Arrays.asList(12, 20), marks(calendar));
        tapDay(calendar, last, 20);
        ListView list = (ListView) a.findViewById(R.id.lv_collect_money);
        assertEquals("1", text(a, R.id.tv_payback_num));
        row(list, "收款名称：节日加息标ZM1511", "应收本金：3000.00元", "利息：32.50元");
        tapDay(calendar, last, 21);
        assertEquals("0", text(a, R.id.tv_payback_num));
        assertTrue(a.findViewById(R.id.tv_no_data).isShown());

        // The today button brings back the current month, selects today's date in %tF form
        // (year-month-day), and shows this month's marks again.
        a.findViewById(R.id.tv_today).performClick();
        assertEquals(title(today), text(a, R.id.date_text));
        assertEquals(String.format("%tF", today), text(a, R.id.tv_choose_date));
        assertEquals(thisMonth, marks(calendar));
    }

    @Test
    public void redPocketTabsShowTheirPocketsPaged() throws Exception {
        Backend.signIn(USER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View me = myTab(main);
        drain();
        me.findViewById(R.id.ll_red_pocket).performClick();
        RedPocketActivity a = Backend.follow();
        ListView list = (ListView) a.findViewById(R.id.plv_redpocket);
        int[] tabs = {R.id.rb_not_used, R.id.rb_have_used, R.id.rb_expired};
        for (int i = 0; i < 3; i++) { // each tab lists the pockets the server holds in its state
            a.findViewById(tabs[i]).performClick();
            loaded(a);
            // Maps tab i to a pocket state: "013".substring(i, i + 1) gives "0" for unused, "1"
            // for used and "3" for expired.
            List<JSONObject> expected = pockets(USER, "013".substring(i, i + 1));
            // A hidden list counts as zero rows, so an empty tab is compared to an empty expected
            // list.
            List<String> shown = list.isShown() ? rows(list) : new ArrayList<String>();
            assertEquals(expected.size(), shown.size());
            for (int k = 0; k < shown.size(); k++) {
                // The amount is matched as a whole "|...|" cell, so 10.00 does not match inside
                // 110.00.
                assertTrue(shown.get(k), shown.get(k).contains("|" + money(expected.get(k).getDouble("money")) + "|"));
            }
        }

        pagingUser();
        Backend.signIn(PAGER);
        RedPocketActivity b = Robolectric.buildActivity(RedPocketActivity.class).setup().get();
        ListView pages = (ListView) b.findViewById(R.id.plv_redpocket);
        loaded(b);
        // The twelve added pockets are all unused. Ten show at first and two more arrive after
        // pulling up.
        assertEquals(10, rows(pages).size());
        pullUp(pages);
        Backend.await(() -> rows(pages).size() == 12);
        // Sorted latest end first, pocket 1 has the earliest end_time, so it is the twelfth row,
        // at index 11.
        assertTrue(rows(pages).get(11).contains("|pocket 1|"));
        b.findViewById(R.id.rb_expired).performClick();
        // None of the added pockets is expired, so that tab ends in the no-data view.
        assertEquals(ErrorView.Mode.MODE_NO_DATA, loaded(b));
    }

    /**
     * Takes and removes the oldest intent the app started that has not been read yet; returns null
     * when none is left.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void drain() {
        // Loops until the queue of started intents is empty.
        while (next() != null) {
            // the screens the app opened on its own
        }
    }

    /** The intent opens the screen with these extras (name, value, ...). */
    private static void opens(Intent intent, Class<?> screen, Object... extras) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Extras come in name/value pairs, so k steps by two; an odd-length list would fail with
        // an index error.
        for (int k = 0; k < extras.length; k += 2) {
            assertEquals(extras[k + 1], intent.getExtras().get((String) extras[k]));
        }
    }

    /** Taps the "my" tab and returns the tab's view. */
    private static View myTab(MainActivity main) {
        main.findViewById(R.id.ll_my).performClick();
        // The tab's fragment is added through the looper, so the looper is idled before the
        // fragment manager is searched for MeFragment.
        shadowOf(Looper.getMainLooper()).idle();
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no my tab");
    }

    /**
     * Two-decimal form as the screens show it; for example, 100 becomes "100.00".
     */
    private static String money(double m) {
        return String.format("%.2f", m);
    }

    private static void guardedClick(View v) throws InterruptedException {
        Thread.sleep(600); // AppUtils.isFastClick: half a second between guarded clicks
        v.performClick();
    }

    /** Types an amount under 100 (refused), then 100, and returns the gateway page the app opens. */
    private static WebView submit(Activity a, String small, String refusal) throws InterruptedException {
        TextView amount = (TextView) a.findViewById(R.id.et_money);
        // Earlier intents are dropped, so assertNull below proves the refused amount opened
        // nothing.
        drain();
        amount.setText(small);
        guardedClick(a.findViewById(R.id.btn_next_step));
        assertNull(next());
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        amount.setText("100");
        guardedClick(a.findViewById(R.id.btn_next_step));
        // peekNextStartedActivity leaves the intent in place, so Backend.follow can still open the
        // gateway screen from it.
        Backend.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        opens(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity(), WebActivity.class, "type_from", "recharge");
        return (WebView) Backend.follow().findViewById(R.id.activity_web_webview);
    }

    /**
     * After an unpaid submission the balance is unchanged within 0.001, and one new 100 payment of
     * the given kind is recorded as "unpaid".
     */
    private void assertUnpaid(String phone, double before, int orders, String kind) throws Exception {
        synchronized (server) {
            assertEquals(before, user(phone).getDouble("use_money"), 0.001);
            JSONArray payments = server.db.getJSONArray("payments");
            assertEquals(orders + 1, payments.length());
            // The new payment sits at index orders, the length before the submission.
            JSONObject order = payments.getJSONObject(orders);
            assertEquals(kind, order.getString("kind"));
            assertEquals(100, order.getDouble("money"), 0.001);
            assertEquals("unpaid", order.getString("status"));
        }
    }

    private int orders() throws Exception {
        synchronized (server) {
            return server.db.getJSONArray("payments").length();
        }
    }

    /**
     * Unlike the copy returned in MessageJobsTest, this returns the live db object, so a put on it
     * changes the server's data.
     */
    private JSONObject user(String phone) throws Exception {
        synchronized (server) {
            JSONArray users = server.db.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).getString("phone").equals(phone)) {
                    return users.getJSONObject(i);
                }
            }
            return null;
        }
    }

    /** The user's pockets in a state ("0" unused, "1" used, "3" expired), latest end first. */
    private List<JSONObject> pockets(String phone, String state) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        synchronized (server) {
            String id = user(phone).getString("id");
            JSONArray all = server.db.getJSONArray("hongbaos");
            for (int i = 0; i < all.length(); i++) {
                JSONObject h = all.getJSONObject(i);
                // Used wins over expiry: a used pocket is "1" whatever its end_time, otherwise a
                // past end_time gives "3" and a future one "0".
                String s = h.getInt("used") == 1 ? "1" : h.getLong("end_time") < System.currentTimeMillis() ? "3" : "0";
                if (h.getString("user_id").equals(id) && s.equals(state)) {
                    out.add(h);
                }
            }
        }
        // Sorted by end_time descending, the same order the pocket tab is expected to list.
        out.sort((x, y) -> Long.compare(y.optLong("end_time"), x.optLong("end_time")));
        return out;
    }

    /** A user of this class with twelve unused pockets and twelve money records. */
    private void pagingUser() throws Exception {
        synchronized (server) {
            // Makes a second call against the same server a no-op, so the user is never added
            // twice.
            if (user(PAGER) != null) {
                return;
            }
            // The copy is built from USER's record through toString, so USER itself stays
            // untouched. Only the identity fields are replaced.
            JSONObject u = new JSONObject(user(USER).toString()).put("id", PAGER_ID).put("username", PAGER).put("phone", PAGER)
                    .put("invite_code", "TMON1P");
            // Removing the token keeps the new user from carrying USER's session.
            u.remove("token");
            server.db.getJSONArray("users").put(u);
            long now = System.currentTimeMillis();
            for (int i = 1; i <= 12; i++) {
                server.db.getJSONArray("hongbaos").put(new JSONObject().put("id", PAGER_ID + i).put("user_id", PAGER_ID)
                        .put("money", i).put("remark", "pocket " + i).put("tender_day", 0).put("tender_money", 100)
                        .put("end_time", now + i * 86400000L).put("used", 0));
                server.db.getJSONArray("logs").put(new JSONObject().put("user_id", PAGER_ID).put("type", "recharge_success")
                        .put("typename", "充值成功").put("money", i).put("remark", "充值" + i).put("addtime", now / 1000 - i * 60));
            }
        }
    }

    /**
     * Waits until the ErrorView leaves loading, then returns the mode it settled in.
     */
    private static ErrorView.Mode loaded(Activity a) {
        ErrorView error = (ErrorView) a.findViewById(R.id.error_view);
        Backend.await(() -> error.getMode() != ErrorView.Mode.MODE_LOADING);
        return error.getMode();
    }

    /**
     * A section tab counts as working only if it ends in the normal mode, meaning it has rows.
     */
    private static void tab(Activity a, int id) {
        a.findViewById(id).performClick();
        assertEquals(ErrorView.Mode.MODE_NORMAL, loaded(a));
    }

    /**
     * A TextView gives "|text|". A group concatenates its children in order. Any other view gives
     * an empty string.
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return "|" + ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The rows a user reads, header and footer of the list left out. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Runs from the first position after the headers to the last before the footers; a missing
        // adapter gives an empty list.
        for (int p = list.getHeaderViewsCount(); adapter != null && p < adapter.getCount() - list.getFooterViewsCount(); p++) {
            out.add(texts(adapter.getView(p, null, list)));
        }
        return out;
    }

    /** The row that shows all these texts. */
    private static String row(ListView list, String... texts) {
        // Returns the first row containing every fragment and fails with the rows listed when none
        // does.
        for (String r : rows(list)) {
            boolean all = true;
            for (String t : texts) {
                all &= r.contains(t);
            }
            if (all) {
                return r;
            }
        }
        throw new AssertionError("no row with " + Arrays.toString(texts) + " in " + rows(list));
    }

    private static Intent clickRow(ListView list, String containing) {
        List<String> rows = rows(list);
        // The index among data rows plus the header count gives the adapter position to click.
        int p = rows.indexOf(row(list, containing)) + list.getHeaderViewsCount();
        drain();
        // Earlier intents are drained first, so next() returns the screen this click opened.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        return next();
    }

    /** A user's drag upward at the end of the list, past the footer's threshold. */
    private static void pullUp(ListView list) {
        // Selecting the second-to-last position puts the end of the list on screen before the
        // drag.
        list.setSelection(list.getCount() - 2); // scrolled to the end
        shadowOf(Looper.getMainLooper()).idle();
        // The drag starts 5 px above the list's bottom edge, in the horizontal middle.
        float x = list.getWidth() / 2f, y = list.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 50 px each carry the finger 500 px upward before it lifts.
        for (int d = 50; d <= 500; d += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_MOVE, x, y - d, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y - 500, 0));
    }

    private static String title(Calendar month) {
        return month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月";
    }

    private static List<Integer> marks(View calendar) {
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled first. The calendar's private daysHasThingList is read by
        // reflection, and a TreeSet sorts it and drops duplicates.
        return new ArrayList<Integer>(new TreeSet<Integer>(ReflectionHelpers.<List<Integer>>getField(calendar, "daysHasThingList")));
    }

    /** Taps the day's cell: a row of weekday names, then weeks starting on Sunday. */
    private static void tapDay(View calendar, Calendar month, int day) {
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // cell is the day's index in the grid. For a month whose first day is a Wednesday
        // (DAY_OF_WEEK 4), day 20 gives 3 + 19 = 22.
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + day - 1;
        // The view is split into seven columns and seven row bands. Cell 22 falls in column 1 and
        // week row 3, drawn at 3 + 1.5 bands down, below the weekday-name row.
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7, y = (cell / 7 + 1.5f) * calendar.getHeight() / 7;
        long t = SystemClock.uptimeMillis();
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms later and 1 px off, so it stays a tap on the same cell.
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + 1, y + 1, 0));
    }
}
