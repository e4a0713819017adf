/*
 * Lists the payback rows of one auto-bid plan. newInstance puts the plan id into the arguments,
 * initViews reads it back, and onCreateView requests page 1 only when the id is non-empty. A "00"
 * reply passes subPlanList to showPlans. showPlans rebuilds the shared plans list and then creates
 * or refreshes the adapter that wraps it. A missing list swaps in the no-permission layout
 * instead.
 */
package com.zaltemex.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.adapter.TemplateAdapter;
import com.zaltemex.model.BidItem;
import com.zaltemex.util.AppUtils;
import com.zaltemex.widget.ListViewPaybackPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动投标-显示回款计划
 */
public class AutoBidMatchFragment extends BaseFragment {

    private LinearLayout paybackLayout;
    // 无权限布局
    private LinearLayout noPermissionLayout;
    // 回款列表
    private ListViewPaybackPlan planListView;

    // 计划ID
    private String planId;
    // 回款计划列表
    private List<BidItem> plans;
    // 回款计划列表适配器
    private TemplateAdapter planAdapter;

    /**
     * The arguments are the only route for planId. A fragment built without this factory has null
     * arguments, and initViews throws when it calls getString.
     */
    public static AutoBidMatchFragment newInstance(String planId) {
        AutoBidMatchFragment fragment = new AutoBidMatchFragment();
        Bundle args = new Bundle();
        args.putString("plan_id", planId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auto_bid_match, container, false);
        initViews(view);
        initListeners();
        // With no plan id, no request is made and the list stays empty.
        if (!TextUtils.isEmpty(planId))
            requestPlans();
        return view;
    }

    @Override
    protected void initViews(View view) {
        planId = getArguments().getString("plan_id");
        plans = new ArrayList<BidItem>();
        planListView = (ListViewPaybackPlan) view.findViewById(R.id.lv_bid_auto_match);
        // 回款计划
        paybackLayout = (LinearLayout) view.findViewById(R.id.ll_payback);
        // 无权限
        noPermissionLayout = (LinearLayout) view.findViewById(R.id.ll_no_permisson);
    }

    @Override
    protected void initListeners() {

    }

    /**
     * The adapter holds the plans list itself, so once it exists a notify is enough to show
     * rebuilt contents. The first call creates the adapter and attaches it to the list view.
     */
    private void refreshAdapter() {
        if (planAdapter != null) {
            planAdapter.notifyDataSetChanged();
        } else {
            planAdapter = new TemplateAdapter<BidItem, PaybackViewHolder>(getContext(), R.layout.item_payback_plan, plans) {
                @Override
                public PaybackViewHolder createHolder(View convertView) {
                    return new PaybackViewHolder(convertView);
                }

                // A missing repayment_account arrives as an empty string, and parseDouble throws
                // on it. Status 1 shows 投标中 and 8 shows 已回款. Every other code, including an empty
                // one, shows 回款中.
                @Override
                public void bindView(int position, PaybackViewHolder viewHolder, BidItem bidItem) {
                    // 借款名称
                    viewHolder.borrowNameView.setText(bidItem.borrowName);
                    // 期限
                    viewHolder.termView.setText(bidItem.timeLimit);
                    // 金额
                    viewHolder.amountView.setText(AppUtils.formatDecimal(Double.parseDouble(bidItem.repaymentAccount)));
                    if (bidItem.borrowStatus.equals("1")) {
                        viewHolder.statusView.setText("投标中");
                    } else if (bidItem.borrowStatus.equals("8")) {
                        viewHolder.statusView.setText("已回款");
                    } else {
                        viewHolder.statusView.setText("回款中");
                    }
                }
            };
            planListView.setAdapter(planAdapter);
        }
    }

    /**
     * Holds the four text views of one row, looked up once when the holder is created, so bindView
     * only sets text.
     */
    private class PaybackViewHolder {

        // 期 数
        public TextView borrowNameView;
        // 日 期
        public TextView termView;
        // 金 额
        public TextView amountView;
        // 状 态
        public TextView statusView;

        public PaybackViewHolder(View view) {
            borrowNameView = (TextView) view.findViewById(R.id.tv_qishu);
            termView = (TextView) view.findViewById(R.id.tv_yinghuanshijian);
            amountView = (TextView) view.findViewById(R.id.tv_yinghuanbenjin);
            statusView = (TextView) view.findViewById(R.id.tv_yinghuanlixi);
        }
    }

    /**
     * Posts plan_id, token and page 1. Only a "00" result reaches showPlans, and any other code, a
     * JSON error or a network error leaves the screen as it was.
     */
    private void requestPlans() {
        // 通过Volley请求服务器
        stringRequest = new StringRequest(Request.Method.POST,
                "https://www.p2p-lender.example/android/borrow/subPlanTenderList.html", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }

            public void parseResponse(String response) {
                if (response != null) {
                    try {
                        // 将URL响应的字符串转换成对象
                        JSONObject responseObject = new JSONObject(response);
                        // 解析返回结果
                        if (responseObject.optString("resultCode").equals("00")) {
                            showPlans(responseObject.optJSONArray("subPlanList"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("plan_id", planId);
                    params.put("token", userPrefs.getToken());
                    params.put("page", "1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * 显示回款计划列表
     */
    public void showPlans(final JSONArray planArray) {
        // 如果服务器返回权限错误，显示无权限布局
        if (planArray == null) {
            // optJSONArray returns null when subPlanList is absent or not an array, and that case
            // shows the no-permission layout instead of the payback layout.
            noPermissionLayout.setVisibility(View.VISIBLE);
            paybackLayout.setVisibility(View.GONE);
        } else if (planArray.length() >= 1) {
            // An empty array skips this branch and keeps the previous rows. Otherwise the list is
            // cleared first, so a repeated reply replaces the rows rather than appending to them.
            try {
                plans.clear();
                for (int i = 0; i < planArray.length(); i++) {
                    // Each row copies four fields. time_limit gets the 个月 suffix, so 3 becomes
                    // 3个月, and a missing key gives just 个月.
                    BidItem bidItem = new BidItem();
                    JSONObject bid = planArray.optJSONObject(i);
                    // 借款名称
                    bidItem.borrowName = bid.optString("borrow_name");
                    // 期限
                    bidItem.timeLimit = bid.optString("time_limit") + "个月";
                    // 金额
                    bidItem.repaymentAccount = bid.optString("repayment_account");
                    // 状态
                    bidItem.borrowStatus = bid.optString("borrow_status");
                    plans.add(bidItem);
                }
                // runOnUiThread runs the adapter work at once when already on the main thread, as
                // inside a Volley listener, and posts it otherwise.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshAdapter();
                    }
                });
            } catch (Exception e) {

            }
        }
    }
}
