/*
 * Shows a two-tab screen in which two radio buttons switch between two fragments stacked in one
 * container, recoloring each button's text and the line under it to mark the active tab. onCreate
 * gets the fragment manager and the views and wires the click listeners before it builds the
 * fragments, because initFragments ends in switchTab, which needs the manager, both fragments and
 * all four views. After that, each tab change is one show/hide transaction on the two fragments,
 * which both stay attached.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RadioButton;

import com.zaltemex.R;
import com.zaltemex.fragment.NewGuideBidFragment;
import com.zaltemex.fragment.NewGuideGuangfuFragment;
import com.zaltemex.widget.ActivityHeaderView;

public class NewGuideActivity extends BaseFragmentActivity implements View.OnClickListener {


    RadioButton rbMyRedPocket;
    RadioButton rbAccrualVoucher;
    View lineMyRedPocket;
    View lineAccrualVoucher;
    /**
     * Both fragments are created once in initFragments and kept here, so switchTab can show one
     * and hide the other without recreating either.
     */
    NewGuideBidFragment bidFragment;
    NewGuideGuangfuFragment guangfuFragment;
    private FragmentManager fragmentManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_new_guide);
        fragmentManager = getSupportFragmentManager();
        initViews();
        initListeners();
        initFragments();

    }

    @Override
    protected void initViews() {
        // headerView is not declared in this class, so it is a field inherited from
        // BaseFragmentActivity.
        headerView = (ActivityHeaderView) findViewById(R.id.headview_title);

        rbAccrualVoucher = (RadioButton) findViewById(R.id.rb_accrual_voucher);
        lineMyRedPocket = findViewById(R.id.line_my_red_pocket);
        rbMyRedPocket = (RadioButton) findViewById(R.id.rb_my_red_pocket);
        lineAccrualVoucher = findViewById(R.id.line_accrual_voucher);
    }

    @Override
    protected void initListeners() {
        rbAccrualVoucher.setOnClickListener(this);
        rbMyRedPocket.setOnClickListener(this);
    }

    private void initFragments() {

        bidFragment = new NewGuideBidFragment();
        guangfuFragment = new NewGuideGuangfuFragment();
        // replace first empties the container and puts bidFragment in it, then add places
        // guangfuFragment in the same container; both stay attached after this single commit, so
        // switching tabs only toggles visibility and each fragment keeps its view state.
        fragmentManager.beginTransaction().replace(R.id.fragment_container, bidFragment).add(R.id.fragment_container, guangfuFragment).commit();
        // Tab 1 is the start state, so only bidFragment is shown at first.
        switchTab(1);
    }


    /**
     * 1 shows bidFragment and 2 shows guangfuFragment, moving the highlight colors to
     * match. Any other index changes nothing.
     */
    private void switchTab(int index) {
        switch (index) {
            case 1:
                fragmentManager.beginTransaction().show(bidFragment).hide(guangfuFragment).commit();
                rbMyRedPocket.setTextColor(getResources().getColor(R.color.common_color));
                rbAccrualVoucher.setTextColor(getResources().getColor(R.color.text_content_color));
                lineMyRedPocket.setBackgroundResource(R.color.common_color);
                lineAccrualVoucher.setBackgroundResource(R.color.divider_line_light_color);
                break;
            case 2:
                fragmentManager.beginTransaction().show(guangfuFragment).hide(bidFragment).commit();
                rbMyRedPocket.setTextColor(getResources().getColor(R.color.text_content_color));
                rbAccrualVoucher.setTextColor(getResources().getColor(R.color.common_color));
                lineMyRedPocket.setBackgroundResource(R.color.divider_line_light_color);
                lineAccrualVoucher.setBackgroundResource(R.color.common_color);
                break;
            default:
                break;

        }
    }


    @Override
    public void onClick(View v) {
        // Only the two radio buttons register this listener; any other id leaves the switch with
        // no effect.
        switch (v.getId()) {
            case R.id.rb_my_red_pocket:
                switchTab(1);
                break;
            case R.id.rb_accrual_voucher:
                switchTab(2);
                break;
        }

    }
}
