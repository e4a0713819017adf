/*
 * Confirms a placed bid. Any non-empty type_from extra shows the exit section with fixed texts,
 * and otherwise it is hidden. The finish button returns result 1, on which BidJionActivity
 * finishes too.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltemex.R;
import com.zaltemex.util.AppUtils;

/** 竞标成功界面 */
public class BidJoinSuccessActivity extends BaseFragmentActivity
{
	Button finishButton;
	TextView returnText, bidStatusText, exitMoneyText, estimatedArrivalText;
	private String fromType;
	private LinearLayout exitLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bid_join_success);
		initViews();
		initListeners();
	}

	@Override
	protected void initViews()
	{
		fromType = getIntent().getStringExtra("type_from");
		finishButton = (Button) findViewById(R.id.btn_finish);
		returnText = (TextView) findViewById(R.id.tv_return);
		bidStatusText=(TextView) findViewById(R.id.tv_bid_status);
		exitMoneyText=(TextView) findViewById(R.id.tv_exit_money);
		estimatedArrivalText=(TextView) findViewById(R.id.tv_estimated_arrival_money);
		exitLayout=(LinearLayout) findViewById(R.id.ll_bid_exit);
		
		// Any non-empty value counts, so the extra's content does not matter.
		if(!TextUtils.isEmpty(fromType))
		{
			exitLayout.setVisibility(View.VISIBLE);
			bidStatusText.setText(getString(R.string.exit_appoint_commit));
			exitMoneyText.setText("100元");
			estimatedArrivalText.setText("1000.87元");
		}
		else
			exitLayout.setVisibility(View.GONE);
	}

	@Override
	protected void initListeners()
	{
		finishButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (AppUtils.isFastClick())
				{
					// Result 1 is the code BidJionActivity's onActivityResult checks before
					// finishing itself.
					setResult(1);
					finish();
				}
			}
		});
	}

}
