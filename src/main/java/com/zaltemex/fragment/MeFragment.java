/*
 * Shows the signed-in user's account summary and routes the account shortcuts. Each resume with a
 * token posts that token to the account endpoint, and showAccountInfo fills the total, usable and
 * received amounts and four count lines from the JSON reply. Every click first requires a token
 * and otherwise opens LoginActivity. Recharge and withdraw also check the stored account-open
 * status. The header's right image starts MoreActivity for a result, and a result code of 1 resets
 * the figures to "0" and hides the count lines until the next successful load makes them visible
 * again.
 */
package com.zaltemex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.activity.CollectMoneyActivity;
import com.zaltemex.activity.LoginActivity;
import com.zaltemex.activity.MoreActivity;
import com.zaltemex.activity.MyInfoSettingActivity;
import com.zaltemex.activity.MyInvestActivity;
import com.zaltemex.activity.MyOrderListActivity;
import com.zaltemex.activity.OpenAccountActivity;
import com.zaltemex.activity.RechargeActivity;
import com.zaltemex.activity.RedPocketActivity;
import com.zaltemex.activity.WithdrawCashActivity;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.util.UserPrefs;
import com.zaltemex.widget.ActivityHeaderView;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的资产
 */
public class MeFragment extends BaseFragment implements View.OnClickListener{

    private TextView withdrawals;
    private TextView recharge;

    private TextView moneyAll;
    private TextView moneyCanUse;
    private TextView moneyGet;

    private TextView investGetback;
    private TextView borrowPay;
    private TextView cardToUse;
    private TextView gatheringCalendar;

    private LinearLayout gatheringCalendarLayout;//回款日历
    private LinearLayout myOrderLayout;//我的投资
    private LinearLayout redPocketLayout;//红包
    private LinearLayout myInvestLayout;//我的债权

    private PopupWindow popupWindow;

