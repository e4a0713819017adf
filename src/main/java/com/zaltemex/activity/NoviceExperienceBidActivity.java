/*
 * Inflates the novice experience-bid layout and keeps references to its join button, three text
 * views and one linear layout; initListeners registers nothing and onClick is empty, so the screen
 * shows only what the layout itself defines.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltemex.R;

public class NoviceExperienceBidActivity extends BaseFragmentActivity implements View.OnClickListener {

    private Button btnJoinNow;
    private TextView tvNoviceNum;
    private TextView tvMoneyCanUse;
    private TextView tvNoviceDeadline;
    private LinearLayout llInterestDue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novice_exerience_bid);
        initViews();
        initListeners();
    }

    @Override
    protected void initViews() {
        // Each cast assumes the view with this id in the layout is of that widget type; a
        // different type throws ClassCastException here.
        btnJoinNow = (Button) findViewById(R.id.btn_join_now);
        tvNoviceNum = (TextView) findViewById(R.id.tv_novice_num);
        tvMoneyCanUse = (TextView) findViewById(R.id.tv_money_can_use);
        tvNoviceDeadline = (TextView) findViewById(R.id.tv_novice_deadline);
        llInterestDue = (LinearLayout) findViewById(R.id.ll_interest_due);
    }

    @Override
    protected void initListeners() {

    }


    @Override
    public void onClick(View v) {

    }
}
