/*
 * Shows a reservation bid's auto-close term and a link to the service agreement. Tapping the
 * agreement text opens PdfViewActivity with type_from set to bid_auto. The term is filled when
 * showAutoCloseDay is called.
 */
package com.zaltemex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltemex.R;
import com.zaltemex.activity.PdfViewActivity;
import com.zaltemex.model.BidItem;

/**
 * 预约标详情
 */
public class AutoBorrowInfoFragment extends BaseFragment {

    // 封标期限
    private TextView autoCloseDayView;
    // 服务协议
    private TextView serviceAgreementView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auto_borrow_info, container, false);
        initViews(view);
        initListeners();
        return view;
    }

    @Override
    protected void initViews(View view) {
        autoCloseDayView = (TextView) view.findViewById(R.id.tv_auto_close_day_info);
        serviceAgreementView = (TextView) view.findViewById(R.id.tv_service_agreement_info);
    }

    @Override
    protected void initListeners() {
        serviceAgreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("type_from", "bid_auto");
                activity.openActivity(bundle, PdfViewActivity.class);
            }
        });
    }

    /**
     * Needs onCreateView to have bound the views first. The term is turned into a string and
     * placed into the auto_close_day_info format; for example, 7 becomes "7".
     */
    public void showAutoCloseDay(BidItem item) {
        autoCloseDayView.setText(String.format(getString(R.string.auto_close_day_info), "" + item.term));
    }
}
