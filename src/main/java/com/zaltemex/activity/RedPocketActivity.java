/*
 * Shows the user's red pockets in a pull-to-refresh list, filtered by an unused, used or expired
 * tab, and when opened with type_from "bidjoin" lets the user tick one and hand it back to the
 * caller. onCreate sets up views and listeners, then loads the unused tab through requestData. Tab
 * clicks go through selectTab, which resets paging and sets hongbaoType, and then call requestData
 * again. A "00" response goes to parseList, which fills the shared privileges list, and
 * refreshAdapter binds that list to the row views. page, loadingMore and interactive are shared
 * across these steps: together they decide whether a response replaces or extends the list, and
 * whether the loading screen is shown.
 */
package com.zaltemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.adapter.TemplateAdapter;
import com.zaltemex.model.Order;
import com.zaltemex.util.DateUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.ErrorView;
import com.zaltemex.widget.ErrorView.Mode;
import com.zaltemex.widget.PullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedPocketActivity extends BaseFragmentActivity
        implements View.OnClickListener {

    RadioButton rbMyRedPocket;
    RadioButton rbAccrualVoucher;
    RadioButton rbServePurposeMoney;
    RadioButton rbNotUsed;
    RadioButton rbHaveUsed;
    RadioButton rbExpired;
    LinearLayout llRedPocket;
    PullListView plvRedPocket;

    TemplateAdapter adapter;
    /**
     * Backing list shared with the adapter. parseList clears or appends to this same instance, so
     * the adapter created once in refreshAdapter always sees the current rows.
     */
    List<Order> privileges;
    /**
     * True while the request in flight is a footer (next-page) load. parseList then appends
     * instead of clearing, and a failed request rolls page back by one.
     */
    boolean loadingMore = false;
    /**
     * One-based page number sent to the server. A header pull or a tab switch resets it to 1, and
     * a footer pull increments it.
     */
    private int page = 1;
    /**
     * Caller-supplied mode. "bidjoin" hides ll_red_pocket and shows a selection checkbox on every
     * row.
     */
    private String fromType;
    private String hongbaoType;//0:未使用 1:已使用 3:已过期
    /**
     * Id of the pocket the caller already has selected. The row whose "id" matches it is
     * pre-checked through Order.setPaid.
     */
    private String hongbaoUserId;//使用的红包用户id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_red_pocket);
        initViews();
        initListeners();

        requestData();
    }

    @Override
    protected void initViews() {
        privileges = new ArrayList<Order>();
        // Either extra may be absent (null). Every later test of these values goes through
        // TextUtils.isEmpty before equals, so null is handled.
        fromType = getIntent().getStringExtra("type_from");
        hongbaoUserId = getIntent().getStringExtra("hongbaouser_id");

        headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
        plvRedPocket = (PullListView) findViewById(R.id.plv_redpocket);
        errorView = (ErrorView) findViewById(R.id.error_view);
        rbNotUsed = (RadioButton) findViewById(R.id.rb_not_used);
        rbHaveUsed = (RadioButton) findViewById(R.id.rb_have_used);
        rbExpired = (RadioButton) findViewById(R.id.rb_expired);

        rbAccrualVoucher = (RadioButton) findViewById(R.id.rb_accrual_voucher);
        rbServePurposeMoney = (RadioButton) findViewById(R.id.rb_serve_purpose_money);
        rbMyRedPocket = (RadioButton) findViewById(R.id.rb_my_red_pocket);
        llRedPocket = (LinearLayout) findViewById(R.id.ll_red_pocket);

        // Starts on the unused tab, so the first requestData from onCreate asks for type "0".
        hongbaoType = "0";

        if (!TextUtils.isEmpty(fromType) && fromType.equals("bidjoin")) {
            llRedPocket.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListeners() {
        rbNotUsed.setOnClickListener(this);
        rbHaveUsed.setOnClickListener(this);
        rbExpired.setOnClickListener(this);
        rbServePurposeMoney.setOnClickListener(this);
        rbAccrualVoucher.setOnClickListener(this);
        // A header pull restarts at page 1 and replaces the list; a footer pull asks for the next
        // page and appends. Example: after two footer pulls page is 3, and a header pull sets it
        // back to 1.
        plvRedPocket.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh(boolean isHeader) {
                if (isHeader) {
                    loadingMore = false;
                    page = 1;
                } else {
                    loadingMore = true;
                    page++;
                }

                requestData();
            }
        });

        plvRedPocket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (!TextUtils.isEmpty(fromType) && fromType.equals("bidjoin")) {
                }
            }
        });
    }

    /**
     * Maps tab positions 1, 2 and 3 to types "0", "1" and "3" and highlights the chosen tab in
     * common_color, with the others in the hint colour. Any other position only resets paging.
     * Clearing loadingMore makes parseList drop the old tab's rows instead of appending to them.
     */
    private void selectTab(int position) {
        loadingMore = false;
        page = 1;
        switch (position) {
            case 1://未使用
                hongbaoType = "0";
                rbNotUsed.setTextColor(getResources().getColor(R.color.common_color));
                rbHaveUsed.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                rbExpired.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                break;
            case 2://已使用
                hongbaoType = "1";
                rbNotUsed.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                rbHaveUsed.setTextColor(getResources().getColor(R.color.common_color));
                rbExpired.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                break;
            case 3://已过期
                hongbaoType = "3";
                rbNotUsed.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                rbHaveUsed.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                rbExpired.setTextColor(getResources().getColor(R.color.common_color));
                break;
            default:
                break;
        }
    }

    private void requestData() {
        // While interactive is set, the list is hidden behind the loading screen. parseList clears
        // the flag after a successful fill, so later pulls reload in place and keep the list
        // visible.
        if (interactive) {
            plvRedPocket.setVisibility(View.GONE);
            errorView.setMode(Mode.MODE_LOADING);
        }

        requestUrl = "https://www.p2p-platform.example/android/borrow/getHongbaoList.html";
        stringRequest = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The pull indicators are reset first, whatever the outcome of the
                        // response.
                        stopRefreshing();

                        // A null body changes no view.
                        if (response != null) {
                            try {
                                JSONObject json = new JSONObject(response);
                                String resultCode = json.optString("resultCode");// 判断返回的接口码，“00"为返回正确

                                // Any code other than "00" shows the no-data screen.
                                if (resultCode.equals("00")) {
                                    parseList(json);
                                } else {
                                    errorView.setMode(Mode.MODE_NO_DATA);
                                }
                            } catch (JSONException e) {
                                errorView.setMode(Mode.MODE_ERROR);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stopRefreshing();
                        // A failed footer load undoes its increment, so the next footer pull asks
                        // for the same page again. Example: page 2 goes to 3, the request fails,
                        // and page is back to 2.
                        if (loadingMore) {
                            page--;
                        }
                        errorView.setMode(Mode.MODE_ERROR);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();

                try {
                    map.put("token", session.getToken());
                    map.put("page", page + "");
                    map.put("hongbao_type", hongbaoType);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return map;
            }
        };
        requestQueue.add(stringRequest);
    }

    private void parseList(JSONObject json) {
        try {
            // If "hongbaoList" or its "list" is missing, the calls below throw. The catch at the
            // end of this method then shows the error screen.
            JSONObject hongbaoList = json.optJSONObject("hongbaoList");

            JSONArray jsonArray = hongbaoList.optJSONArray("list");
            int length = jsonArray.length();
            // At most ten rows are taken from one response. Example: 14 entries are cut to 10, and
            // a count below ten is read as the last page.
            length = length > 10 ? 10 : length;

            //处理无数据的情况
            if (length < 1 && !loadingMore) {
                plvRedPocket.setVisibility(View.GONE);
                errorView.setMode(Mode.MODE_NO_DATA);
                return;
            }

            // Example: 7 rows means there are no more pages, so the footer pull is disabled.
            if (length < 10) {
                plvRedPocket.setHasMore(false);
            }

            // A fresh load (header pull, tab switch or first load) replaces the rows; a footer
            // load keeps them.
            if (!loadingMore) {
                privileges.clear();
            }

            for (int i = 0; i < length; i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                // Order is used as a plain carrier. Title holds the pocket id, imageUrl the
                // amount, status the usage remark, payMethod tender_day, createdAt tender_money,
                // and paid records whether this is the caller's selected pocket.
                Order item = new Order();

                item.setOrderNo(jsonObj.optString(""));
                // end_time is stored divided by 1000, e.g. 5000 becomes 5. bindView passes this
                // value to DateUtils.formatDateTime.
                item.setExpireTime(jsonObj.optLong("end_time") / 1000);//有效期止
                item.setTitle(jsonObj.optString("id"));//红包ID

                // Only one row can match the caller's id. Every other row is explicitly unset,
                // because Order objects are created fresh for each parse.
                if (!TextUtils.isEmpty(hongbaoUserId) &&
                        hongbaoUserId.equals(jsonObj.optString("id"))) {
                    item.setPaid(true);
                } else {
                    item.setPaid(false);
                }

                item.setImageUrl(jsonObj.optString("money"));//红包金额
                item.setStatus(jsonObj.optString("remark"));//使用条件
                item.setPayMethod(jsonObj.optString("tender_day"));//投资期限
                item.setCreatedAt(jsonObj.optString("tender_money"));//投资金额
                privileges.add(item);
            }

            // The first successful fill after a loading-screen request swaps the loading screen
            // for the list and leaves loading mode.
            if (interactive) {
                plvRedPocket.setVisibility(View.VISIBLE);
                errorView.setMode(Mode.MODE_NORMAL);
                interactive = false;
            }

            refreshAdapter();

        } catch (Exception e) {
            plvRedPocket.setVisibility(View.GONE);
            errorView.setMode(Mode.MODE_ERROR);
        }
    }

    /**
     * Creates the adapter only once, bound to privileges. Later calls just notify it, because the
     * list is changed in place.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new TemplateAdapter<Order, PrivilegeViewHolder>(this,
                    R.layout.item_my_privilege, privileges) {

                @Override
                public void bindView(final int position, PrivilegeViewHolder holder, Order data) {
                    holder.deadlineText.setText(DateUtils.formatDateTime(data.getExpireTime()));
                    holder.investMoneyText.setText(String.format(getString(R.string.product_tip7),
                            data.getCreatedAt()));
                    holder.investTimeText.setText(String.format(getString(R.string.product_tip8),
                            data.getPayMethod()));
                    holder.remarkText.setText(data.getStatus());
                    holder.moneyText.setText(data.getImageUrl());

                    // In selection mode each row gets a checkbox that ends the screen and returns
                    // a choice.
                    if (!TextUtils.isEmpty(fromType) && fromType.equals("bidjoin")) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        // The listener is removed before setChecked. Otherwise, restoring a
                        // recycled row's state would fire the previous row's listener and finish
                        // the activity.
                        holder.checkBox.setOnCheckedChangeListener(null);
                        holder.checkBox.setChecked(data.isPaid());
                        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Ticking returns this row's id and amount with result code 0 and
                                // closes the screen. Unticking returns empty strings for both,
                                // also with code 0.
                                if (isChecked) {
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("id", privileges.get(position).getTitle());
                                    bundle.putString("money", privileges.get(position).getImageUrl());
                                    intent.putExtras(bundle);
                                    setResult(0, intent);
                                    finish();
                                } else {
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("id",  "");
                                    bundle.putString("money", "");
                                    intent.putExtras(bundle);
                                    setResult(0, intent);
                                    finish();
                                }
                            }
                        });
                    } else {
                        holder.checkBox.setVisibility(View.GONE);
                    }

                    // The background is chosen from the tab current at bind time: red on the
                    // unused tab, grey on the used and expired tabs.
                    if (hongbaoType.equals("0")) {
                        holder.backgroundImage.setImageResource(R.mipmap.my_privilege_red);
                    } else {
                        holder.backgroundImage.setImageResource(R.mipmap.my_privilege_gray);
                    }


                }

                @Override
                public PrivilegeViewHolder createHolder(View convertView) {
                    return new PrivilegeViewHolder(convertView);
                }
            };

            plvRedPocket.setAdapter(adapter);
        }
    }

    /**
     * Posts the reset to the UI thread, so it works from whichever thread delivers the response.
     */
    protected void stopRefreshing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                plvRedPocket.reset();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Set on every click, so the next request shows the loading screen. The two placeholder
        // tabs set it too but send no request.
        interactive = true;

        switch (v.getId()) {
            // These two tabs only show a placeholder toast and never load data.
            case R.id.rb_accrual_voucher:// 生息代金券
                ToastUtils.showToast(R.string.wait_for_develop);
                break;
            case R.id.rb_serve_purpose_money:// 专项返现金
                ToastUtils.showToast(R.string.wait_for_develop);
                break;
            case R.id.rb_not_used:// 未使用
                selectTab(1);
                requestData();
                break;
            case R.id.rb_have_used:// 已使用
                selectTab(2);
                requestData();
                break;
            case R.id.rb_expired:// 已过期
                selectTab(3);
                requestData();
                break;
            default:
                break;
        }
    }

    /**
     * Caches one row's child views. createHolder builds it from each row view the adapter
     * inflates.
     */
    private class PrivilegeViewHolder {
        public TextView moneyText;
        public TextView investMoneyText;
        public TextView investTimeText;
        public TextView deadlineText;
        public TextView remarkText;
        public ImageView backgroundImage;
        public CheckBox checkBox;

        public PrivilegeViewHolder(View container) {
            moneyText = (TextView) container.findViewById(R.id.tv_privilege_money);
            investMoneyText = (TextView) container.findViewById(R.id.tv_invest_money);
            investTimeText = (TextView) container.findViewById(R.id.tv_invest_time);
            deadlineText = (TextView) container.findViewById(R.id.tv_invest_deadline);
            backgroundImage = (ImageView) container.findViewById(R.id.iv_backgroud);
            remarkText = (TextView) container.findViewById(R.id.tv_remark);
            checkBox = (CheckBox) container.findViewById(R.id.cb_checked);
        }
    }

}
