/*
 * Shows a paged list of bids fetched from a server, with a drop-down popup for filtering by
 * status, term and type. The int type_from in the starting intent picks the title, the endpoint,
 * how each row's JSON is read and how each row's status label is worked out. loadBids posts type,
 * status, sLimit and page. parseBids turns the reply's borrowList into BidItem rows in bidList,
 * and setupAdapter refreshes the list through a TemplateAdapter whose bindView formats each row.
 * pageIndex, loadingMore and interactive are shared by every loading path: the first two decide
 * whether a reply replaces or extends bidList, and interactive decides whether the loading view
 * swaps in for the list. Tapping a filter tag changes the sent values at once, but only the
 * confirm tag reloads.
 */
package com.zaltemex.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.adapter.TemplateAdapter;
import com.zaltemex.model.BidItem;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.DateUtils;
import com.zaltemex.util.NetworkUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.ErrorView;
import com.zaltemex.widget.MySeekBar;
import com.zaltemex.widget.PullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both the list and the filter popup live in this one activity: it is the popup's click listener
 * and its dismiss listener, and the filter fields below feed straight into each request.
 */
public class BidListActivity extends BaseFragmentActivity implements View.OnClickListener,
        PopupWindow.OnDismissListener {

    /**
     * Replaced in initViews by the intent's type_from. The value selects the header title, the
     * endpoint (4 gets its own), the JSON field names read per row and the status rule in
     * bindView, and it is passed on to the detail screen.
     */
    private int fromType = 1;

    /**
     * One-based page number sent as "page". onResume, pull refresh, retry and filter confirm set
     * it back to 1, and each load-more raises it by one.
     */
    private int pageIndex = 1;
    /**
     * Read when a reply arrives. True makes parseBids append to bidList; false makes it clear the
     * list first and show the no-data view when the page is empty.
     */
    boolean loadingMore = false;

    PullListView bidListView;

    /**
     * Filled only by parseBids, which clears and refills this same list object in place instead of
     * replacing it, and read by position in the item click handler.
     */
    private List<BidItem> bidList;

    TemplateAdapter bidAdapter;

    /**
     * Selected tag of the status group; the request itself uses statusFilterValue, which onClick
     * updates together with this choice.
     */
    private enum StatusFilter {
        all, purchasing, paying_back, has_done
    }

    /**
     * Selected tag of the term group; sLimit is sent from deadlineFilterValue, which changes
     * together with this choice.
     */
    private enum DeadlineFilter {
        all, mouth_0_3, mouth_3_6, mouth_6_9, mouth_9_12, mouth_12
    }

    private enum TypeFilter {
        all, chetoubao, jiutoubao, xinyongbao ,jierijiaxibiao,
    }

    /**
     * These three choices record which tag is highlighted in each popup group; onClick and the
     * defaults in initViews keep them in step with the three string values sent to the server.
     */
    StatusFilter statusChoice;

    DeadlineFilter deadlineChoice;

    TypeFilter typeChoice;

    /**
     * Built on the first showFilterPopup call and then kept and reshown, so the highlighted tags
     * and chosen values carry over from one opening to the next.
     */
    private PopupWindow filterPopup;

    /**
     * All tag fields stay null until bindFilterViews runs when the popup is first built; onClick
     * only touches them in response to clicks on those same views, so they are set by then.
     */
    TextView statusAllTag;
    TextView statusPurchasingTag;
    TextView statusPayingBackTag;
    TextView statusHasDoneTag;

    TextView deadlineAllTag;
    TextView deadlineMouth0To3Tag;
    TextView deadlineMouth3To6Tag;
    TextView deadlineMouth6To9Tag;
    TextView deadlineMouth9To12Tag;
    TextView deadlineMouth12Tag;

    TextView typeAllTag;
    TextView typeChetoubaoTag;
    TextView typeJiutoubaoTag;
    TextView typeXinyongbaoTag;
    TextView typeJierijiaxibiaoTag;

    /**
     * The clear and confirm tags of the popup; both route to onClick like the filter tags.
     */
    TextView cleanFilterView;
    TextView confirmFilterView;

    /**
     * Values sent as status, sLimit and type. onClick changes them as soon as a tag is tapped, not
     * on confirm, so a pull refresh or onResume after dismissing the popup without confirming
     * already uses the new choice.
     */
    private String statusFilterValue;
    private String deadlineFilterValue;
    private String typeFilterValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must come before initListeners, because the listeners are attached to views
        // that initViews looks up. setupAdapter attaches an adapter over the still-empty bidList;
        // the first request is sent from onResume, which follows onCreate.
        setContentView(R.layout.activity_bid_list);
        initViews();
        initListeners();
        setupAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen reloads the list from page 1 and shows the loading view in
        // its place.
        interactive = true;
        loadingMore = false;
        pageIndex = 1;
        loadBids();
    }

    @Override
    protected void initViews() {
        bidList = new ArrayList<BidItem>();
        // The intent must carry extras; getExtras returns null otherwise and the getInt call
        // throws. A missing type_from key yields 0, which matches no case below.
        fromType = getIntent().getExtras().getInt("type_from");

        headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
        errorView = (ErrorView) findViewById(R.id.error_view);

        // For a type_from outside 106, 4, 120 and 104, no title is set and typeFilterValue stays
        // null, so getParams sends the text "null" as the type until a type tag is tapped.
        switch (fromType) {
            case 106:
                // 优质标列表
                headerView.setTitle(getResources().getString(R.string.hign_quality_bid));
                // Only this case gives the right header button its text; the header click listener
                // below is attached for every type_from.
                headerView.setButtonText(ActivityHeaderView.HeaderButton.RIGHT_FIRST, "筛选");
                typeFilterValue = "";
                break;
            case 4:
                // 债权转让列表
                headerView.setTitle(getResources().getString(R.string.change_of_creditor));
                typeFilterValue = "";
                break;
            case 120:
                // 光伏扶贫列表
                headerView
                        .setTitle(getResources().getString(R.string.photovoltaic_poverty_alleviation));
                // This list starts out filtered by type 120. Tapping the all type tag or clearing
                // the filter replaces that with an empty type.
                typeFilterValue = "120";
                break;
            case 104:
                headerView.setTitle(getResources().getString(R.string.net_worth_mark));
                typeFilterValue = "";
                break;
        }

        // The RIGHT_FIRST header button opens the filter popup just below the header; other header
        // buttons are ignored here.
        headerView.setOnHeaderClickedListener(new ActivityHeaderView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(ActivityHeaderView.HeaderButton button, String... texts) {
                switch (button) {
                    case RIGHT_FIRST:
                        showFilterPopup(headerView);
                        break;
                    default:
                        break;
                }
            }
        });

        bidListView = (PullListView) findViewById(R.id.lv_bid);

        // These starting values equal what the clear tag restores: status "14", term "all" and all
        // three choices set to all. The type value is set per type_from in the switch above.
        statusFilterValue = "14";

        deadlineFilterValue = "all";

        statusChoice = StatusFilter.all;

        typeChoice = TypeFilter.all;

        deadlineChoice = DeadlineFilter.all;

    }

    @Override
    protected void initListeners() {
        // isRefresh true means pull-down: back to page 1, and the reply replaces bidList. False
        // means load-more: the next page, appended. For example, with pages 1 and 2 shown,
        // load-more sends page 3 and adds up to ten rows.
        bidListView.setOnRefreshListener(new PullListView.OnRefreshListener() {

            @Override
            public void onRefresh(boolean isRefresh) {
                if (isRefresh) {
                    loadingMore = false;
                    pageIndex = 1;
                    loadBids();
                } else {
                    loadingMore = true;
                    pageIndex++;
                    loadBids();
                }
            }
        });

        bidListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (bidList.size() > 0) {
                    Bundle bundle = new Bundle();
                    // The clicked position is one ahead of its index in bidList, so position 1
                    // opens bidList.get(0). The guard only checks that the list is non-empty. The
                    // detail screen receives the bid id and the same type_from.
                    bundle.putString("bid_id", bidList.get(arg2 - 1).id);
                    bundle.putInt("type_from", fromType);
                    openActivity(bundle, BidInfoActivity.class);
                }

            }
        });

        // Retry behaves like a fresh open: page 1, replace mode, and interactive set so the
        // loading view shows in place of the list while the request runs.
        errorView.setRetryListener(new ErrorView.RetryListener() {

            @Override
            public void onRetry() {
                loadingMore = false;
                pageIndex = 1;
                interactive = true;
                loadBids();
            }
        });
    }

    /**
     * Ends the pull list's refresh or load-more state. It is posted through runOnUiThread so
     * callers need not already be on the UI thread.
     */
    protected void stopRefresh() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                bidListView.reset();
            }
        });
    }

    /**
     * The first call builds the adapter over bidList and attaches it to the list view; later
     * calls, from parseBids after bidList has been changed in place, only tell the existing
     * adapter to redraw.
     */
    private void setupAdapter() {
        if (bidAdapter != null) {
            bidAdapter.notifyDataSetChanged();
        } else {
            bidAdapter = new TemplateAdapter(this, R.layout.item_bid_info, (List) bidList) {
                @Override
                public void bindView(int position, Object holder, Object item) {
                    // Bridges the adapter's untyped callbacks to the typed overloads below by
                    // casting each holder to BidViewHolder and each item to BidItem.
                    bindView(position, (BidViewHolder) holder, (BidItem) item);
                }

                @Override
                public Object createHolder(View view) {
                    // Called with a row's view to build the holder that bindView later receives;
                    // the holder looks up the row's child views once.
                    return createBidHolder(view);
                }

                public BidViewHolder createBidHolder(View v) {
                    return new BidViewHolder(v);
                }

                public void bindView(int position, BidViewHolder h, BidItem item) {
                    // Progress is a percentage of sold to total amount. Values under 1 get a "0"
                    // put in front of the text that AppUtils.formatDecimal returns.
                    h.nameText.setText(item.name);
                    if (item.progress < 1)
                        h.progressText.setText("0" + AppUtils.formatDecimal(item.progress) + "%");
                    else
                        h.progressText.setText(AppUtils.formatDecimal(item.progress) + "%");
                    // bonusApr is the raw bonus_apr string from the reply; when it is empty only
                    // the percent sign is shown beside the base rate.
                    if (!TextUtils.isEmpty(item.bonusApr))
                        h.annualizedReturnAddText.setText("+" + item.bonusApr + "%");
                    else
                        h.annualizedReturnAddText.setText("%");
                    // The seek bar takes a whole number, so the cast drops the fraction: 99.6
                    // percent draws as 99.
                    h.progressSeekBar.setProgress((int) item.progress);
                    h.annualizedReturnText.setText(item.apr);
                    // Each note hides its view when empty and shows it when not, so every binding
                    // sets the visibility of both note views.
                    if (!TextUtils.isEmpty(item.noteLeft)) {
                        h.canTurnText.setVisibility(View.VISIBLE);
                        h.canTurnText.setText(item.noteLeft);
                    } else
                        h.canTurnText.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(item.noteRight)) {
                        h.directionalText.setText(item.noteRight);
                        h.directionalText.setVisibility(View.VISIBLE);
                    } else
                        h.directionalText.setVisibility(View.GONE);
                    // status comes from optString, which gives an empty string for an absent key,
                    // so it is not null here. "1" is open for buying, "6" and "7" share one label,
                    // "8", "2", "3" and "4" each have their own, and anything else, including
                    // empty, gets the last label. For "3", the label depends on type being "debt",
                    // which parseBids sets only for type_from 4 items.
                    if (item.status.equals("1")) {
                        // 债权转让列表
                        if (fromType == 4) {
                            // Once sold reaches or passes the total, the row shows the
                            // waiting-for-review label whatever the time is.
                            if (item.account <= item.soldAccount) {
                                h.statusText.setText("等待复审");
                                h.statusText.setTextColor(getResources().getColor(
                                        R.color.et_hint_common_color));
                            } else {
                                // For type_from 4 rows, validTime holds buy_end_time, an absolute
                                // time in seconds, so it is compared with the current seconds
                                // directly.
                                if (item.validTime < DateUtils.getCurrentSeconds()) {
                                    h.statusText.setText("已经结束");
                                    h.statusText.setTextColor(getResources().getColor(
                                            R.color.et_hint_common_color));
                                } else {
                                    h.statusText.setText("可加入");
                                    h.statusText.setTextColor(getResources().getColor(
                                            R.color.common_color));
                                }
                            }
                        } else {
                            if (item.account <= item.soldAccount) {
                                h.statusText.setText("等待复审");
                                h.statusText.setTextColor(getResources().getColor(
                                        R.color.et_hint_common_color));
                            } else {
                                // For other rows, validTime holds valid_time as a count of days
                                // after verifyTime. For example, verifyTime 1000000 and validTime
                                // 3 give 1000000 + 259200 = 1259200; once the current seconds pass
                                // that, the row shows the ended label.
                                if ((item.verifyTime + (item.validTime * 24 * 60 * 60)) < DateUtils
                                        .getCurrentSeconds()) {
                                    h.statusText.setText("已经结束");
                                    h.statusText.setTextColor(getResources().getColor(
                                            R.color.et_hint_common_color));
                                } else {
                                    h.statusText.setText("可加入");
                                    h.statusText.setTextColor(getResources().getColor(
                                            R.color.common_color));
                                }
                            }
                        }
                    } else if (item.status.equals("6") || item.status.equals("7")) {
                        // Status "6" and "7" get the same label and grey colour.
                        h.statusText.setText("还款中");
                        h.statusText.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                    } else if (item.status.equals("8")) {
                        h.statusText.setText("已还款");
                        h.statusText.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                    } else if (item.status.equals("2")) {
                        h.statusText.setText("初审失败");
                        h.statusText.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                    } else if (item.status.equals("3")) {
                        if (!TextUtils.isEmpty(item.type) && item.type.equals("debt"))
                            h.statusText.setText("转让成功");
                        else
                            h.statusText.setText("复审通过");
                        h.statusText.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                    } else if (item.status.equals("4")) {
                        h.statusText.setText("复审失败");
                        h.statusText.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                    } else {
                        // Fallback for every status code not matched above, including an empty
                        // one.
                        h.statusText.setText("等待初审");
                        h.statusText.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                    }
                    // Any isday value other than "0" shows the day unit with time_limit_day. This
                    // includes an empty value from a reply without isday, since "" is not "0".
                    // Only "0" or null shows the month unit with time_limit.
                    if (item.isDay != null && !item.isDay.equals("0")) {
                        h.isDayText.setText(getString(R.string.deadline_day));
                        h.deadlineText.setText(item.timeLimitDay);
                    } else {
                        h.isDayText.setText(getString(R.string.deadline_mouth));
                        h.deadlineText.setText(item.timeLimit);
                    }

                    // The amount is cast to int, dropping the fraction: 1500.75 shows as 1500.
                    h.moneyText.setText("" + (int) item.account);

                }
            };
            // The adapter is attached only once, when it is built; later refreshes go through
            // notifyDataSetChanged above.
            bidListView.setAdapter(bidAdapter);
        }

    }

    private void loadBids() {
        // A network type of 0 from NetworkUtils leads to the no-network view, and no request is
        // sent.
        if (NetworkUtils.getNetworkType(BidListActivity.this) == 0) {
            bidListView.setVisibility(View.GONE);
            errorView.setMode(ErrorView.Mode.MODE_NO_NETWORK);
        } else {
            // Only interactive loads (screen open, retry, filter confirm) hide the list behind the
            // loading view; pull refresh and load-more leave the current rows visible while the
            // request runs.
            if (interactive) {
                bidListView.setVisibility(View.GONE);
                errorView.setMode(ErrorView.Mode.MODE_LOADING);
            }
            // Type_from 4 rows come from a separate endpoint, and parseBids reads different field
            // names for them.
            if (fromType == 4)
                requestUrl = "https://www.lendingplatform.example/android/borrow/listCas.html";
            else
                requestUrl = "https://www.lendingplatform.example/android/borrow/borrowList.html";
            // Volley sends this as a form POST whose body comes from getParams below; both
            // listeners run when the reply or the error comes back.
            stringRequest = new StringRequest(Request.Method.POST, requestUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // resultCode "00" marks success. Any other code shows resultDesc as a
                            // toast and leaves bidList untouched. Either, or a body that is not
                            // JSON, shows the error view in place of the loading view.
                            if (response != null) {
                                // The pull state is reset before parsing, so it ends whether the
                                // reply succeeds, fails or fails to parse.
                                stopRefresh();
                                try {
                                    JSONObject obj = new JSONObject(response);
                                    String resultCode = obj.optString("resultCode");
                                    if (resultCode.equals("00")) {
                                        parseBids(obj);
                                    } else {
                                        ToastUtils.showToast(obj.optString("resultDesc"));
                                        if (interactive)
                                            errorView.setMode(ErrorView.Mode.MODE_ERROR);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (interactive)
                                        errorView.setMode(ErrorView.Mode.MODE_ERROR);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The error path hides the list even for a pull refresh or load-more,
                            // so a failed refresh replaces rows already shown with the error view.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopRefresh();
                                    bidListView.setVisibility(View.GONE);
                                    errorView.setMode(ErrorView.Mode.MODE_ERROR);
                                }
                            });
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    // Built when Volley writes the request body, so the fields are read at send
                    // time. For example, a fresh type_from 106 list sends type "", status "14",
                    // sLimit "all" and page "1".
                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        // String concatenation turns a null typeFilterValue into the four letters
                        // "null" instead of throwing.
                        params.put("type", "" + typeFilterValue);
                        params.put("status", statusFilterValue);
                        params.put("sLimit", "" + deadlineFilterValue);// all代表全部
                        params.put("page", "" + pageIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return params;
                }
            };
            // The reply arrives later, and loadingMore and interactive are read only then, not
            // when the request is queued.
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Rows are read only from the reply's borrowList array, and at most ten are taken per page.
     * Any exception, including a reply without borrowList, where optJSONArray gives null, lands in
     * the catch and shows the error view.
     */
    private void parseBids(JSONObject obj) {
        try {
            int count = 0;
            JSONArray array = obj.optJSONArray("borrowList");
            // Caps a page at ten rows: 15 entries give 10, and 7 entries give 7.
            if (array.length() > 10)
                count = 10;
            else
                count = array.length();
            // An empty first page shows the no-data view. An empty load-more page goes to the else
            // branch instead: hasMore becomes false, nothing is added and the rows shown so far
            // stay.
            if (count < 1 && !loadingMore) {
                bidListView.setVisibility(View.GONE);
                errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
            } else {
                // A short page is taken as the last one: 7 rows turns off further load-more, while
                // exactly 10 leaves it on.
                if (count < 10)
                    bidListView.setHasMore(false);
                // Replace mode clears the list before adding the new page; load-more keeps the
                // earlier pages and appends to them.
                if (!loadingMore)
                    bidList.clear();
                for (int i = 0; i < count; i++) {
                    JSONObject pobj = array.optJSONObject(i);
                    BidItem bidItem = new BidItem();
                    // 债权转让列表
                    if (fromType == 4) {
                        bidItem = new BidItem();
                        // The "debt" marker is what bindView checks to choose the transfer-success
                        // label for status "3".
                        bidItem.type = "debt";
                        bidItem.name = pobj.optString("name");
                        bidItem.id = pobj.optString("id");
                        bidItem.status = pobj.optString("status");// 1投标中 8已还款
                        // Transfer rows take their rate from borrow_apr with no bonus taken out,
                        // and read only time_limit, so they always use the month label unless
                        // isDay has been given a value elsewhere.
                        bidItem.apr = AppUtils.formatRate(pobj.optDouble("borrow_apr", 0));
                        bidItem.timeLimit = pobj.optString("time_limit");
                        bidItem.account = pobj.optDouble("credit_price");
                        bidItem.soldAccount = pobj.optDouble("sold_account");
                        // buy_end_time is an absolute end time, unlike valid_time for other rows;
                        // bindView compares the two kinds differently.
                        bidItem.validTime = pobj.optLong("buy_end_time");
                        bidItem.verifyTime = pobj.optLong("verify_time");
                        // The zero check keeps 0 / 0 out of the progress. For example,
                        // credit_price 10000 with sold_account 2500 gives 2500 / 10000 * 100 = 25.
                        if (pobj.optDouble("credit_price") == 0)
                            bidItem.progress = 0;
                        else
                            bidItem.progress = bidItem.soldAccount / bidItem.account * 100;
                    } else {
                        bidItem.name = pobj.optString("name");
                        bidItem.id = pobj.optString("id");
                        bidItem.status = pobj.optString("status");// 1投标中 8已还款
                        // The base rate has the bonus taken out, and the bonus is shown beside it
                        // with a "+". For example, apr 12 and bonus_apr 2 show as 10 and +2%.
                        bidItem.apr = AppUtils.formatRate(pobj.optDouble("apr", 0) - pobj.optDouble("bonus_apr", 0));
                        bidItem.isDay = pobj.optString("isday");
                        bidItem.timeLimit = pobj.optString("time_limit");
                        bidItem.timeLimitDay = pobj.optString("time_limit_day");
                        bidItem.account = pobj.optDouble("account");
                        bidItem.verifyTime = pobj.optLong("verify_time");
                        // valid_time is read as a number of days; bindView adds it, converted to
                        // seconds, to verify_time to find when buying closes.
                        bidItem.validTime = pobj.optLong("valid_time");
                        bidItem.soldAccount = pobj.optDouble("account_yes");
                        bidItem.bonusApr = pobj.optString("bonus_apr");
                        bidItem.pwd = pobj.optString("pwd");
                        bidItem.noteLeft = pobj.optString("note_left");
                        bidItem.noteRight = pobj.optString("note_right");
                        // Same guard as for transfer rows, based on account: account 8000 with
                        // account_yes 8000 gives 100, which bindView shows with the
                        // waiting-for-review label.
                        if (pobj.optDouble("account") == 0)
                            bidItem.progress = 0;
                        else
                            bidItem.progress = bidItem.soldAccount / bidItem.account * 100;
                    }
                    bidList.add(bidItem);
                }

                // The first successful interactive load swaps the loading view back for the list.
                // It then clears interactive, so later pull refreshes and load-mores no longer
                // hide the list.
                if (interactive) {
                    bidListView.setVisibility(View.VISIBLE);
                    errorView.setMode(ErrorView.Mode.MODE_NORMAL);
                    interactive = false;
                }

                // Redraws the list from the updated bidList; it does not build a second adapter.
                setupAdapter();
            }
        } catch (Exception e) {
            // The same outcome as a failed request: the list is hidden and the error view is
            // shown.
            bidListView.setVisibility(View.GONE);
            errorView.setMode(ErrorView.Mode.MODE_ERROR);
        }

    }

    /**
     * Holds the child views of one row, looked up once when the holder is built, so bindView only
     * sets text, colour and visibility.
     */
    private class BidViewHolder {
        public TextView nameText;

        public TextView canTurnText;

        public TextView directionalText;

        public TextView statusText;

        public TextView progressText;

        public TextView annualizedReturnText;

        public TextView annualizedReturnAddText;

        public TextView deadlineText;

        public TextView isDayText;

        public TextView moneyText;

        public MySeekBar progressSeekBar;

        public BidViewHolder(View v) {
            nameText = (TextView) v.findViewById(R.id.tv_bid_name);
            canTurnText = (TextView) v.findViewById(R.id.tv_bid_can_turn);
            directionalText = (TextView) v.findViewById(R.id.tv_bid_directional);
            statusText = (TextView) v.findViewById(R.id.tv_bid_status);
            progressText = (TextView) v.findViewById(R.id.tv_progress);
            annualizedReturnText = (TextView) v.findViewById(R.id.tv_annualized_return);
            annualizedReturnAddText = (TextView) v.findViewById(R.id.tv_annualized_return_add);
            deadlineText = (TextView) v.findViewById(R.id.tv_bid_deadline);
            isDayText = (TextView) v.findViewById(R.id.tv_isday);
            moneyText = (TextView) v.findViewById(R.id.tv_bid_money);
            directionalText = (TextView) v.findViewById(R.id.tv_bid_directional);
            progressSeekBar = (MySeekBar) v.findViewById(R.id.seekbar_progress);
        }
    }

    @Override
    public void onDismiss() {
        // Runs on every popup dismissal, whether by outside touch, back key or the confirm tag,
        // and brings the window back to full opacity after the dim set when it opened.
        setWindowAlpha(1f);
    }

    /**
     * 设置窗口透明度
     *
     * @param f
     */
    public void setWindowAlpha(float f) {
        // The alpha applies to the whole activity window. showFilterPopup passes 0.5 while the
        // popup is open, and onDismiss passes 1 to undo it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.alpha = f;
        getWindow().setAttributes(attributes);
    }

    @Override
    public void onClick(View v) {
        // Each filter group acts like a radio group: the tapped tag gets the chosen background and
        // white text, the other tags in its group get the white background and content colour, and
        // the group's value field changes. Nothing is reloaded until the confirm tag is tapped.
        switch (v.getId()) {
        // 理财状态--全部
            case R.id.tv_status_all:
                statusAllTag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                statusPurchasingTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                statusPayingBackTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                statusHasDoneTag.setBackgroundResource(R.drawable.tag_shape_30_white);

                statusAllTag.setTextColor(getResources().getColor(R.color.white));
                statusPurchasingTag.setTextColor(getResources().getColor(R.color.text_content_color));
                statusPayingBackTag.setTextColor(getResources().getColor(R.color.text_content_color));
                statusHasDoneTag.setTextColor(getResources().getColor(R.color.text_content_color));

                statusChoice = StatusFilter.all;
                // Status values sent: all "14", purchasing "1", paying back "10", done "12".
                statusFilterValue = "14";
                break;
            // 理财状态--投标中
            case R.id.tv_purchasing:

                statusAllTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                statusPurchasingTag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                statusPayingBackTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                statusHasDoneTag.setBackgroundResource(R.drawable.tag_shape_30_white);

                statusAllTag.setTextColor(getResources().getColor(R.color.text_content_color));
                statusPurchasingTag.setTextColor(getResources().getColor(R.color.white));
                statusPayingBackTag.setTextColor(getResources().getColor(R.color.text_content_color));
                statusHasDoneTag.setTextColor(getResources().getColor(R.color.text_content_color));

                statusChoice = StatusFilter.purchasing;
                statusFilterValue = "1";
                break;
            // 理财状态--还款中
            case R.id.tv_paying_back:
                statusAllTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                statusPurchasingTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                statusPayingBackTag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                statusHasDoneTag.setBackgroundResource(R.drawable.tag_shape_30_white);

                statusAllTag.setTextColor(getResources().getColor(R.color.text_content_color));
                statusPurchasingTag.setTextColor(getResources().getColor(R.color.text_content_color));
                statusPayingBackTag.setTextColor(getResources().getColor(R.color.white));
                statusHasDoneTag.setTextColor(getResources().getColor(R.color.text_content_color));

                statusChoice = StatusFilter.paying_back;
                statusFilterValue = "10";
                break;
            // 理财状态--已完成
            case R.id.tv_has_done:
                statusAllTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                statusPurchasingTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                statusPayingBackTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                statusHasDoneTag.setBackgroundResource(R.drawable.tag_shape_30_choose);

                statusAllTag.setTextColor(getResources().getColor(R.color.text_content_color));
                statusPurchasingTag.setTextColor(getResources().getColor(R.color.text_content_color));
                statusPayingBackTag.setTextColor(getResources().getColor(R.color.text_content_color));
                statusHasDoneTag.setTextColor(getResources().getColor(R.color.white));

                statusChoice = StatusFilter.has_done;
                statusFilterValue = "12";
                break;
            // 期限--全部
            case R.id.tv_deadline_all:
                deadlineAllTag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                deadlineMouth0To3Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth3To6Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth6To9Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth9To12Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth12Tag.setBackgroundResource(R.drawable.tag_shape_30_white);

                deadlineAllTag.setTextColor(getResources().getColor(R.color.white));
                deadlineMouth0To3Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth3To6Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth6To9Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth9To12Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth12Tag.setTextColor(getResources().getColor(R.color.text_content_color));

                deadlineChoice = DeadlineFilter.all;
                // Term values sent as sLimit: "all", "1-3", "3-6", "6-9", "9-12" and "12", in the
                // order of the tags.
                deadlineFilterValue = "all";

                break;
            // 期限--0-3个月
            case R.id.tv_mouth_0_3:
                deadlineAllTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth0To3Tag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                deadlineMouth3To6Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth6To9Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth9To12Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth12Tag.setBackgroundResource(R.drawable.tag_shape_30_white);

                deadlineAllTag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth0To3Tag.setTextColor(getResources().getColor(R.color.white));
                deadlineMouth3To6Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth6To9Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth9To12Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth12Tag.setTextColor(getResources().getColor(R.color.text_content_color));

                deadlineChoice = DeadlineFilter.mouth_0_3;
                deadlineFilterValue = "1-3";
                break;
            // 期限--3-6个月
            case R.id.tv_mouth_3_6:
                deadlineAllTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth0To3Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth3To6Tag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                deadlineMouth6To9Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth9To12Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth12Tag.setBackgroundResource(R.drawable.tag_shape_30_white);

                deadlineAllTag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth0To3Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth3To6Tag.setTextColor(getResources().getColor(R.color.white));
                deadlineMouth6To9Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth9To12Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth12Tag.setTextColor(getResources().getColor(R.color.text_content_color));

                deadlineChoice = DeadlineFilter.mouth_3_6;
                deadlineFilterValue = "3-6";
                break;
            // 期限--6-9个月
            case R.id.tv_mouth_6_9:
                deadlineAllTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth0To3Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth3To6Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth6To9Tag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                deadlineMouth9To12Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth12Tag.setBackgroundResource(R.drawable.tag_shape_30_white);

                deadlineAllTag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth0To3Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth3To6Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth6To9Tag.setTextColor(getResources().getColor(R.color.white));
                deadlineMouth9To12Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth12Tag.setTextColor(getResources().getColor(R.color.text_content_color));

                deadlineChoice = DeadlineFilter.mouth_6_9;
                deadlineFilterValue = "6-9";
                break;
            // 期限--9-12个月
            case R.id.tv_mouth_9_12:
                deadlineAllTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth0To3Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth3To6Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth6To9Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth9To12Tag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                deadlineMouth12Tag.setBackgroundResource(R.drawable.tag_shape_30_white);

                deadlineAllTag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth0To3Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth3To6Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth6To9Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth9To12Tag.setTextColor(getResources().getColor(R.color.white));
                deadlineMouth12Tag.setTextColor(getResources().getColor(R.color.text_content_color));

                deadlineChoice = DeadlineFilter.mouth_9_12;
                deadlineFilterValue = "9-12";
                break;
            // 期限--12个月以上
            case R.id.tv_mouth_12:
                deadlineAllTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth0To3Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth3To6Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth6To9Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth9To12Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth12Tag.setBackgroundResource(R.drawable.tag_shape_30_choose);

                deadlineAllTag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth0To3Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth3To6Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth6To9Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth9To12Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth12Tag.setTextColor(getResources().getColor(R.color.white));

                deadlineChoice = DeadlineFilter.mouth_12;
                deadlineFilterValue = "12";
                break;
            // 类型==全部
            case R.id.tv_type_all:
                typeAllTag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                typeChetoubaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeJiutoubaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeXinyongbaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeJierijiaxibiaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);

                typeAllTag.setTextColor(getResources().getColor(R.color.white));
                typeChetoubaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeJiutoubaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeXinyongbaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeJierijiaxibiaoTag.setTextColor(getResources().getColor(R.color.text_content_color));

                typeChoice = TypeFilter.all;
                // An empty type means no type filter. For a list opened with type_from 120 this
                // also replaces its starting type 120.
                typeFilterValue = "";
                break;
            case R.id.tv_chetoubao:
                typeAllTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeChetoubaoTag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                typeJiutoubaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeXinyongbaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeJierijiaxibiaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);

                typeAllTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeChetoubaoTag.setTextColor(getResources().getColor(R.color.white));
                typeJiutoubaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeXinyongbaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeJierijiaxibiaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeChoice = TypeFilter.chetoubao;
                // Type values sent for the other tags: "106", "105", "108" and "107", in the order
                // of the cases.
                typeFilterValue = "106";
                break;
            case R.id.tv_jiutoubao:
                typeAllTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeChetoubaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeJiutoubaoTag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                typeXinyongbaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeJierijiaxibiaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);

                typeAllTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeChetoubaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeJiutoubaoTag.setTextColor(getResources().getColor(R.color.white));
                typeXinyongbaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeJierijiaxibiaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeChoice = TypeFilter.jiutoubao;
                typeFilterValue = "105";
                break;
            case R.id.tv_xinyongbao:
                typeAllTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeChetoubaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeJiutoubaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeXinyongbaoTag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                typeJierijiaxibiaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);

                typeAllTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeChetoubaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeJiutoubaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeXinyongbaoTag.setTextColor(getResources().getColor(R.color.white));
                typeJierijiaxibiaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeChoice = TypeFilter.xinyongbao;
                typeFilterValue = "108";
                break;
            case R.id.tv_jierijiaxibiao:
                typeAllTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeChetoubaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeJiutoubaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeXinyongbaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeJierijiaxibiaoTag.setBackgroundResource(R.drawable.tag_shape_30_choose);

                typeAllTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeChetoubaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeJiutoubaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeXinyongbaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeJierijiaxibiaoTag.setTextColor(getResources().getColor(R.color.white));
                typeChoice = TypeFilter.jierijiaxibiao;
                typeFilterValue = "107";
                break;
            // 清除筛选条件
            case R.id.tv_clean_filter:
                // 理财状态--全部
                statusAllTag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                statusPurchasingTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                statusPayingBackTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                statusHasDoneTag.setBackgroundResource(R.drawable.tag_shape_30_white);

                statusAllTag.setTextColor(getResources().getColor(R.color.white));
                statusPurchasingTag.setTextColor(getResources().getColor(R.color.text_content_color));
                statusPayingBackTag.setTextColor(getResources().getColor(R.color.text_content_color));
                statusHasDoneTag.setTextColor(getResources().getColor(R.color.text_content_color));

                // Clearing resets all three groups to their all state and values, but neither
                // reloads nor closes the popup; the confirm tag does both.
                statusChoice = StatusFilter.all;
                statusFilterValue = "14";
                // 期限
                deadlineAllTag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                deadlineMouth0To3Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth3To6Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth6To9Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth9To12Tag.setBackgroundResource(R.drawable.tag_shape_30_white);
                deadlineMouth12Tag.setBackgroundResource(R.drawable.tag_shape_30_white);

                deadlineAllTag.setTextColor(getResources().getColor(R.color.white));
                deadlineMouth0To3Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth3To6Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth6To9Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth9To12Tag.setTextColor(getResources().getColor(R.color.text_content_color));
                deadlineMouth12Tag.setTextColor(getResources().getColor(R.color.text_content_color));

                deadlineChoice = DeadlineFilter.all;
                deadlineFilterValue = "all";
                // 类型==全部
                typeAllTag.setBackgroundResource(R.drawable.tag_shape_30_choose);
                typeChetoubaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeJiutoubaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeXinyongbaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);
                typeJierijiaxibiaoTag.setBackgroundResource(R.drawable.tag_shape_30_white);

                typeAllTag.setTextColor(getResources().getColor(R.color.white));
                typeChetoubaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeJiutoubaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeXinyongbaoTag.setTextColor(getResources().getColor(R.color.text_content_color));
                typeJierijiaxibiaoTag.setTextColor(getResources().getColor(R.color.text_content_color));

                typeChoice = TypeFilter.all;
                typeFilterValue = "";
                break;
            // 确认筛选条件
            case R.id.tv_confirm:
                // Confirm reloads as a fresh open: page 1, replace mode and the loading view.
                // Dismissing first also triggers onDismiss, which restores the window alpha.
                loadingMore = false;
                interactive = true;
                pageIndex = 1;
                filterPopup.dismiss();
                loadBids();
                break;
        }

    }

    /**
     * Does nothing while the popup is already showing. Otherwise it reshows the existing popup or,
     * on the first call, builds it, binds its tags and shows it. Either path dims the window to
     * half opacity.
     */
    private void showFilterPopup(View anchor) {
        if (filterPopup == null || !filterPopup.isShowing()) {
            if (filterPopup != null) {
                filterPopup.showAsDropDown(anchor);
                setWindowAlpha(0.5f);
            } else {
                View contentView = LayoutInflater.from(this).inflate(R.layout.layout_bids_filter,
                        null);
                LinearLayout llBidStatus = (LinearLayout)contentView.findViewById(R.id.ll_bid_status);
                // For type_from 120 the status group is hidden, but statusFilterValue is still
                // sent with its default "14".
                if (fromType == 120) {
                    llBidStatus.setVisibility(View.GONE);
                }
                filterPopup = new PopupWindow(contentView,
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A background drawable is set together with outside-touchable so that touches
                // outside the popup dismiss it; focusable lets the back key close it.
                filterPopup.setBackgroundDrawable(new BitmapDrawable());
                filterPopup.setFocusable(true);
                filterPopup.setOutsideTouchable(true);
                filterPopup.setAnimationStyle(R.style.FilterPopupWindow);
                filterPopup.showAsDropDown(anchor);
                // The dismiss listener is registered once here, on the reused popup, so every
                // later dismissal also reaches onDismiss.
                filterPopup.setOnDismissListener(this);
                // 绑定筛选控件
                bindFilterViews(contentView);

                setWindowAlpha(0.5f);
            }
        }
    }

    /**
     * Looks up every tag in the popup content and routes all their clicks to onClick. It runs
     * once, when the popup is first built, since the same content view is reused afterwards.
     */
    private void bindFilterViews(View v) {
        statusAllTag = (TextView) v.findViewById(R.id.tv_status_all);
        statusPurchasingTag = (TextView) v.findViewById(R.id.tv_purchasing);
        statusPayingBackTag = (TextView) v.findViewById(R.id.tv_paying_back);
        statusHasDoneTag = (TextView) v.findViewById(R.id.tv_has_done);

        deadlineAllTag = (TextView) v.findViewById(R.id.tv_deadline_all);
        deadlineMouth0To3Tag = (TextView) v.findViewById(R.id.tv_mouth_0_3);
        deadlineMouth3To6Tag = (TextView) v.findViewById(R.id.tv_mouth_3_6);
        deadlineMouth6To9Tag = (TextView) v.findViewById(R.id.tv_mouth_6_9);
        deadlineMouth9To12Tag = (TextView) v.findViewById(R.id.tv_mouth_9_12);
        deadlineMouth12Tag = (TextView) v.findViewById(R.id.tv_mouth_12);

        typeAllTag = (TextView) v.findViewById(R.id.tv_type_all);
        typeChetoubaoTag = (TextView) v.findViewById(R.id.tv_chetoubao);
        typeJiutoubaoTag = (TextView) v.findViewById(R.id.tv_jiutoubao);
        typeXinyongbaoTag = (TextView) v.findViewById(R.id.tv_xinyongbao);
        typeJierijiaxibiaoTag = (TextView) v.findViewById(R.id.tv_jierijiaxibiao);

        cleanFilterView = (TextView) v.findViewById(R.id.tv_clean_filter);
        confirmFilterView = (TextView) v.findViewById(R.id.tv_confirm);

        // Every tag shares this activity as its listener; onClick tells them apart by view id.
        statusAllTag.setOnClickListener(this);
        statusPurchasingTag.setOnClickListener(this);
        statusPayingBackTag.setOnClickListener(this);
        statusHasDoneTag.setOnClickListener(this);

        deadlineAllTag.setOnClickListener(this);
        deadlineMouth0To3Tag.setOnClickListener(this);
        deadlineMouth3To6Tag.setOnClickListener(this);
        deadlineMouth6To9Tag.setOnClickListener(this);
        deadlineMouth9To12Tag.setOnClickListener(this);
        deadlineMouth12Tag.setOnClickListener(this);

        typeAllTag.setOnClickListener(this);
        typeChetoubaoTag.setOnClickListener(this);
        typeJiutoubaoTag.setOnClickListener(this);
        typeXinyongbaoTag.setOnClickListener(this);
        typeJierijiaxibiaoTag.setOnClickListener(this);

        cleanFilterView.setOnClickListener(this);
        confirmFilterView.setOnClickListener(this);

    }
}