    private boolean enabled2 = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // userPrefs has to exist before any click or request, because onClick, the reply handler
        // and getParams all read it.
        userPrefs = new UserPrefs(getContext());
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        initViews(view);
        initListeners();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a token no request is made, so the fields keep whatever the layout or the last
        // reset put there.
        if (app.hasUserToken()){
            requestAccountInfo();
        }
    }

    @Override
    protected void initViews(View view) {

        headerView = (ActivityHeaderView) view.findViewById(R.id.headview_title);
        headerView.setBackgroundWithDivider(R.color.common_color, View.GONE);
        headerView.setRightImage(R.mipmap.translate);
        headerView.showLeftImage(R.mipmap.head,View.VISIBLE);

        withdrawals = (TextView)view.findViewById(R.id.tv_withdrawals);
        recharge = (TextView)view.findViewById(R.id.tv_recharge);

        moneyAll = (TextView)view.findViewById(R.id.tv_money_all);

        investGetback = (TextView)view.findViewById(R.id.tv_invest_getback);
        borrowPay = (TextView)view.findViewById(R.id.tv_borrow_pay);
        cardToUse = (TextView)view.findViewById(R.id.tv_card_to_use);
        gatheringCalendar = (TextView)view.findViewById(R.id.tv_gathering_calendar);

        moneyCanUse = (TextView)view.findViewById(R.id.tv_money_can_use);
        moneyGet = (TextView)view.findViewById(R.id.tv_money_get);

        gatheringCalendarLayout = (LinearLayout)view.findViewById(R.id.ll_gathering_calendar);
        myOrderLayout = (LinearLayout)view.findViewById(R.id.ll_my_order);
        redPocketLayout = (LinearLayout)view.findViewById(R.id.ll_red_pocket);
        myInvestLayout = (LinearLayout)view.findViewById(R.id.ll_my_invest);

    }

    @Override
    protected void initListeners() {
        withdrawals.setOnClickListener(this);
        recharge.setOnClickListener(this);
        gatheringCalendarLayout.setOnClickListener(this);
        myOrderLayout.setOnClickListener(this);
        redPocketLayout.setOnClickListener(this);
        myInvestLayout.setOnClickListener(this);

        headerView.bindHeaderClickListener(new ActivityHeaderView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(ActivityHeaderView.HeaderButton b, String... extra) {
                switch (b) {
                    case LEFT_IMAGE:
                        if (app.hasUserToken())
                            activity.openActivity(MyInfoSettingActivity.class);
                        else
                            activity.openActivity(LoginActivity.class);
                        break;
                    case RIGHT_IMAGE:
                        // Both header images use the same rule: with a token they open their own
                        // screen, and without one they open LoginActivity.
                        if (app.hasUserToken()) {
                            Intent i = new Intent();
                            i.setClass(activity, MoreActivity.class);
                            // This is started for a result so that onActivityResult sees the code
                            // MoreActivity returns. That method tests only the result code, not
                            // this request code 1.
                            startActivityForResult(i, 1);
                        } else {
                            activity.openActivity(LoginActivity.class);
                        }
                        break;
                }
            }
        }, true);

    }

    @Override
    public void onClick(View view) {

        // This guard runs before the switch, so it applies to every view id below.
        if (!app.hasUserToken()){
            activity.openActivity(LoginActivity.class);
            return;
        }

        switch (view.getId()){
            case R.id.tv_recharge://充值
                // An empty or "0" status opens OpenAccountActivity, and any other value opens the
                // recharge screen. For example, a status of "1" leads to RechargeActivity.
                if (TextUtils.isEmpty(userPrefs.getFuiouStatus()) || userPrefs.getFuiouStatus().equals("0")) {//此时应该跳转到富有里面去进行开户
                    activity.openActivity(OpenAccountActivity.class);
                } else {///此时应该跳转到富有充值页面
                    activity.openActivity(RechargeActivity.class);
                }
                break;
            case R.id.tv_withdrawals://提现
                // This is the same status rule as recharge, with WithdrawCashActivity on the
                // non-empty, non-"0" side.
                if (TextUtils.isEmpty(userPrefs.getFuiouStatus()) || userPrefs.getFuiouStatus().equals("0")) {//此时应该跳转到富有里面去进行开户
                    activity.openActivity(OpenAccountActivity.class);
                } else {///此时应该跳转到富有提现页面
                    activity.openActivity(WithdrawCashActivity.class);
                }
                break;
            case R.id.ll_my_invest://我的债权
                activity.openActivity(MyInvestActivity.class);
                break;
            case R.id.ll_my_order://我的投资
                activity.openActivity(MyOrderListActivity.class);
                break;
            case R.id.ll_red_pocket://红包
                activity.openActivity(RedPocketActivity.class);
                break;
            case R.id.ll_gathering_calendar://回款日历
                activity.openActivity(CollectMoneyActivity.class);
                break;

            case R.id.tv_cancel:
                popupWindow.dismiss();
                break;

            case R.id.tv_pick_zone:

                popupWindow.dismiss();
                break;

            case R.id.tv_pick_phone:

                popupWindow.dismiss();
                openCamera();
                break;

        }
    }

    private void openCamera(){
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
    }

    // 获取账户信息
    private void requestAccountInfo() {
        // The request is kept in the inherited stringRequest field and queued on the inherited
        // requestQueue. The listeners below run when the reply or error arrives.
        stringRequest = new StringRequest(Request.Method.POST, "https://www.lending-platform.example/android/account/myAccount.html", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A null body is ignored with no toast.
                    if (response != null) {
                        JSONObject json = new JSONObject(response);
                        // optString returns "" for a missing resultCode, so such a reply falls
                        // through to the failure toast. Only "00" updates the screen, and "04"
                        // clears the stored preferences.
                        if (json.optString("resultCode").equals("00")) {
                            showAccountInfo(json);
                        } else if (json.optString("resultCode").equals("04")) {
                           ToastUtils.showToast(R.string.please_login_again);
                            // The amounts already on screen are not reset here.
                            userPrefs.clear();

                        } else {
                            ToastUtils.showToast(R.string.getdata_fail);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(R.string.getdata_fail);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(R.string.getdata_fail);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The body carries only the token. If reading it throws, the map is sent without
                // it.
                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("token", userPrefs.getToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    private void showAccountInfo(JSONObject json){
        try {

            // optDouble gives NaN when "total" is missing. BigDecimal.valueOf(NaN) then throws, and
            // the catch below shows the failure toast.
            double total = json.optDouble("total");
            // BigDecimal.valueOf keeps the decimal value, so ROUND_DOWN drops only what is past the
            // cent. For example, 0.29 stays 0.29 and 1234.567 becomes 1234.56.
            BigDecimal totalDecimal = BigDecimal.valueOf(total);
            // The rounded value goes back to a double before display, so trailing zeros are lost.
            // For example, 1234.50 shows as "1234.5" and 100 shows as "100.0".
            double roundedTotal = totalDecimal.setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
            moneyAll.setText(roundedTotal + "");
            // These two amounts are shown exactly as the server sends them, with no rounding, and
            // a missing key shows an empty string.
            moneyCanUse.setText(json.optString("use_money")); // 可投资金额
            moneyGet.setText(json.optString("sum_shouyi"));// 已收金额


            // The count lines are made visible again because onActivityResult hides them after a
            // result of 1.
            investGetback.setVisibility(View.VISIBLE);
            borrowPay.setVisibility(View.VISIBLE);
            cardToUse.setVisibility(View.VISIBLE);
            gatheringCalendar.setVisibility(View.VISIBLE);

            // Each line passes the raw string value into its resource format string, and a missing
            // key passes "".
            investGetback.setText(String.format(getString(R.string.invest_getback), json.optString("collectionCount")));//待收回金额
            borrowPay.setText(String.format(getString(R.string.borrow_pay), json.optString("repaymentCount")));//待还金额
            cardToUse.setText(String.format(getString(R.string.card_to_use), json.optString("hongbaoCount")));//可用红包
            gatheringCalendar.setText(String.format(getString(R.string.how_duein_cost_interest), json.optString("collection")));//待收利息
        } catch (Exception e) {
            // This catch also covers the NaN from a missing "total", so one bad field fails the
            // whole update after the earlier setText calls have run.
            ToastUtils.showToast(R.string.getdata_fail);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result code of 1 blanks the summary. The next onResume with a token requests and shows
        // the figures again.
        if (resultCode == 1){
            moneyAll.setText("0");
            moneyCanUse.setText("0"); // 可投资金额
            moneyGet.setText("0");// 已收金额


            investGetback.setVisibility(View.GONE);
            borrowPay.setVisibility(View.GONE);
            cardToUse.setVisibility(View.GONE);
            gatheringCalendar.setVisibility(View.GONE);
        }
    }
}
