/*
 * Shows one held investment's details: three tabs (loan info, bid records, repayment plan) and a
 * header of figures from the server, plus buttons to apply for exit or view the agreement. On
 * create, initViews reads the tender id from the intent, then loadFragments builds the three
 * fragments with it, so the order matters. Each onResume calls requestBorrowDetail, which posts to
 * the server; parseBorrowData stores the top-level figures, fills borrowInfo through
 * parseBorrowInfo, and hands the desc and plan data to the fragments. refreshHeader then shows the
 * header. The stored figures are later forwarded to ApplyExitActivity.
 */
package com.zaltemex.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditorChangeActivity extends BaseFragmentActivity implements View.OnClickListener {

	private TextView borrowInfoText, borrowRecordText, paybackPlanText;
	private View borrowInfoLine, borrowRecordLine, paybackPlanLine;
	private LinearLayout borrowInfoContainer, borrowRecordContainer,
			paybackPlanContainer,bidInfoContainer;
	/**
	 * Passed unchanged to BorrowDetailFragment.newInstance and PaybackPlanFragment.newInstance.
	 */
	private int bidType = 4;
	private FragmentManager fragmentManager;
	BorrowDetailFragment borrowDescFragment;
	PaybackPlanFragment paybackFragment;
	BorrowRecordFragment tenderFragment;
	TextView returnText, investPrincipalText, accruedProfitText,
			expectedReturnText, verifyTimeText, holdTimeText,
			joinTimeText, closeTimeText;
	BidItem borrowInfo;
	/**
	 * Tab ids taken by switchTab; onClick maps each tab container's view id to one of them.
	 */
	private final int TAB_BORROW_INFO = 1, TAB_BORROW_RECORD = 2,
			TAB_PAYBACK_PLAN = 3;
	private Map<String, String> requestParams;
	private String tenderId;
	/**
	 * Never reassigned here, so parseBorrowData always takes its first branch and the record
	 * fragment is always told it has permission.
	 */
	private boolean isDetailMode = true;
	private LinearLayout protocolContainer;
	private View exitLine;
	private LinearLayout exitContainer;
	private TextView applyExitButton;
	/**
	 * Filled from the response by parseBorrowData; onClick copies them into the bundle for the
	 * exit screen.
	 */
	double capitalTotal;
	long caNowTime, repayTime;
	String caValue;
	double exitFee;
	double feeRate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_creditor_change);
		fragmentManager = getSupportFragmentManager();
		initViews();
		initListeners();
		loadFragments();
	}

	@Override
	protected void initViews() {
		// Read here, before loadFragments and onResume, which both branch on whether it is null.
		tenderId = getIntent().getStringExtra("tender_id");
		borrowInfoText = (TextView) findViewById(R.id.tv_borrow_info);
		// headerView and errorView are fields of the base activity, assigned here so the response
		// handlers can drive them.
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		headerView.setBackgroundWithDivider(R.color.common_color, View.GONE);
		headerView.setTitleColor(getResources().getColor(R.color.white));
		Drawable drawable = getResources().getDrawable(
				R.drawable.activity_back_white);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		headerView.setButtonBackground(ActivityHeaderView.HeaderButton.LEFT_FIRST, drawable);
		paybackPlanContainer = (LinearLayout) findViewById(R.id.ll_payback_plan);
		borrowRecordContainer = (LinearLayout) findViewById(R.id.ll_borrow_record);
		borrowInfoContainer = (LinearLayout) findViewById(R.id.ll_borrow_info);
		bidInfoContainer = (LinearLayout) findViewById(R.id.ll_bid_info);
		errorView = (ErrorView) findViewById(R.id.error_view);
		returnText = (TextView) findViewById(R.id.tv_return);
		verifyTimeText = (TextView) findViewById(R.id.tv_full_verifytime);
		investPrincipalText = (TextView) findViewById(R.id.tv_invest_principal);
		accruedProfitText = (TextView) findViewById(R.id.tv_accrued_profit_all);
		expectedReturnText = (TextView) findViewById(R.id.tv_expected_annual_return_);
		holdTimeText = (TextView) findViewById(R.id.tv_hold_time);
		borrowInfoText = (TextView) findViewById(R.id.tv_borrow_info);
		borrowRecordText = (TextView) findViewById(R.id.tv_borrow_record);
		paybackPlanText = (TextView) findViewById(R.id.tv_payback_plan);
		// The payback tab, its indicator and the exit row are switched visible in code rather than
		// left to the layout.
		paybackPlanText.setVisibility(View.VISIBLE);
		borrowInfoLine = findViewById(R.id.line_borrow_info);
		borrowRecordLine = findViewById(R.id.line_borrow_record);
		paybackPlanLine = findViewById(R.id.line_payback_plan);
		paybackPlanLine.setVisibility(View.VISIBLE);
		exitLine = findViewById(R.id.line_debt_exit);
		exitContainer = (LinearLayout) findViewById(R.id.ll_debt_exit);
		protocolContainer = (LinearLayout) findViewById(R.id.ll_check_protocol);
		joinTimeText = (TextView) findViewById(R.id.tv_join_time);
		closeTimeText = (TextView) findViewById(R.id.tv_close_time);
		applyExitButton = (TextView) findViewById(R.id.btn_auto_apply_exit);
		exitLine.setVisibility(View.VISIBLE);
		exitContainer.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With an id, details are fetched again on every resume, including the return from
		// ApplyExitActivity. Without one, only an error state is shown: no-network when
		// getNetworkType returns 0, no-data otherwise.
		if (tenderId != null){
			requestBorrowDetail();
		}else if (NetworkUtils.getNetworkType(CreditorChangeActivity.this) == 0) {
			bidInfoContainer.setVisibility(View.GONE);
			errorView.setMode(ErrorView.Mode.MODE_NO_NETWORK);
		} else {
			bidInfoContainer.setVisibility(View.GONE);
			errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
		}
	}
	
	@Override
	protected void initListeners() {
		borrowInfoContainer.setOnClickListener(this);
		paybackPlanContainer.setOnClickListener(this);
		borrowRecordContainer.setOnClickListener(this);
		protocolContainer.setOnClickListener(this);
		// btn_join_now is handled in onClick but gets no listener here.
		applyExitButton.setOnClickListener(this);
	}
	
	
	/**
	 * All three fragments share one container. replace clears whatever it held before the other
	 * two are added, and switchTab then shows one fragment and hides the rest. A null tender id
	 * becomes an empty string for the record fragment.
	 */
	private void loadFragments() {
		borrowDescFragment = BorrowDetailFragment.newInstance(bidType);
		if (tenderId != null){
			tenderFragment = BorrowRecordFragment.newInstance(tenderId,
					false);
		}else{
			tenderFragment = BorrowRecordFragment.newInstance("",
					false);
		}
		paybackFragment = PaybackPlanFragment.newInstance(bidType);
		fragmentManager
				.beginTransaction()
				.replace(R.id.ll_container_fragment, borrowDescFragment)
				.add(R.id.ll_container_fragment, tenderFragment)
				.add(R.id.ll_container_fragment, paybackFragment).commit();
		switchTab(TAB_BORROW_INFO);
	}

	/**
	 * Shows the chosen fragment, gives its label and underline the accent colour, and resets the
	 * other two to title colour with a white line. An unknown tab value changes nothing.
	 */
	private void switchTab(int tab) {
		switch (tab) {
		case TAB_BORROW_INFO:
			fragmentManager.beginTransaction().show(borrowDescFragment)
					.hide(tenderFragment).hide(paybackFragment).commit();
			borrowInfoText.setTextColor(getResources().getColor(
					R.color.common_color));
			borrowInfoLine.setBackgroundColor(getResources().getColor(
					R.color.common_color));
			borrowRecordText.setTextColor(getResources().getColor(
					R.color.text_title));
			borrowRecordLine.setBackgroundColor(getResources().getColor(
					R.color.white));
			paybackPlanText.setTextColor(getResources().getColor(
					R.color.text_title));
			paybackPlanLine.setBackgroundColor(getResources().getColor(
					R.color.white));
			break;
		case TAB_BORROW_RECORD:
			fragmentManager.beginTransaction().show(tenderFragment)
					.hide(borrowDescFragment).hide(paybackFragment).commit();
			borrowRecordText.setTextColor(getResources().getColor(
					R.color.common_color));
			borrowRecordLine.setBackgroundColor(getResources().getColor(
					R.color.common_color));
			borrowInfoText.setTextColor(getResources().getColor(
					R.color.text_title));
			borrowInfoLine.setBackgroundColor(getResources().getColor(
					R.color.white));
			paybackPlanText.setTextColor(getResources().getColor(
					R.color.text_title));
			paybackPlanLine.setBackgroundColor(getResources().getColor(
					R.color.white));
			break;
		case TAB_PAYBACK_PLAN:
			fragmentManager.beginTransaction().show(paybackFragment)
					.hide(tenderFragment).hide(borrowDescFragment).commit();
			borrowRecordText.setTextColor(getResources().getColor(
					R.color.text_title));
			borrowRecordLine.setBackgroundColor(getResources().getColor(
					R.color.white));
			borrowInfoText.setTextColor(getResources().getColor(
					R.color.text_title));
			borrowInfoLine.setBackgroundColor(getResources().getColor(
					R.color.white));
			paybackPlanText.setTextColor(getResources().getColor(
					R.color.common_color));
			paybackPlanLine.setBackgroundColor(getResources().getColor(
					R.color.common_color));
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Posts fkId (the tender id), type "2" and, only when the session holds a non-empty token, the
	 * token. The request is skipped when getNetworkType returns 0. The loading view appears only
	 * while interactive is true; refreshHeader clears that flag, so later refreshes keep the
	 * current content on screen until the reply arrives.
	 */
	private void requestBorrowDetail() {
		if (NetworkUtils.getNetworkType(CreditorChangeActivity.this) == 0) {
			bidInfoContainer.setVisibility(View.GONE);
			errorView.setMode(ErrorView.Mode.MODE_NO_NETWORK);
			return;
		}
		if (interactive) {
			bidInfoContainer.setVisibility(View.GONE);
			errorView.setMode(ErrorView.Mode.MODE_LOADING);
		}
		requestParams = new HashMap<String, String>();
		requestUrl = "https://www.lender.example/android/borrow/publish.html";
		requestParams.put("fkId", tenderId);
		requestParams.put("type", "2");
		if (!TextUtils.isEmpty(session.getToken())) {
			requestParams.put("token", session.getToken());
		}
		stringRequest = new StringRequest(Request.Method.POST, requestUrl,
				new Response.Listener<String>() {
					public void onResponse(String response) {
						if (response != null) {
							JSONObject data = null;
							try {
								data = new JSONObject(response);
								final String resultDesc = data
										.optString("resultDesc");
								// resultCode "00" parses the data. "04" means an expired login: it
								// shows a toast and the no-data view. "12" shows the server's
								// resultDesc and closes the screen. Any other code shows
								// resultDesc with the no-data view. A null response is ignored.
								if (data.optString("resultCode").equals("00")) {
									parseBorrowData(data);
								} else if (data.optString("resultCode").equals(
										"04")) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											ToastUtils.showToast("您的登录信息已失效，请您重新登录");
											bidInfoContainer.setVisibility(View.GONE);
											errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
										}
									});
								} else if (data.optString("resultCode").equals(
										"12")) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											ToastUtils.showToast(resultDesc);
											finish();
										}
									});
								} else {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											ToastUtils.showToast(resultDesc);
											bidInfoContainer.setVisibility(View.GONE);
											errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
										}
									});
								}
							} catch (JSONException e) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										bidInfoContainer.setVisibility(View.GONE);
										errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
									}
								});
							}
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError arg0) {
						ToastUtils.showToast(R.string.getdata_fail);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								bidInfoContainer.setVisibility(View.GONE);
								errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
							}
						});
					}
				}) {
			// Volley reads the params when it builds the body, so the map built above is what gets
			// sent.
			protected Map<String, String> getParams() {
				return requestParams;
			}
		};
		requestQueue.add(stringRequest);
	}

	/**
	 * Top-level fields are stored first because the exit button forwards them. parseBorrowInfo
	 * must run before the plan is bound, since bindPlanData reads borrowInfo.timeLimit. If any
	 * step throws (for example, parseBorrowInfo given a null borrow object), the catch still
	 * switches to the normal content view.
	 */
	private void parseBorrowData(JSONObject data) {
		try {
			capitalTotal = data.optDouble("capitalTotal");
			caNowTime = data.optLong("caNowTime");
			caValue = AppUtils.formatDecimal(data.optDouble("caValue"));
			exitFee = data.optDouble("exitFee");
			// The server key "feelv" is kept as feeRate and sent back under the same key to
			// ApplyExitActivity.
			feeRate = data.optDouble("feelv");
			repayTime = data.optLong("repayTime");
			JSONObject borrowObject = data.optJSONObject("borrow");
			JSONObject descObject = data.optJSONObject("desc");
			JSONArray planArray = data.optJSONArray("collectionList");
			parseBorrowInfo(borrowObject);
			tenderFragment.setHasPermission(isDetailMode);
			if (isDetailMode) {
				borrowDescFragment.showDetail(descObject);
				paybackFragment.bindPlanData(planArray, borrowInfo.timeLimit);
			} else {
				borrowDescFragment.showDetail(null);
				paybackFragment.bindPlanData(null, borrowInfo.timeLimitDay);
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		} catch (Exception e) {
			bidInfoContainer.setVisibility(View.VISIBLE);
			errorView.setMode(ErrorView.Mode.MODE_NORMAL);
		}
	}

	/**
	 * Maps the borrow object onto a fresh BidItem, replacing the previous one on each refresh. apr
	 * falls back to 0 before formatting, and outTime falls back to -1 when missing.
	 */
	private void parseBorrowInfo(JSONObject data) {
		borrowInfo = new BidItem();
		borrowInfo.name = data.optString("name");
		borrowInfo.id = data.optString("id");
		borrowInfo.status = data.optString("status");
		borrowInfo.apr = AppUtils.formatRate(data.optDouble("apr", 0));
		borrowInfo.isDay = data.optString("isday");
		borrowInfo.timeLimit = data.optString("time_limit");
		borrowInfo.timeLimitDay = data.optString("time_limit_day");
		borrowInfo.account = data.optDouble("account");
		borrowInfo.soldAccount = data.optDouble("account_yes");
		borrowInfo.pwd = data.optString("pwd");
		borrowInfo.fullVerifyTime = data.optLong("full_verifytime");
		borrowInfo.addTime = data.optLong("addtime");
		borrowInfo.bidPwd = data.optString("pwd");
		borrowInfo.outTime = data.optLong("out_time", -1);
		if (data.optInt("borrow_style") == 3
				|| data.optInt("borrow_style") != 2) {
		}
		// Progress is the sold share as a percentage. For example, account 10000 and account_yes
		// 2500 give 2500 / 10000 * 100 = 25. An account of 0 gives 0 instead of dividing by zero.
		if (data.optDouble("account") == 0)
			borrowInfo.progress = 0;
		else
			borrowInfo.progress = borrowInfo.soldAccount / borrowInfo.account * 100;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refreshHeader();
			}
		});
	}

	/**
	 * Runs after parseBorrowInfo. Setting interactive to false here keeps later resumes from
	 * showing the loading view.
	 */
	private void refreshHeader() {
		headerView.setTitle(borrowInfo.name);
		interactive = false;

		bidInfoContainer.setVisibility(View.VISIBLE);
		errorView.setMode(ErrorView.Mode.MODE_NORMAL);
		// The cast drops the fraction, so a capitalTotal of 1234.56 shows as "1234".
		investPrincipalText.setText((int) capitalTotal +"");
		accruedProfitText.setText(caValue);
		expectedReturnText.setText(borrowInfo.apr);
		verifyTimeText.setText(DateUtils.formatDateTime(borrowInfo.fullVerifyTime));
		// The text is the DateUtils.daysSince value for the add time, followed by a unit suffix.
		holdTimeText.setText(DateUtils.daysSince(borrowInfo.addTime) + "天");
	}

	@Override
	public void onClick(View v) {
		Bundle bundle;
		switch (v.getId()) {
		case R.id.ll_borrow_info:
			switchTab(TAB_BORROW_INFO);
			break;
		case R.id.ll_borrow_record:
			switchTab(TAB_BORROW_RECORD);
			break;
		case R.id.btn_join_now:
			// The branch continues only when AppUtils.isFastClick() returns true. A missing token
			// leads to login, and an open-account status that is empty or "0" leads to account
			// opening. Otherwise the bid screen gets the id, password and remaining amount;
			// account 10000 with 2500 sold passes 7500.
			if (AppUtils.isFastClick()) {
				if (TextUtils.isEmpty(session.getToken())) {
					openActivity(LoginActivity.class);
				} else if (TextUtils.isEmpty(session.getOpenAccountStatus())
						|| session.getOpenAccountStatus().equals("0")) {
					openActivity(OpenAccountActivity.class);
				} else {
					bundle = new Bundle();
					bundle.putString("id", borrowInfo.id);
					bundle.putString("pwd", borrowInfo.bidPwd);
					bundle.putDouble("money_leave", borrowInfo.account
							- borrowInfo.soldAccount);
					openActivity(bundle, BidJionActivity.class);
				}
			}
			break;
		case R.id.ll_payback_plan:
			switchTab(TAB_PAYBACK_PLAN);
			break;
		// Forwards the figures from the last successful parseBorrowData, plus
		// borrowInfo.timeLimit, and starts ApplyExitActivity with request code 3.
		case R.id.btn_auto_apply_exit:
			bundle = new Bundle();
			bundle.putString("id", tenderId);
			bundle.putDouble("capitalTotal", capitalTotal);
			bundle.putDouble("exitFee", exitFee);
			bundle.putDouble("feelv", feeRate);
			bundle.putLong("repayTime", repayTime);
			bundle.putString("caValue", caValue);
			bundle.putString("time_limit", borrowInfo.timeLimit);
			openActivityForResultWithExtras(ApplyExitActivity.class, 3, bundle);
			break;
		case R.id.ll_check_protocol:
			bundle = new Bundle();
			bundle.putString("type_from", "bid_auto");
			openActivity(bundle, PdfViewActivity.class);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 0 (Activity.RESULT_CANCELED) from any child started for a result closes
		// this screen too. Other codes leave it open, and onResume then refetches the details.
		if (resultCode == 0) {
			finish();
		}
	}
}
