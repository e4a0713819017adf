/*
 * Shows a one-button guide page for new users. initViews sets the button field before
 * initListeners attaches the listener. A click opens BidListActivity with the int extra type_from
 * set to 120, with no login check.
 */
package com.zaltemex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zaltemex.R;
import com.zaltemex.activity.BidListActivity;

/**
 * 新人引导光伏
 */
public class NewGuideGuangfuFragment extends BaseFragment {

    Button loginButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_new_guide_guangfu, container, false);
        initViews(view);
        initListeners();

        return view;
    }

    @Override
    protected void initViews(View view) {
        loginButton = (Button)view.findViewById(R.id.btn_login_now);
    }

    @Override
    protected void initListeners() {

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                // ProductListFragment sends the same value for its ll_guangfu entry, so both
                // routes open BidListActivity with identical extras.
                data.putInt("type_from", 120);
                activity.openActivity(data, BidListActivity.class);
            }
        });
    }
}
