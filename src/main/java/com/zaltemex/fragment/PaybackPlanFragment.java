/*
 * Displays a repayment schedule that a caller pushes in through bindPlanData; the fragment makes
 * no request of its own. newInstance stores an int type that initViews reads, and that type
 * decides how each period label is built. A null array shows the no-permission panel. A non-empty
 * array replaces the row list and either creates the adapter or notifies it. BidItem objects carry
 * each row, with their apr and bonusApr fields holding capital and interest.
 */
package com.zaltemex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltemex.R;
import com.zaltemex.adapter.TemplateAdapter;
import com.zaltemex.model.BidItem;
import com.zaltemex.util.DateUtils;
import com.zaltemex.widget.ListViewPaybackPlan;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaybackPlanFragment extends BaseFragment {

    private LinearLayout paybackLayout;
    private LinearLayout noPermissionLayout;

    private ListViewPaybackPlan planList;

    private List<BidItem> items;
    private TemplateAdapter adapter;
    private int paybackType = 0;

    /**
     * Create the fragment through this factory, because initViews calls
     * getArguments().getInt("type") with no null check.
     */
    public static PaybackPlanFragment newInstance(int type) {
        PaybackPlanFragment fragment = new PaybackPlanFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_payback_plan, container, false);
        initViews(view);
        initListeners();
        return view;

    }

    @Override
    protected void initViews(View view) {

        // If the "type" key is missing, getInt returns 0, which takes the real_order branch of the
        // period label.
        paybackType = getArguments().getInt("type");
        items = new ArrayList<BidItem>();
        planList = (ListViewPaybackPlan) view.findViewById(R.id.lv_payback_plan);

        paybackLayout = (LinearLayout) view.findViewById(R.id.ll_payback);
        noPermissionLayout = (LinearLayout) view.findViewById(R.id.ll_no_permisson);
    }

    @Override
    protected void initListeners() {

    }

    /**
     * The adapter is built once over the same items list that bindPlanData refills. Later calls
     * only need notifyDataSetChanged.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new TemplateAdapter<BidItem, PlanViewHolder>(getContext(),
                    R.layout.item_payback_plan, items) {
                @Override
                public void bindView(int position, PlanViewHolder holder, BidItem item) {
                    holder.periodText.setText(item.period);
                    holder.repayTimeText.setText(DateUtils.formatDate(item.repayTime));
                    // Capital and interest are stored in BidItem's apr and bonusApr fields, so the
                    // row binding reads them back from those fields.
                    holder.capitalText.setText(item.apr);
                    holder.interestText.setText(item.bonusApr);
                }

                @Override
                public PlanViewHolder createHolder(View convertView) {
                    return new PlanViewHolder(convertView);
                }
            };
            planList.setAdapter(adapter);
        }
    }

    /**
     * The views must already exist, since this method touches both layouts and items. An array of
     * length 0 changes nothing, and the previous rows and panel visibility stay.
     */
    public void bindPlanData(JSONArray jsonArray, String timeLimit) {

        if (jsonArray == null) {
            noPermissionLayout.setVisibility(View.VISIBLE);
            paybackLayout.setVisibility(View.GONE);
        } else if (jsonArray.length() >= 1) {
            try {
                // The list is cleared first so that a repeated bind replaces the rows instead of
                // appending to them.
                items.clear();
                for (int i = 0; i < jsonArray.length(); i++) {

                    BidItem item = new BidItem();

                    // A non-object entry yields null here. The exception that follows ends the
                    // loop in the empty catch below, and refreshAdapter is not called.
                    JSONObject jsonItem = jsonArray.optJSONObject(i);

                    // 债权转让的期数从 order 计算
                    if (paybackType == 4) {
                        // order is counted from zero, so order 0 gives "1期" and order 2 gives
                        // "3期". A missing order is read as 0.
                        item.period = (jsonItem.optInt("order") + 1) + "期";
                    } else {
                        // Other types show real_order and the caller's timeLimit, both as strings,
                        // through the qishu format.
                        item.period = String.format(activity.getString(R.string.qishu),
                                jsonItem.optString("real_order"), timeLimit);
                    }

                    item.repayTime = jsonItem.optLong("repay_time");
                    item.apr = jsonItem.optString("capital");
                    item.bonusApr = jsonItem.optString("interest");
                    items.add(item);
                }
                refreshAdapter();
            } catch (Exception e) {
            }
        }

    }

    /**
     * The holder looks up the four row text views once, when createHolder receives a row view.
     * bindView then only sets their text.
     */
    private class PlanViewHolder {

        public TextView periodText;
        public TextView repayTimeText;
        public TextView capitalText;
        public TextView interestText;

        public PlanViewHolder(View convertView) {
            periodText = (TextView) convertView.findViewById(R.id.tv_qishu);
            repayTimeText = (TextView) convertView.findViewById(R.id.tv_yinghuanshijian);
            capitalText = (TextView) convertView.findViewById(R.id.tv_yinghuanbenjin);
            interestText = (TextView) convertView.findViewById(R.id.tv_yinghuanlixi);
        }
    }

}
