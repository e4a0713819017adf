/*
 * Shows one lending item (a loan bid, or a debt transfer when the "type_from" extra is 4), fetched
 * by id from a server, with three tabbed fragments for details, investment records and the payback
 * plan. onCreate finds the views, wires the click listeners and adds all three fragments. onResume
 * posts a Volley request each time the screen returns. A successful reply fills a BidItem through
 * bindBorrowInfo or bindDebtInfo, then refreshViews fills the header card and picks the join
 * button's label and enabled state. When an opening time lies in the future, a Timer ticks once a
 * second through a Handler that counts static hour, minute and second fields down to zero.
 */
package com.zaltemex.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.fragment.BorrowDetailFragment;
import com.zaltemex.fragment.BorrowRecordFragment;
import com.zaltemex.fragment.PaybackPlanFragment;
import com.zaltemex.model.BidItem;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.DateUtils;
import com.zaltemex.util.NetworkUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.ErrorView;
import com.zaltemex.widget.MySeekBar;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the tab rows, the join button, the protocol row and the apply-exit button
 * through one onClick switch keyed on view id.
 */
public class BidInfoActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Read from the "bid_id" extra. When it is null, onResume shows an error state and never sends
     * a request.
     */
    private String bidId;
    /**
     * Read from the "type_from" extra, with -1 when it is absent. The value 4 selects the
     * debt-transfer endpoint, parameter name, binding and labels everywhere below; any other value
     * is treated as a loan bid.
     */
    private int fromType;
    private FragmentManager fragmentManager;
    private TextView borrowInfoText;
    private TextView borrowRecordText;
    private TextView paybackPlanText;
    private View borrowInfoLine;
    private View borrowRecordLine;
    private View paybackPlanLine;
    private Button joinButton;
    /**
     * The three tab ids are compile-time constants, so switchTab can use them as case labels.
     */
    private final int tabBorrowInfo = 1;
    private final int tabBorrowRecord = 2;
    private final int tabPaybackPlan = 3;

    LinearLayout bidInfoLayout;
    LinearLayout borrowInfoLayout;
    LinearLayout borrowRecordLayout;
    LinearLayout paybackPlanLayout;
    MySeekBar progressBar;
    TextView annualizedReturnText;
    TextView annualizedReturnAddText;
    TextView moneyEnjoyedText;
    TextView moneyRemainedText;
    TextView moneyAmountText;
    TextView returnText;
    TextView isDayText;
    TextView firstTrailTimeText;
    TextView deadlineText;
    TextView deadlineTimeText;
    TextView borrowStyleText;
    LinearLayout debtExitLayout;
    LinearLayout protocolLayout;
    TextView joinTimeText;
    TextView closeTimeText;
    TextView autoApplyExitButton;
    View debtExitLine;
    /**
     * Overwritten by the "showFlag" field of each successful reply. When it is false, the detail
     * and plan fragments get null data and the record fragment is told it has no permission.
     */
    private boolean showFlag = true;

    // 投标信息
    BidItem borrowBean;

    /**
     * All three fragments share one container. switchTab shows exactly one of them and hides the
     * other two.
     */
    BorrowDetailFragment detailFragment;
    BorrowRecordFragment recordFragment;
    PaybackPlanFragment paybackPlanFragment;
    /**
     * Rebuilt for every request and returned by the request's getParams override, so it holds only
     * the id and token of the latest call.
     */
    Map<String, String> params;
    /**
     * These are static, so every instance of this activity shares the countdown state. They hold
     * -1 until refreshViews splits a positive number of seconds into them.
     */
    static int remainingHours = -1;
    static int remainingMinutes = -1;
    static int remainingSeconds = -1;
    /**
     * Only one timer runs at a time. startCountdown cancels any earlier one, and the Handler and
     * onDestroy cancel and clear it.
     */
    Timer countdownTimer;
    TimerTask countdownTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before initViews, because every findViewById there depends on
        // this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_info);
        fragmentManager = getSupportFragmentManager();
        initViews();
        initListeners();
        // Fragments are created after initViews because initFragments reads fromType and bidId and
        // calls switchTab, which recolours the tab views found there.
        initFragments();
    }

    @Override
    protected void initViews() {
        fromType = getIntent().getIntExtra("type_from", -1);
        bidId = getIntent().getStringExtra("bid_id");
        borrowStyleText = (TextView) findViewById(R.id.tv_borrow_style);
        borrowInfoText = (TextView) findViewById(R.id.tv_borrow_info);
        headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
        // The header uses the common colour with its divider hidden, a white title and a white
        // back icon. setBounds gives the icon its natural size so it can be drawn as a button
        // drawable.
        headerView.setBackgroundWithDivider(R.color.common_color, View.GONE);
        headerView.setTitleColor(getResources().getColor(R.color.white));
        Drawable backFirst = getResources().getDrawable(R.drawable.activity_back_white);
        backFirst.setBounds(0, 0, backFirst.getMinimumWidth(), backFirst.getMinimumHeight());
        headerView.setButtonBackground(ActivityHeaderView.HeaderButton.LEFT_FIRST, backFirst);
        paybackPlanLayout = (LinearLayout) findViewById(R.id.ll_payback_plan);
        borrowRecordLayout = (LinearLayout) findViewById(R.id.ll_borrow_record);
        borrowInfoLayout = (LinearLayout) findViewById(R.id.ll_borrow_info);
        bidInfoLayout = (LinearLayout) findViewById(R.id.ll_bid_info);
        errorView = (ErrorView) findViewById(R.id.error_view);
        annualizedReturnText = (TextView) findViewById(R.id.tv_annualized_return);
        annualizedReturnAddText = (TextView) findViewById(R.id.tv_annualized_return_add);
        moneyEnjoyedText = (TextView) findViewById(R.id.tv_money_enjoyed);
        moneyRemainedText = (TextView) findViewById(R.id.tv_money_remained);
        deadlineText = (TextView) findViewById(R.id.tv_deadline);
        moneyAmountText = (TextView) findViewById(R.id.tv_money_amount);
        returnText = (TextView) findViewById(R.id.tv_return);
        firstTrailTimeText = (TextView) findViewById(R.id.tv_first_trail_time);
        deadlineTimeText = (TextView) findViewById(R.id.tv_deadline_time);
        progressBar = (MySeekBar) findViewById(R.id.seekbar_progress_1);
        borrowInfoText = (TextView) findViewById(R.id.tv_borrow_info);
        borrowRecordText = (TextView) findViewById(R.id.tv_borrow_record);
        isDayText = (TextView) findViewById(R.id.tv_isday);
        paybackPlanText = (TextView) findViewById(R.id.tv_payback_plan);
        // The payback-plan tab and its underline are forced visible here, whatever the layout's
        // defaults are.
        paybackPlanText.setVisibility(View.VISIBLE);
        borrowInfoLine = findViewById(R.id.line_borrow_info);
        borrowRecordLine = findViewById(R.id.line_borrow_record);
        paybackPlanLine = findViewById(R.id.line_payback_plan);
        paybackPlanLine.setVisibility(View.VISIBLE);
        joinButton = (Button) findViewById(R.id.btn_join_now);
        debtExitLine = findViewById(R.id.line_debt_exit);
        debtExitLayout = (LinearLayout) findViewById(R.id.ll_debt_exit);
        protocolLayout = (LinearLayout) findViewById(R.id.ll_check_protocol);
        joinTimeText = (TextView) findViewById(R.id.tv_join_time);
        closeTimeText = (TextView) findViewById(R.id.tv_close_time);
        autoApplyExitButton = (TextView) findViewById(R.id.btn_auto_apply_exit);
        // The debt-exit row and its divider start hidden. Only the repaying branch of refreshViews
        // touches them again, and it hides them as well.
        debtExitLine.setVisibility(View.GONE);
        debtExitLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests run on every resume, not just on create, so returning from the join or login
        // screen reloads the sold amount and status.
        if (bidId != null) {
            requestDetail(); // 请求数据
        } else {
            // With no id, a network type of 0 shows the no-network state. Any other network type
            // shows the no-data state. Either way the content layout stays hidden.
            if (NetworkUtils.getNetworkType(this) == 0) {
                bidInfoLayout.setVisibility(View.GONE);
                errorView.setMode(ErrorView.Mode.MODE_NO_NETWORK);
            } else {
                bidInfoLayout.setVisibility(View.GONE);
                errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
            }
        }
    }

    @Override
    protected void initListeners() {
        borrowInfoLayout.setOnClickListener(this);
        paybackPlanLayout.setOnClickListener(this);
        borrowRecordLayout.setOnClickListener(this);
        joinButton.setOnClickListener(this);
        protocolLayout.setOnClickListener(this);
        autoApplyExitButton.setOnClickListener(this);
    }

    /**
     * detailFragment replaces whatever is in the container, and the other two are added on top in
     * the same transaction. With a null bidId, the record fragment gets an empty id.
     */
    private void initFragments() {
        detailFragment = BorrowDetailFragment.newInstance(fromType);
        if (bidId != null) {
            recordFragment = BorrowRecordFragment.newInstance(bidId, false);
        } else {
            recordFragment = BorrowRecordFragment.newInstance("", false);
        }
        paybackPlanFragment = PaybackPlanFragment.newInstance(fromType);
        fragmentManager.beginTransaction().replace(R.id.ll_container_fragment, detailFragment)
        .add(R.id.ll_container_fragment, recordFragment)
        .add(R.id.ll_container_fragment, paybackPlanFragment).commit();
        // This commit runs after the add transaction above, so all three fragments exist before
        // show and hide are applied. The details tab is the one shown first.
        switchTab(tabBorrowInfo);
    }

    /**
     * Schedules a tick with no delay and then every 1000 ms. The TimerTask runs on the Timer's own
     * thread, so it only posts a message. All view changes happen in the Handler on the main
     * thread.
     */
    private void startCountdown() {
        if (countdownTimer != null)
            countdownTimer.cancel();
        countdownTask = new TimerTask() {

            @Override
            public void run() {
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
            }
        };
        countdownTimer = new Timer();
        countdownTimer.schedule(countdownTask, 0, 1000);
    }

    /**
     * Writes the remaining time into the join button as hours, minutes and seconds, each padded to
     * two digits. It also greys out and disables the button on every tick, so it cannot be pressed
     * until the count reaches zero.
     */
    private void updateCountdown() {
        StringBuffer sb = new StringBuffer();
        sb.append("距开始投标还有").append(formatTime(remainingHours)).append("小时").append(formatTime(remainingMinutes))
        .append("分").append(formatTime(remainingSeconds)).append("秒");
        joinButton.setText(sb.toString().trim());
        joinButton.setBackgroundColor(getResources().getColor(R.color.text_content_color));
        joinButton.setEnabled(false);
    }

    /**
     * Created with the no-argument constructor while the activity is being built, so it is bound
     * to the main thread's Looper. Each message moves the static time fields down one second. It
     * ignores msg.what.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The nested checks borrow from the larger unit when a smaller one is zero. With hours
            // 0, minutes 0 and seconds 0, the countdown ends. The button then turns back to the
            // common colour and is enabled, and the timer is cancelled.
            if (remainingHours == 0) { // 小时为0
                if (remainingMinutes == 0) { // 分钟为0
                    if (remainingSeconds == 0) { // 秒为0

                        joinButton.setBackgroundColor(getResources().getColor(R.color.common_color));
                        joinButton.setEnabled(true);
                        joinButton.setText("立即加入");
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            countdownTimer = null;
                        }
                        if (countdownTask != null) {
                            countdownTask = null;
                        }
                    } else { // 秒不为零更新界面
                        --remainingSeconds;
                        updateCountdown();
                    }
                } else { // 分钟不为0

                    // With hours 0, 2 minutes and 0 seconds, the next tick gives 1 minute and 59
                    // seconds.
                    if (remainingSeconds == 0) { // 秒为0
                        remainingSeconds = 59; // 秒置为59
                        --remainingMinutes;
                        updateCountdown();
                    } else { // 秒不为0
                        remainingSeconds--; // 秒减一直接更新界面
                        updateCountdown();
                    }
                }
            } else {
                // 小时不为0的处理
                if (remainingSeconds == 0) {
                    remainingSeconds = 59;
                    if (remainingMinutes == 0) {
                        remainingMinutes = 59;
                        remainingHours--;
                        updateCountdown();
                    } else {
                        remainingMinutes--;
                        updateCountdown();
                    }
                } else {
                    remainingSeconds--;
                    updateCountdown();
                }
            }
        }
    };

    /**
     * Pads values below 10 with a leading zero, so 7 becomes "07" and 12 stays "12".
     */
    private String formatTime(int value) {
        return value >= 10 ? (value + "") : ("0" + value);
    }

    /**
     * Each case shows one fragment, hides the other two, and colours the chosen tab's text and
     * underline with the common colour. The other tabs get title-coloured text and white
     * underlines. An unknown id changes nothing.
     */
    private void switchTab(int tabId) {
        switch (tabId) {
        case tabBorrowInfo:
            fragmentManager.beginTransaction().show(detailFragment).hide(recordFragment).hide(paybackPlanFragment)
            .commit();
            borrowInfoText.setTextColor(getResources().getColor(R.color.common_color));
            borrowInfoLine.setBackgroundColor(getResources().getColor(R.color.common_color));

            borrowRecordText.setTextColor(getResources().getColor(R.color.text_title));
            borrowRecordLine.setBackgroundColor(getResources().getColor(R.color.white));

            paybackPlanText.setTextColor(getResources().getColor(R.color.text_title));
            paybackPlanLine.setBackgroundColor(getResources().getColor(R.color.white));
            break;
        case tabBorrowRecord:
            fragmentManager.beginTransaction().show(recordFragment).hide(detailFragment).hide(paybackPlanFragment)
            .commit();
            borrowRecordText.setTextColor(getResources().getColor(R.color.common_color));
            borrowRecordLine.setBackgroundColor(getResources().getColor(R.color.common_color));

            borrowInfoText.setTextColor(getResources().getColor(R.color.text_title));
            borrowInfoLine.setBackgroundColor(getResources().getColor(R.color.white));

            paybackPlanText.setTextColor(getResources().getColor(R.color.text_title));
            paybackPlanLine.setBackgroundColor(getResources().getColor(R.color.white));
            break;
        case tabPaybackPlan:
            fragmentManager.beginTransaction().show(paybackPlanFragment).hide(recordFragment).hide(detailFragment)
            .commit();
            borrowRecordText.setTextColor(getResources().getColor(R.color.text_title));
            borrowRecordLine.setBackgroundColor(getResources().getColor(R.color.white));

            borrowInfoText.setTextColor(getResources().getColor(R.color.text_title));
            borrowInfoLine.setBackgroundColor(getResources().getColor(R.color.white));

            paybackPlanText.setTextColor(getResources().getColor(R.color.common_color));
            paybackPlanLine.setBackgroundColor(getResources().getColor(R.color.common_color));
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops ticks that would otherwise keep posting to the Handler after
        // the activity is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (countdownTask != null) {
            countdownTask = null;
        }
        // These reset the shared static fields that the next instance of this screen will read.
        remainingMinutes = -1;
        remainingSeconds = -1;
        super.onDestroy();
    }

    private void requestDetail() {
        // A network type of 0 skips the request and shows the no-network state.
        if (NetworkUtils.getNetworkType(this) == 0) {
            bidInfoLayout.setVisibility(View.GONE);
            errorView.setMode(ErrorView.Mode.MODE_NO_NETWORK);
        } else {
            // interactive comes from the base class, and refreshViews sets it to false. The
            // loading state that hides the content is therefore shown only until the first
            // successful bind; later resumes refresh behind the visible content.
            if (interactive) {
                bidInfoLayout.setVisibility(View.GONE);
                errorView.setMode(ErrorView.Mode.MODE_LOADING);
            }
            params = new HashMap<String, String>();
            // Debt transfers send the id as "caId" to one endpoint, and loan bids send it as
            // "borrow_id" to another. The session token is added in both cases, but only when it
            // is not empty.
            if (fromType == 4) {
                requestUrl = "https://www.p2p-lending.example/android/borrow/view.html";
                params.put("caId", bidId);
                if (!TextUtils.isEmpty(session.getToken())) {
                    params.put("token", session.getToken());
                }
            } else {
                requestUrl = "https://www.p2p-lending.example/android/borrow/borrowDetial.html";
                params.put("borrow_id", bidId);
                if (!TextUtils.isEmpty(session.getToken())) {
                    params.put("token", session.getToken());
                }
            }
            stringRequest = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // A null body is ignored. resultCode "00" binds the data. "04" only shows a
                    // toast asking the user to log in again, so the current views stay as they
                    // are. Any other code, or a body that is not valid JSON, hides the content and
                    // shows the no-data state.
                    if (response != null) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(response);
                            if (jsonObject.optString("resultCode").equals("00")) { // success
                                bindBidInfo(jsonObject);
                            } else if (jsonObject.optString("resultCode").equals("04")) { // unlogin
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        ToastUtils.showToast("您的登录信息已失效，请您重新登录");
                                    }
                                });
                            } else { // failure
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        bidInfoLayout.setVisibility(View.GONE);
                                        errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    bidInfoLayout.setVisibility(View.GONE);
                                    errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
                                }
                            });
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP failure shows a toast and then the no-data state, the same
                    // as an unknown result code.
                    ToastUtils.showToast(R.string.getdata_fail);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            bidInfoLayout.setVisibility(View.GONE);
                            errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
                        }
                    });
                }
            }) {
                // Volley sends this map as the form body of the POST.
                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };
            // requestQueue, stringRequest and requestUrl are base-class fields. The last request
            // built is the one kept in stringRequest.
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Reads the top-level reply objects: "borrow", "ca" for the debt, "desc" for the detail text
     * and the "hList" array for the plan. It fills borrowBean through the branch that matches
     * fromType, then hands the data to the fragments. Any exception in this sequence makes the
     * content layout visible with the error view in normal mode.
     */
    private void bindBidInfo(JSONObject resultObject) {
        try {
            showFlag = resultObject.optBoolean("showFlag");
            JSONObject borrowObject = resultObject.optJSONObject("borrow");
            JSONObject debt = resultObject.optJSONObject("ca");
            JSONObject desc = resultObject.optJSONObject("desc");
            JSONArray hList = resultObject.optJSONArray("hList");
            if (fromType == 4) { // 债权
                bindDebtInfo(debt, borrowObject);
            } else { // 借款标
                bindBorrowInfo(borrowObject);
            }
            // The record fragment gets the permission flag whether or not it is true.
            recordFragment.setHasPermission(showFlag);
            if (showFlag == true) {
                detailFragment.showDetail(desc);
                // The plan length passed on follows isDay. "0" passes timeLimit, the term in
                // months by the labels refreshViews uses. "1" passes timeLimitDay, the term in
                // days. Any other value leaves the plan unbound.
                if (borrowBean != null && borrowBean.isDay.equals("0")) {
                    paybackPlanFragment.bindPlanData(hList, borrowBean.timeLimit);
                } else if (borrowBean != null && borrowBean.isDay.equals("1")) {
                    paybackPlanFragment.bindPlanData(hList, borrowBean.timeLimitDay);
                }
            } else {
                detailFragment.showDetail(null);
                paybackPlanFragment.bindPlanData(null, borrowBean.timeLimitDay);
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                }
            });
        } catch (Exception e) {
            bidInfoLayout.setVisibility(View.VISIBLE);
            errorView.setMode(ErrorView.Mode.MODE_NORMAL);
        }
    }

    /**
     * The rate comes from the "borrow" object, while the name, id, status, price, sold amount,
     * times and fee come from the debt object. refreshViews is then run through runOnUiThread.
     */
    private void bindDebtInfo(JSONObject debt, JSONObject borrow) {
        borrowBean = new BidItem();
        borrowBean.type = "debt";
        borrowBean.name = debt.optString("name");
        borrowBean.id = debt.optString("id");
        borrowBean.status = debt.optString("status");
        borrowBean.apr = AppUtils.formatRate(borrow.optDouble("apr", 0));
        borrowBean.timeLimit = debt.optString("time_limit");
        borrowBean.creditPrice = debt.optDouble("credit_price");
        borrowBean.soldAccount = debt.optDouble("sold_account");
        borrowBean.verifyTime = debt.optLong("verify_time");
        borrowBean.buyEndTime = debt.optLong("buy_end_time");
        borrowBean.sellFee = debt.optDouble("sell_fee");
        // Progress is a percentage of the credit price. For example, 2500 sold of 10000 gives
        // 25.0. Zero is used when the debt's "account" value is 0.
        if (debt.optDouble("account") == 0) {
            borrowBean.progressRate = 0;
        } else {
            borrowBean.progressRate = (borrowBean.soldAccount / borrowBean.creditPrice) * 100;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshViews();
            }
        });
    }

    /**
     * Builds borrowBean from the loan object. creditPrice holds the total "account", soldAccount
     * holds "account_yes", and outTime defaults to -1 when it is missing, which means no
     * countdown.
     */
    private void bindBorrowInfo(JSONObject borrow) {
        borrowBean = new BidItem();
        borrowBean.name = borrow.optString("name");
        borrowBean.id = borrow.optString("id");
        borrowBean.status = borrow.optString("status");
        // The displayed rate leaves out the bonus, which refreshViews shows separately. For
        // example, apr 10 with bonus_apr 2 is shown as 8 followed by "+2%".
        borrowBean.apr = AppUtils.formatRate(borrow.optDouble("apr", 0) - borrow.optDouble("bonus_apr", 0));
        borrowBean.isDay = borrow.optString("isday");
        borrowBean.timeLimit = borrow.optString("time_limit");
        borrowBean.timeLimitDay = borrow.optString("time_limit_day");
        borrowBean.creditPrice = borrow.optDouble("account");
        borrowBean.soldAccount = borrow.optDouble("account_yes");
        borrowBean.bonusApr = borrow.optString("bonus_apr");
        borrowBean.pwd = borrow.optString("pwd");
        borrowBean.verifyTime = borrow.optLong("verify_time");
        borrowBean.validTime = borrow.optLong("valid_time");
        borrowBean.tradePwd = borrow.optString("pwd");
        borrowBean.outTime = borrow.optLong("out_time", -1);
        // Only borrow_style 3 changes the repayment-style label. Other styles leave whatever text
        // the layout has.
        if (borrow.optInt("borrow_style") == 3) {
            borrowStyleText.setText(getString(R.string.product_tip5));
        } else if (borrow.optInt("borrow_style") == 2) {
        }
        // The zero check on "account" is what guards the division below, since creditPrice holds
        // that same value.
        if (borrow.optDouble("account") == 0) {
            borrowBean.progressRate = 0;
        } else {
            borrowBean.progressRate = (borrowBean.soldAccount / borrowBean.creditPrice) * 100;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshViews();
            }
        });
    }

    /**
     * Fills the summary card from borrowBean. It then decides the join button: it may start the
     * opening countdown, and it sets a fixed label and a disabled grey state for every status
     * except an open, unsold, unexpired item. The error view is reset to normal here.
     */
    private void refreshViews() {
        headerView.setTitle(borrowBean.name);// 设置标题
        // progressRate is cut to an int for the bar, so 25.8 shows as 25.
        progressBar.setProgress((int) (borrowBean.progressRate));//设置进度条
        annualizedReturnText.setText("" + borrowBean.apr);//年化收益率
        if (fromType == 4) {
            annualizedReturnAddText.setText("%");
        } else {
            annualizedReturnAddText.setText("+" + borrowBean.bonusApr + "%");
        }
        moneyAmountText.setText("" + (int) borrowBean.creditPrice);//融资金额
        // Both amounts are cast to int before subtracting. For example, 10000.9 minus 2500.5 shows
        // 7500.
        moneyRemainedText.setText(String.format(getString(R.string.how_much_money_leave),
                (String.valueOf(((int) borrowBean.creditPrice) - ((int) borrowBean.soldAccount)))));//剩余可加入
        if (fromType == 4) {
            // Debt transfers show their purchase end time. Loan bids show verifyTime plus
            // validTime converted from days to seconds, so 3 valid days add 259200.
            deadlineTimeText.setText(DateUtils.formatDateTime(borrowBean.buyEndTime));
        } else {
            deadlineTimeText.setText(DateUtils.formatDateTime(borrowBean.verifyTime
                    + (borrowBean.validTime * 60 * 60 * 24)));//融资截止时间
        }
        firstTrailTimeText.setText(DateUtils.formatDateTime(borrowBean.verifyTime));//初审通过时间
        // A null or "0" isDay shows the month label and timeLimit. "1" shows the day label and
        // timeLimitDay. Any other value leaves both texts untouched.
        if (borrowBean.isDay == null || borrowBean.isDay.equals("0")) {
            isDayText.setText(getString(R.string.deadline_mouth));
            deadlineText.setText(borrowBean.timeLimit);
        } else if (borrowBean.isDay != null && borrowBean.isDay.equals("1")) {
            isDayText.setText(getString(R.string.deadline_day));
            deadlineText.setText(borrowBean.timeLimitDay);
        }
        // Below 1 percent, the formatted rate is given a "0" prefix before the percent sign. At 1
        // percent and above it is used as it is.
        if (borrowBean.progressRate < 1) {
            moneyEnjoyedText.setText(String.format(getString(R.string.how_much_money_join), "0"
                    + AppUtils.formatDecimal(borrowBean.progressRate) + "%"));//已加入
        } else {
            moneyEnjoyedText.setText(String.format(getString(R.string.how_much_money_join),
                    AppUtils.formatDecimal(borrowBean.progressRate) + "%"));//已加入
        }
        interactive = false;
        // outTime is in milliseconds, so it is divided by 1000 before the current seconds are
        // taken away. For example, 3725 seconds left splits into 1 hour, 1 minute and 5 seconds. A
        // time that has already passed starts no countdown.
        if (borrowBean.outTime != -1) { // 有开标时间时启动倒计时
            long current = DateUtils.getCurrentSeconds();
            long seconds = (borrowBean.outTime / 1000) - current;
            if (seconds > 0) {
                remainingHours = (int) seconds / 60 / 60;
                remainingMinutes = (int) (seconds - (remainingHours * 60 * 60)) / 60;
                remainingSeconds = (int) seconds % 60;
                startCountdown();
            }
        }
        // The content is shown before the button logic, so a later exception there would still
        // leave the card visible.
        bidInfoLayout.setVisibility(View.VISIBLE);
        errorView.setMode(ErrorView.Mode.MODE_NORMAL);
        // This greys out and disables the button unless the status is "1" and money remains. The
        // branches below then set the label for each status.
        if (!(borrowBean.status.equals("1") && borrowBean.creditPrice > borrowBean.soldAccount)) {
            joinButton.setBackgroundColor(getResources().getColor(R.color.text_content_color));
            joinButton.setEnabled(false);
        }
        // For status "1", a fully sold item waits for review. An unsold item is marked ended once
        // its deadline has passed: buyEndTime for debts, or verifyTime plus validTime days for
        // loans. Otherwise the button keeps the state the layout or the countdown gave it.
        if (borrowBean.status.equals("1")) {
            if (fromType == 4) { // 债权
                if (borrowBean.creditPrice <= borrowBean.soldAccount) {
                    joinButton.setText("等待复审");
                    joinButton.setBackgroundColor(getResources().getColor(R.color.text_content_color));
                    joinButton.setEnabled(false);
                } else if (borrowBean.buyEndTime < DateUtils.getCurrentSeconds()) {
                    joinButton.setText("已经结束");
                    joinButton.setBackgroundColor(getResources().getColor(R.color.text_content_color));
                    joinButton.setEnabled(false);
                }
            } else { // 借款标
                if (borrowBean.creditPrice <= borrowBean.soldAccount) {
                    joinButton.setText("等待复审");
                    joinButton.setBackgroundColor(getResources().getColor(R.color.text_content_color));
                    joinButton.setEnabled(false);
                } else if ((borrowBean.validTime * 60 * 60 * 24) + borrowBean.verifyTime < DateUtils
                        .getCurrentSeconds()) {
                    joinButton.setText("已经结束");
                    joinButton.setBackgroundColor(getResources().getColor(R.color.text_content_color));
                    joinButton.setEnabled(false);
                }
            }
        } else if (borrowBean.status.equals("6") || borrowBean.status.equals("7")) { // 还款中
            debtExitLine.setVisibility(View.GONE);
            debtExitLayout.setVisibility(View.GONE);
            joinButton.setText("还款中");
            joinButton.setBackgroundColor(getResources().getColor(R.color.text_content_color));
            joinButton.setEnabled(false);
        } else if (borrowBean.status.equals("8")) { // 已还款
            joinButton.setText("已还款");
            joinButton.setBackgroundColor(getResources().getColor(R.color.text_content_color));
            joinButton.setEnabled(false);
        } else if (borrowBean.status.equals("2")) { // 初审失败
            joinButton.setText("初审失败");
            joinButton.setBackgroundColor(getResources().getColor(R.color.text_content_color));
            joinButton.setEnabled(false);
        } else if (borrowBean.status.equals("3")) { // 复审通过
            // Status "3" reads as transferred for debts and as review passed for loans.
            if (fromType == 4) {
                joinButton.setText("转让成功");
            } else {
                joinButton.setText("复审通过");
            }
            joinButton.setBackgroundColor(getResources().getColor(R.color.text_content_color));
            joinButton.setEnabled(false);
        } else if (borrowBean.status.equals("4")) { // 复审失败
            joinButton.setText("复审失败");
            joinButton.setBackgroundColor(getResources().getColor(R.color.text_content_color));
            joinButton.setEnabled(false);
        } else {
            joinButton.setText("等待初审");
            joinButton.setBackgroundColor(getResources().getColor(R.color.text_content_color));
            joinButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.ll_borrow_info:
            switchTab(tabBorrowInfo);
            break;
        case R.id.ll_borrow_record:
            switchTab(tabBorrowRecord);
            break;
        // The join flow continues only when AppUtils.isFastClick() returns true. Without a token
        // it opens login. With an account status that is non-empty and not "0" it opens the join
        // screen. Otherwise it opens account opening.
        case R.id.btn_join_now:
            if (AppUtils.isFastClick()) {
                if (TextUtils.isEmpty(session.getToken())) { // 未登录
                    openActivity(LoginActivity.class);
                } else {
                    if (!TextUtils.isEmpty(session.getOpenAccountStatus())
                            && !session.getOpenAccountStatus().equals("0")) {
                        // The join screen gets the id, the source type as a string, the trade
                        // password field, the amount left (creditPrice minus soldAccount, not cut
                        // to int here), the total and the sell fee.
                        Bundle bundle = new Bundle();
                        bundle.putString("id", borrowBean.id);
                        bundle.putString("type_from", String.valueOf(fromType));
                        bundle.putString("pwd", borrowBean.tradePwd);
                        bundle.putDouble("money_leave", borrowBean.creditPrice - borrowBean.soldAccount);
                        bundle.putDouble("bid_money", borrowBean.creditPrice);
                        bundle.putDouble("sell_fee", borrowBean.sellFee);
                        openActivity(bundle, BidJionActivity.class);
                    } else { // 没开户
                        openActivity(OpenAccountActivity.class);
                    }
                }
            }
            break;
        case R.id.ll_payback_plan:
            switchTab(tabPaybackPlan);
            break;
        case R.id.btn_auto_apply_exit:
            // The exit screen receives only the bid id from borrowBean, which is set only after a
            // successful load.
            Bundle exitBundle = new Bundle();
            exitBundle.putString("id", borrowBean.id);
            openActivity(exitBundle, ApplyExitActivity.class);
            break;
        case R.id.ll_check_protocol:
            // The protocol viewer is opened with a fixed "bid_auto" source, whichever item is
            // being shown.
            Bundle protocolBundle = new Bundle();
            protocolBundle.putString("type_from", "bid_auto");
            openActivity(protocolBundle, PdfViewActivity.class);
            break;
        default:
            break;
        }
    }
}
