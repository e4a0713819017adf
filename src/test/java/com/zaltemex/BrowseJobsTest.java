/*
 * Checks the browsing screens against the server's own tables. Each row the app renders is rebuilt
 * from the matching borrows, cas, plans or banners record and compared as one
 * name|rate|term|amount|progress string. Helpers copy table rows under the server lock, find views
 * among list headers and footers, and read which screen a click started, with its extras sorted by
 * key. Some tests change server records under the same lock: the rate change is undone in a
 * finally block, while the eleven added loans stay for later tests.
 */
package com.zaltemex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaltemex.activity.BidInfoActivity;
import com.zaltemex.activity.BidListActivity;
import com.zaltemex.activity.MainActivity;
import com.zaltemex.fragment.BorrowDetailFragment;
import com.zaltemex.fragment.BorrowRecordFragment;
import com.zaltemex.fragment.HomeFragment;
import com.zaltemex.fragment.PaybackPlanFragment;
import com.zaltemex.fragment.ProductListFragment;
import com.zaltemex.model.BidItem;
import com.zaltemex.stub.BackendServer;
import com.zaltemex.util.AppUtils;
import com.zaltemex.widget.AutoLoopSwitch.ImageLoopAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing as a user: the home and product tabs, the loan lists and a loan's detail. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    /**
     * Copies each row through its JSON text while holding the lock, so callers can read the copies
     * after the lock is released without seeing later server writes.
     */
    static List<JSONObject> table(String name) throws Exception {
        BackendServer server = Backend.start();
        List<JSONObject> out = new ArrayList<JSONObject>();
        synchronized (server) {
            JSONArray a = server.db.getJSONArray(name);
            for (int i = 0; i < a.length(); i++) {
                out.add(new JSONObject(a.getJSONObject(i).toString()));
            }
        }
        return out;
    }

    /**
     * Compares ids as text through optString, so numeric and string ids match alike; a missing
     * record fails the test.
     */
    static JSONObject record(String name, String id) throws Exception {
        for (JSONObject r : table(name)) {
            if (r.optString("id").equals(id)) {
                return r;
            }
        }
        throw new AssertionError(name + " " + id);
    }

    /**
     * Sorted, because rows() sorts too and the comparison must not depend on the order the app
     * lists the rows in.
     */
    private static List<String> ids(String name, Predicate<JSONObject> keep) throws Exception {
        List<String> out = new ArrayList<String>();
        for (JSONObject r : table(name)) {
            if (keep.test(r)) {
                out.add(r.getString("id"));
            }
        }
        Collections.sort(out);
        return out;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The screen the app opened last, with its extras. */
    static String opened() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getShortClassName keeps a leading dot and the subpackage; removing .activity. leaves the
        // bare name, such as BidListActivity.
        StringBuilder s = new StringBuilder(i.getComponent().getShortClassName().replace(".activity.", ""));
        // Extras are sorted by key so the string is stable, for example BidInfoActivity bid_id=31
        // type_from=4.
        for (String k : i.getExtras() == null ? new TreeSet<String>() : new TreeSet<String>(i.getExtras().keySet())) {
            s.append(' ').append(k).append('=').append(i.getExtras().get(k));
        }
        return s.toString();
    }

    /** A loan row: name, rate and bonus, term, amount, progress. */
    private static String row(View v) {
        // Rate and bonus are joined with no separator, so a loan with a bonus reads 10+2% and a
        // debt reads 12%.
        return text(v, R.id.tv_bid_name) + "|" + text(v, R.id.tv_annualized_return) + text(v, R.id.tv_annualized_return_add)
                + "|" + text(v, R.id.tv_bid_deadline) + "|" + text(v, R.id.tv_bid_money) + "|" + text(v, R.id.tv_progress);
    }

    private static String progress(double part, double whole) {
        // Share in percent: 25000 of 100000 gives 25; below 1 the formatted value gets a leading
        // 0.
        double p = part / whole * 100;
        return (p < 1 ? "0" : "") + AppUtils.formatDecimal(p) + "%";
    }

    private static String expected(BidItem item) throws Exception {
        // A debt row shows the transfer's own name, term, price and sold share, but the rate of
        // the loan it came from, found through borrow_id.
        if ("debt".equals(item.type)) {
            JSONObject c = record("cas", item.id);
            return c.getString("name") + "|" + record("borrows", c.getString("borrow_id")).getInt("apr") + "%|" + c.getString("time_limit")
                    + "|" + c.getInt("credit_price") + "|" + progress(c.getDouble("sold_account"), c.getDouble("credit_price"));
        }
        JSONObject b = record("borrows", item.id);
        // A normal row shows apr minus bonus_apr and then the bonus, so apr 12 with bonus 2 reads
        // 10+2%; the term comes from time_limit_day when isday is 1.
        return b.getString("name") + "|" + (b.getInt("apr") - b.getInt("bonus_apr")) + "+" + b.getString("bonus_apr") + "%|"
                + b.getString(b.getString("isday").equals("1") ? "time_limit_day" : "time_limit") + "|" + b.getInt("account")
                + "|" + progress(b.getDouble("account_yes"), b.getDouble("account"));
    }

    private static View part(ListView list, int id) {
        HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Only header and footer positions are built, each from scratch with no convert view;
            // the first one whose view contains the id wins.
            View v = i < list.getHeaderViewsCount() || i >= a.getCount() - list.getFooterViewsCount()
                    ? a.getView(i, null, list).findViewById(id) : null;
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no view " + id);
    }

    private static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        // The first attached fragment of that class; if there is none, the test fails.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getName());
    }

    private static void click(ExpandableListView list, int group, int child) {
        // Turns group and child into a flat list position, which counts visible rows, so the group
        // has to be expanded.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    @Test
    public void homeTabShowsGroupsBannersAndButtons() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ExpandableListView list = (ExpandableListView) fragment(main, HomeFragment.class).getView().findViewById(R.id.lv_strech_cover);
        // Waits for all three groups: plans, normal loans and debts.
        Backend.await(() -> list.getExpandableListAdapter().getGroupCount() == 3);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<JSONObject> plans = table("plans");
        assertEquals(plans.size(), a.getChildrenCount(0));
        for (int i = 0; i < plans.size(); i++) {
            JSONObject p = plans.get(i);
            String shown = row(a.getChildView(0, i, false, null, list));
            // Plan rows are compared only up to the term.
            assertTrue(shown, shown.startsWith(p.getString("name") + "|" + p.getString("apr") + "%|" + p.getInt("term") + "|"));
        }
        for (int g = 1; g < 3; g++) {
            assertTrue(a.getChildrenCount(g) > 0);
            for (int i = 0; i < a.getChildrenCount(g); i++) {
                assertEquals(g == 1 ? "normal" : "debt", ((BidItem) a.getChild(g, i)).type);
                assertEquals(expected((BidItem) a.getChild(g, i)), row(a.getChildView(g, i, false, null, list)));
            }
        }
        // rows open the plan, the loan, the debt; group titles open their lists
        String[] rows = {"BidAutoActivity bid_id=", "BidInfoActivity bid_id=", "BidInfoActivity bid_id="};
        for (int g = 0; g < 3; g++) {
            click(list, g, 0);
            // Debt rows also carry type_from=4.
            assertEquals(rows[g] + ((BidItem) a.getChild(g, 0)).id + (g == 2 ? " type_from=4" : ""), opened());
        }
        for (int g = 1; g < 3; g++) {
            View title = a.getGroupView(g, true, null, list);
            // Groups 1 and 2 have a title link that opens BidListActivity with type_from 106 and 4
            // respectively.
            title.findViewById(R.id.ll_bid_normal).performClick();
            assertEquals(text(title, R.id.tv_bid_parent_title) + " " + opened(),
                    g == 1 ? "最新优质标 BidListActivity type_from=106" : "债权转让 BidListActivity type_from=4");
        }
        // The loop switch's first child is its ViewPager, and its adapter appears only once the
        // banners have arrived.
        final ViewPager pager = (ViewPager) ((ViewGroup) part(list, R.id.loopswitch)).getChildAt(0);
        Backend.await(() -> pager.getAdapter() != null);
        ImageLoopAdapter banners = (ImageLoopAdapter) pager.getAdapter();
        List<String> sent = new ArrayList<String>(), shown = new ArrayList<String>();
        for (JSONObject b : table("banners")) {
            // Each banner is expected as a 640x240 image of its record's #RRGGBB color,
            // uppercased, so #ff8800 is expected as 640x240#FF8800.
            sent.add("640x240" + b.getString("color").toUpperCase());
        }
        for (int i = 0; i < banners.getItemCount(); i++) {
            Bitmap b = ((BitmapDrawable) ((ImageView) banners.getPageView(i)).getDrawable()).getBitmap();
            // The & 0xFFFFFF drops alpha, so only RGB is compared; both lists are sorted because
            // the pages may come in a different order.
            shown.add(b.getWidth() + "x" + b.getHeight() + String.format("#%06X", b.getPixel(5, 5) & 0xFFFFFF));
        }
        Collections.sort(sent);
        Collections.sort(shown);
        assertEquals(sent, shown);
        // logged out only register is offered
        assertTrue(!part(list, R.id.tv_recharge).isEnabled() && !part(list, R.id.tv_open_account).isEnabled()
                && !part(list, R.id.tv_vip_appoint).isEnabled() && part(list, R.id.tv_regist_home).isEnabled());
        // The ids and the screens are paired by index; the about and safety rows open WebActivity
        // with title and url extras.
        int[] ids = {R.id.tv_join_now, R.id.tv_regist_home, R.id.layout_activity_headview_left_image,
                R.id.layout_activity_headview_right_second_button, R.id.ll_about_zaltemex, R.id.ll_safety};
        String[] screens = {"BidExerienceActivity", "RegistActivity", "LoginActivity", "NewGuideActivity",
                "WebActivity title=关于我们 url=http://www.lender.example/android/account/about.html",
                "WebActivity title=安全保障 url=http://www.lender.example/android/account/safe.html"};
        for (int i = 0; i < ids.length; i++) {
            part(list, ids[i]).performClick();
            assertEquals(screens[i], opened());
        }
    }

    @Test
    public void homeButtonsFollowTheSession() {
        // signIn stores the user before the activity is built, so the home tab starts logged in.
        Backend.signIn("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) fragment(main, HomeFragment.class).getView().findViewById(R.id.lv_strech_cover);
        // For a user with a custody account, register and open account are both off.
        assertTrue(!part(list, R.id.tv_regist_home).isEnabled() && !part(list, R.id.tv_open_account).isEnabled());
        int[] ids = {R.id.tv_recharge, R.id.tv_vip_appoint, R.id.layout_activity_headview_left_image};
        String[] screens = {"RechargeActivity", "ServiceOnlineAppointActivity", "MailListActivity"};
        for (int i = 0; i < ids.length; i++) {
            part(list, ids[i]).performClick();
            assertEquals(screens[i], opened());
        }
        // without a custody account the app sends the user to open one, as does the button
        Backend.signIn("13900000002");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This intent is started while the activity is set up, before any click.
        assertEquals("OpenAccountActivity", opened());
        list = (ListView) fragment(main, HomeFragment.class).getView().findViewById(R.id.lv_strech_cover);
        assertTrue(part(list, R.id.tv_open_account).isEnabled() && !part(list, R.id.tv_recharge).isEnabled());
        part(list, R.id.tv_open_account).performClick();
        assertEquals("OpenAccountActivity", opened());
    }

    /** The product tab's list, once loaded. */
    private static ExpandableListView productTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The product tab swaps in its fragment; its list has a single group of the newest loans.
        main.findViewById(R.id.ll_product).performClick();
        final ExpandableListView list = (ExpandableListView) fragment(main, ProductListFragment.class).getView()
                .findViewById(R.id.lv_strech_cover);
        Backend.await(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        return list;
    }

    @Test
    public void productTabListsNewestAndOpensCategories() throws Exception {
        ExpandableListView list = productTab();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // At most ten rows: the borrows whose status is not 0, 2 or 4.
        assertEquals(Math.min(10, ids("borrows", b -> !b.optString("status").matches("[024]")).size()), a.getChildrenCount(0));
        for (int i = 0; i < a.getChildrenCount(0); i++) {
            assertEquals(expected((BidItem) a.getChild(0, i)), row(a.getChildView(0, i, false, null, list)));
        }
        // Child 1 rather than 0, so the check shows the id sent is that row's own.
        click(list, 0, 1);
        assertEquals("BidInfoActivity bid_id=" + ((BidItem) a.getChild(0, 1)).id, opened());
        int[] ids = {R.id.ll_guangfu, R.id.ll_jingzhibiao, R.id.ll_youzhisanbiao, R.id.ll_zhaiquanzhuanrang};
        // Paired by index with the category buttons above.
        int[] types = {120, 104, 106, 4};
        for (int i = 0; i < ids.length; i++) {
            part(list, ids[i]).performClick();
            assertEquals("BidListActivity type_from=" + types[i], opened());
        }
    }

    @Test
    public void fractionalRateIsShownWhole() throws Exception {
        BackendServer server = Backend.start();
        JSONObject loan = null;
        synchronized (server) {
            JSONArray all = server.db.getJSONArray("borrows");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("id").equals("11")) {
                    // put returns the record itself, so loan keeps a live handle for restoring it
                    // later.
                    loan = all.getJSONObject(i).put("apr", 12.5);
                }
            }
        }
        try {
            ExpandableListView list = productTab();
            ExpandableListAdapter a = list.getExpandableListAdapter();
            String shown = "";
            for (int i = 0; i < a.getChildrenCount(0); i++) {
                if (((BidItem) a.getChild(0, i)).id.equals("11")) {
                    shown = row(a.getChildView(0, i, false, null, list));
                }
            }
            // With apr 12.5 and a bonus of 2, the screen must show 12.5 - 2 = 10.5 before +2%,
            // keeping the fraction.
            assertTrue(shown, shown.contains("|10.5+2%|"));
        } finally {
            synchronized (server) {
                // Puts back apr 12 even when the assertion fails, because later tests use the same
                // server.
                loan.put("apr", 12);
            }
        }
    }

    private static Activity list(int typeFrom) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BidListActivity.class).putExtra("type_from", typeFrom);
        return Robolectric.buildActivity(BidListActivity.class, intent).setup().get();
    }

    /** Sorted ids of a loan list's rows once loaded, each row checked against the server's record. */
    private static List<String> rows(Activity screen, int atLeast) throws Exception {
        final ListView lv = (ListView) screen.findViewById(R.id.lv_bid);
        // The wrapped adapter has only the loans, without the header and footer positions.
        final ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        // Waits until the list is visible and holds at least atLeast rows.
        Backend.await(() -> lv.getVisibility() == View.VISIBLE && a.getCount() >= atLeast);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            assertEquals(expected((BidItem) a.getItem(i)), row(a.getView(i, null, lv)));
            ids.add(((BidItem) a.getItem(i)).id);
        }
        Collections.sort(ids);
        return ids;
    }

    private static double months(JSONObject b) {
        // Day terms count as 30-day months, so 45 days gives 1.5.
        return b.optString("isday").equals("1") ? b.optDouble("time_limit_day") / 30 : b.optDouble("time_limit");
    }

    @Test
    public void loanListsShowEachCategoryPageAndFilter() throws Exception {
        // Category 120 lists its own type with status not 0; debts list every cas record whose
        // status is not 0.
        assertEquals(ids("borrows", b -> b.optString("type").equals("120") && !b.optString("status").equals("0")), rows(list(120), 1));
        assertEquals(ids("cas", c -> !c.optString("status").equals("0")), rows(list(4), 1));
        // 104 and 106 list every loan, ten a page: old repaid loans make a second page
        JSONObject old = record("borrows", "16");
        BackendServer server = Backend.start();
        synchronized (server) {
            for (int i = 0; i < 11; i++) {
                server.db.getJSONArray("borrows").put(new JSONObject(old.toString()).put("id", "tinv1-" + i)
                        .put("name", "老标" + i).put("addtime", System.currentTimeMillis() / 1000 - 400 * 86400L - i));
            }
        }
        // Counted after the copies were added, so all is more than ten.
        int all = ids("borrows", b -> !b.optString("status").equals("0")).size();
        assertEquals(10, rows(list(104), 10).size());
        Activity loans = list(106);
        assertEquals(10, rows(loans, 10).size());
        // pull up: drag the list to its end and on past it, then let go
        ListView lv = (ListView) loans.findViewById(R.id.lv_bid);
        // Drags from y 400 up to -3000 in 20px steps, one step per 20ms (y 380 at t 20), far past
        // the end of the list, and then lets go.
        lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 380; y > -3000; y -= 20) {
            lv.onTouchEvent(MotionEvent.obtain(0, 400 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        lv.onTouchEvent(MotionEvent.obtain(0, 4000, MotionEvent.ACTION_UP, 100, -3000, 0));
        // Two pages of ten give at most 20; the TreeSet counts distinct ids, so rows repeated
        // across pages would lower the count.
        assertEquals(Math.min(all, 20), new TreeSet<String>(rows(loans, Math.min(all, 20))).size());
        // the filter: open loans of at most 3 months, then only car loans among them
        loans.findViewById(R.id.layout_activity_headview_right_first_button).performClick();
        // The filter shows as a popup; the second round below clicks in the same content view.
        View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        filter.findViewById(R.id.tv_purchasing).performClick();
        filter.findViewById(R.id.tv_mouth_0_3).performClick();
        filter.findViewById(R.id.tv_confirm).performClick();
        // After tv_purchasing and tv_mouth_0_3 the list must hold exactly the loans of status 1
        // with at most three months, by the same 30-day rule as months().
        assertEquals(ids("borrows", b -> b.optString("status").equals("1") && months(b) <= 3), rows(loans, 1));
        loans.findViewById(R.id.layout_activity_headview_right_first_button).performClick();
        filter.findViewById(R.id.tv_chetoubao).performClick();
        filter.findViewById(R.id.tv_confirm).performClick();
        List<String> cars = ids("borrows", b -> b.optString("status").equals("1") && months(b) <= 3 && b.optString("type").equals("106"));
        // Must not be empty, or the next check would prove nothing.
        assertTrue(cars.size() > 0);
        assertEquals(cars, rows(loans, 1));
    }

    private static ActivityController<BidInfoActivity> detail(String id, int typeFrom) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BidInfoActivity.class).putExtra("bid_id", id)
                .putExtra("type_from", typeFrom);
        // The controller is returned so a test can take the screen through its lifecycle.
        ActivityController<BidInfoActivity> c = Robolectric.buildActivity(BidInfoActivity.class, intent).setup();
        final View panel = c.get().findViewById(R.id.ll_bid_info);
        // The info panel becomes visible once the detail reply has been applied.
        Backend.await(() -> panel.getVisibility() == View.VISIBLE);
        return c;
    }

    private static String when(long seconds) {
        // Formats epoch seconds in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    private static List<String> tab(Fragment tab, int listId, int cellId) {
        final ListView lv = (ListView) tab.getView().findViewById(listId);
        // Waits for at least one row, so an empty tab makes the wait time out.
        Backend.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.add(text(lv.getAdapter().getView(i, null, lv), cellId));
        }
        return out;
    }

    @Test
    public void loanDetailShowsFiguresAndTabs() throws Exception {
        Backend.signIn("13800000001");
        BidInfoActivity screen = detail("11", 106).get();
        JSONObject b = record("borrows", "11");
        int[] ids = {R.id.layout_activity_headview_title, R.id.tv_annualized_return, R.id.tv_annualized_return_add, R.id.tv_money_amount,
                R.id.tv_money_remained, R.id.tv_deadline, R.id.tv_isday, R.id.tv_first_trail_time, R.id.tv_deadline_time, R.id.tv_money_enjoyed};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            shown.append(text(screen, id)).append('|');
        }
        // Loan 11 is expected with amount 100000, rate 10 plus 2%, a three-month term, its verify
        // time and that time plus seven days.
        assertEquals(b.getString("name") + "|10|+2%|100000|剩余可加入" + (100000 - b.getInt("account_yes")) + "元|3|期限(个月)|"
                + when(b.getLong("verify_time")) + "|" + when(b.getLong("verify_time") + 7 * 86400) + "|已加入"
                + progress(b.getDouble("account_yes"), 100000) + "|", shown.toString());
        // On a loan of 100000 the joined amount in thousands equals the percent, so 25000 joined
        // gives progress 25.
        assertEquals(b.getInt("account_yes") / 1000, ((SeekBar) screen.findViewById(R.id.seekbar_progress_1)).getProgress());
        assertTrue(screen.findViewById(R.id.btn_join_now).isEnabled());
        // the three tabs: the borrower, one record per tender, the monthly plan with the principal last
        View info = fragment(screen, BorrowDetailFragment.class).getView();
        assertEquals("李**|大众朗逸", text(info, R.id.tv_borrow_name) + "|" + text(info, R.id.tv_car_model));
        screen.findViewById(R.id.ll_borrow_record).performClick();
        List<String> sums = new ArrayList<String>();
        for (JSONObject t : table("tenders")) {
            if (t.getString("borrow_id").equals("11")) {
                sums.add(String.format("%.2f元", t.getDouble("money")));
            }
        }
        List<String> records = tab(fragment(screen, BorrowRecordFragment.class), R.id.plv_common, R.id.tv_borrow_money);
        Collections.sort(sums);
        Collections.sort(records);
        assertEquals(sums, records);
        screen.findViewById(R.id.ll_payback_plan).performClick();
        Fragment plan = fragment(screen, PaybackPlanFragment.class);
        // Three months of 1000.00 interest each, with the whole principal due in the last month.
        assertEquals("[1/3期, 2/3期, 3/3期][0.00, 0.00, 100000.00][1000.00, 1000.00, 1000.00]",
                "" + tab(plan, R.id.lv_payback_plan, R.id.tv_qishu) + tab(plan, R.id.lv_payback_plan, R.id.tv_yinghuanbenjin)
                        + tab(plan, R.id.lv_payback_plan, R.id.tv_yinghuanlixi));
        // a debt transfer: its loan's rate, its own price and end of sale
        screen = detail("31", 4).get();
        JSONObject c = record("cas", "31");
        // Debt 31 shows its loan's 12% with no bonus, price 20000, 20000 minus sold_account left,
        // and the end of the sale where a loan shows its due date.
        assertEquals("12%|20000|剩余可加入" + (20000 - c.getInt("sold_account")) + "元|" + when(c.getLong("buy_end_time")),
                text(screen, R.id.tv_annualized_return) + text(screen, R.id.tv_annualized_return_add) + "|"
                        + text(screen, R.id.tv_money_amount) + "|" + text(screen, R.id.tv_money_remained) + "|" + text(screen, R.id.tv_deadline_time));
        assertTrue(screen.findViewById(R.id.btn_join_now).isEnabled());
    }

    @Test
    public void eachLoanScreenKeepsItsOwnRecords() throws Exception {
        Backend.signIn("13800000001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BidInfoActivity.class).putExtra("type_from", 106);
        BidInfoActivity first;
        BackendServer server = Backend.start();
        synchronized (server) { // the second loan is opened before the stand-in answers the first
            // Both screens' requests are in flight at the same time; the first screen's records
            // must then list loan 11's tenders only.
            first = Robolectric.buildActivity(BidInfoActivity.class, new Intent(intent).putExtra("bid_id", "11")).setup().get();
            Robolectric.buildActivity(BidInfoActivity.class, new Intent(intent).putExtra("bid_id", "13")).setup();
        }
        List<String> sums = new ArrayList<String>();
        for (JSONObject t : table("tenders")) {
            if (t.getString("borrow_id").equals("11")) {
                sums.add(String.format("%.2f元", t.getDouble("money")));
            }
        }
        first.findViewById(R.id.ll_borrow_record).performClick();
        List<String> records = tab(fragment(first, BorrowRecordFragment.class), R.id.plv_common, R.id.tv_borrow_money);
        Collections.sort(sums);
        Collections.sort(records);
        assertEquals(sums, records);
    }

    @Test
    public void joinButtonFollowsTheLoanState() throws Exception {
        // Each case holds an id, a type_from and the button text expected; every case must also be
        // disabled.
        String[][] cases = {{"13", "106", "等待复审"}, {"15", "106", "还款中"}, {"16", "106", "已还款"}, {"32", "4", "转让成功"}};
        for (String[] c : cases) {
            Button join = (Button) detail(c[0], Integer.parseInt(c[1])).get().findViewById(R.id.btn_join_now);
            // Id, text and state go into one string so that a failure names its case.
            assertEquals(c[0] + " " + c[2] + " false", c[0] + " " + join.getText() + " " + join.isEnabled());
        }
        // opening in two hours: the button counts down and stays shut
        ActivityController<BidInfoActivity> soon = detail("14", 120);
        final Button join = (Button) soon.get().findViewById(R.id.btn_join_now);
        Backend.await(() -> join.getText().toString().startsWith("距开始投标还有"));
        final String first = join.getText().toString();
        // Within two hours, the hours field reads 00, 01 or 02.
        assertTrue(first, first.matches("距开始投标还有0[012]小时\\d\\d分\\d\\d秒") && !join.isEnabled());
        // Waits for one tick of the countdown.
        Backend.await(() -> !join.getText().toString().equals(first));
        assertTrue(join.getText().toString().startsWith("距开始投标还有") && !join.isEnabled());
        // Torn down so the counting screen has ended before the next detail opens.
        soon.pause().stop().destroy();
        // logged out: no borrower detail, and joining asks to log in first
        BidInfoActivity open = detail("11", 106).get();
        assertEquals(View.VISIBLE, fragment(open, BorrowDetailFragment.class).getView().findViewById(R.id.ll_no_permisson).getVisibility());
        // Sleeps past the app's click guard, which AccountJobsTest clears with 550ms between
        // clicks.
        Thread.sleep(600);
        open.findViewById(R.id.btn_join_now).performClick();
        assertEquals("LoginActivity", opened());
    }
}
