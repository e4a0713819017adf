/*
 * Shows one automatic bidding plan: a header, a rate, lock and term summary, two tabs backed by
 * fragments, and a join button. onCreate reads the intent extras, binds views and listeners, and
 * queues a POST for the plan, then attaches both tab fragments. Volley delivers the response on
 * the main thread after onCreate returns, so showPlan can use planFragment. loadPlan and its
 * callbacks switch llBidInfo and errorView between the loading, no-network, no-data and normal
 * states. showPlan fills the plan field that the join button reads. Whether type_from is
 * "my_invest" decides both whether the second tab works and which id is sent as plan_id.
 */
package com.zaltemex.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.fragment.AutoBidMatchFragment;
import com.zaltemex.fragment.AutoBorrowInfoFragment;
import com.zaltemex.model.BidItem;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.NetworkUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.ErrorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动投标计划
 */
public class BidAutoActivity extends BaseFragmentActivity implements View.OnClickListener {

	/** 计划 */
	AutoBorrowInfoFragment planFragment;
	/** 借款详情 */
	AutoBidMatchFragment detailFragment;
	
	private FragmentManager fragmentManager;
	
	/**
	 * Intent extras read in initViews. typeFrom decides whether the record tab is shown and
	 * clickable, and whether planId or bidId goes out as plan_id. bidId also seeds detailFragment.
	 */
	private String typeFrom;
	private String bidId;
	private String planId;
	private ImageView cloudLeft, cloudRight;
	
	/** 年化收益率 */
	TextView tvAnnualizedReturn, tvAnnualizedReturnAdd;
	TextView tvMoneyAmount;
	TextView tvDeadline;
	/** 立即加入 */
	Button btnJoinNow;
	/** 整个内容 */
	LinearLayout llBidInfo;
	
	/**
	 * Null until showPlan parses a successful response, and the join button opens nothing while it
	 * is null.
	 */
	BidItem plan;
	
	/**
	 * 计划详情和借款标的Tab(对应于AutoBorrowInfoFragment和AutoBidMatchFragment)
	 */
	LinearLayout llBorrowInfo;
	TextView tvBorrowInfo;
	View lineBorrowInfo;
	LinearLayout llBorrowRecord;
	TextView tvBorrowRecord;
	View lineBorrowRecord;
	/**
	 * Tab ids passed to switchTab; any other value matches no case and changes nothing.
	 */
	private final int TAB_INFO = 1;
	private final int TAB_RECORD = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bid_auto);

		fragmentManager = getSupportFragmentManager();
		initViews();
		initListeners();
		// loadPlan only queues the request here, so initFragments has created planFragment before
		// any response is handled.
		loadPlan();
		initFragments();
	}

	@Override
	protected void initViews() {
		typeFrom = getIntent().getStringExtra("type_from");
		bidId = getIntent().getStringExtra("bid_id");
		planId = getIntent().getStringExtra("plan_id");
		
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		headerView.setBackgroundWithDivider(R.color.common_color, View.GONE);
		headerView.setTitleColor(getResources().getColor(R.color.white));
		Drawable drawable = getResources().getDrawable(
				R.drawable.activity_back_white);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		headerView.setButtonBackground(ActivityHeaderView.HeaderButton.LEFT_FIRST, drawable);
		errorView = (ErrorView) findViewById(R.id.error_view);
		
		btnJoinNow = (Button) findViewById(R.id.btn_join_now);
		cloudLeft = (ImageView) findViewById(R.id.iv_yun1);
		cloudRight = (ImageView) findViewById(R.id.iv_yun2);
		// Each cloud drifts along translationX over the given number of milliseconds. The periods
		// of 10300 and 12500 differ, so the two clouds move out of step.
		startCloudAnimation(cloudLeft, 10300);
		startCloudAnimation(cloudRight, 12500);
		
		llBorrowInfo = (LinearLayout) findViewById(R.id.ll_borrow_info);
		llBidInfo = (LinearLayout) findViewById(R.id.ll_bid_info);
		tvBorrowInfo = (TextView) findViewById(R.id.tv_borrow_info);
		lineBorrowInfo = findViewById(R.id.line_borrow_info);
		llBorrowRecord = (LinearLayout) findViewById(R.id.ll_borrow_record);
		tvBorrowRecord = (TextView) findViewById(R.id.tv_borrow_record);
		
		tvMoneyAmount = (TextView) findViewById(R.id.tv_money_amount);
		tvDeadline = (TextView) findViewById(R.id.tv_deadline);
		tvAnnualizedReturn = (TextView) findViewById(R.id.tv_annualized_return);
		tvAnnualizedReturnAdd = (TextView) findViewById(R.id.tv_annualized_return_add);
		lineBorrowRecord = findViewById(R.id.line_borrow_record);
	}

	private void startCloudAnimation(View iv,int duration) {
		List<Animator> list = new ArrayList<Animator>();
		// The keyframes go -60, 6, -60 pixels, so each cycle ends where it began and repeats
		// without a jump.
		ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(iv,
				"translationX", -60f, 6f, -60f);
		objectAnimatorX.setDuration(duration);
		objectAnimatorX.setRepeatCount(ValueAnimator.INFINITE);
		objectAnimatorX.setRepeatMode(ValueAnimator.INFINITE);
		objectAnimatorX.start();

		list.add(objectAnimatorX);

		AnimatorSet animatorSet = new AnimatorSet();// 组合动画
		animatorSet.playTogether(list); // 设置动画
		animatorSet.setStartDelay(duration);// 设置开始延时时间
		animatorSet.start();
	}

	@Override
	protected void initListeners() {
		btnJoinNow.setOnClickListener(this);
		llBorrowInfo.setOnClickListener(this);
		llBorrowRecord.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Bundle bundle;
		switch(v.getId()) {
			case R.id.ll_borrow_info:
				switchTab(TAB_INFO);
				break;
			case R.id.ll_borrow_record:
				// The record tab only responds when the screen was opened from the user's own
				// investments. Elsewhere the tap is ignored, and initFragments also hides the tab.
				if(!TextUtils.isEmpty(typeFrom) && typeFrom.equals("my_invest"))  //我的投资
					switchTab(TAB_RECORD);
				break;
			case R.id.btn_join_now:
				// Continues only when AppUtils.isFastClick() returns true. A missing token then
				// leads to login, and an empty or "0" account status leads to account opening.
				// Otherwise the loaded plan's id is passed on with type_from "auto".
				if(AppUtils.isFastClick()){
					if (TextUtils.isEmpty(session.getToken())) {// 未登录状态
						openActivity(LoginActivity.class);
					} else {// 已登录
						if (TextUtils.isEmpty(session.getOpenAccountStatus()) || session.getOpenAccountStatus().equals("0")) {// 没有开户
							openActivity(OpenAccountActivity.class);
						} else if (plan != null) {// 开户
							bundle = new Bundle();
							bundle.putString("type_from", "auto");
							bundle.putString("id", plan.id);
							openActivity(bundle,BidJionActivity.class);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	private void initFragments() {
		planFragment = new AutoBorrowInfoFragment();
		// INVISIBLE rather than GONE keeps the tab's space in the row while it is hidden.
		if(!TextUtils.isEmpty(typeFrom) && typeFrom.equals("my_invest"))  //我的投资
			llBorrowRecord.setVisibility(View.VISIBLE);
		else
			llBorrowRecord.setVisibility(View.INVISIBLE);
		detailFragment = AutoBidMatchFragment.newInstance(bidId);
		// Both fragments are added once to the same container and stay attached; replace first drops
		// any restored with the activity. switchTab only shows one and hides the other.
		fragmentManager.beginTransaction().replace(R.id.ll_container_fragment, planFragment).add(R.id.ll_container_fragment, detailFragment).commit();
		// Starts on the plan tab, so detailFragment is hidden right after it is added.
		switchTab(TAB_INFO);
	}

	private void switchTab(int tabType) {
		switch(tabType) {
			case TAB_INFO:
				// The active tab gets common_color text and underline. The other tab gets
				// text_title text and a white underline, which blends into the background.
				fragmentManager.beginTransaction().show(planFragment).hide(detailFragment).commit();
				tvBorrowInfo.setTextColor(getResources().getColor(R.color.common_color));
				lineBorrowInfo.setBackgroundColor(getResources().getColor(R.color.common_color));
				tvBorrowRecord.setTextColor(getResources().getColor(R.color.text_title));
				lineBorrowRecord.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case TAB_RECORD:
				fragmentManager.beginTransaction().show(detailFragment).hide(planFragment).commit();
				tvBorrowRecord.setTextColor(getResources().getColor(R.color.common_color));
				lineBorrowRecord.setBackgroundColor(getResources().getColor(R.color.common_color));
				tvBorrowInfo.setTextColor(getResources().getColor(R.color.text_title));
				lineBorrowInfo.setBackgroundColor(getResources().getColor(R.color.white));
				break;
		}
	}
	
	/**
	 * 加载计划
	 */
	private void loadPlan() {
		// A network type of 0 is treated as offline: the content is hidden, the no-network view is
		// shown and no request is queued.
		if (NetworkUtils.getNetworkType(this) == 0) {
			llBidInfo.setVisibility(View.GONE);
			errorView.setMode(ErrorView.Mode.MODE_NO_NETWORK);
		} else {
			// interactive is inherited; when it is false, the current content stays visible while
			// the request runs.
			if (interactive) {
				llBidInfo.setVisibility(View.GONE);
				errorView.setMode(ErrorView.Mode.MODE_LOADING);
			}
			requestUrl = "https://www.lender.example/android/borrow/getPlan.html";
			stringRequest = new StringRequest(Request.Method.POST, requestUrl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							parseResponse(response);
						}

						public void parseResponse( final String response) {
							if (response == null)
								return;
							try {
								JSONObject obj = new JSONObject(response);
								// resultCode "00" fills the screen, and "04" only shows a toast
								// and leaves the views as they were. Any other code, like
								// unparsable JSON, switches to the no-data view.
								if (obj.optString("resultCode").equals("00")) {
									showPlan(obj);
								} else if(obj.optString("resultCode").equals("04")){   
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ToastUtils.showToast("您的登录信息已失效，请您重新登录");
										}
									});
								}else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											llBidInfo.setVisibility(View.GONE);
											errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
										}
									});
								}
							} catch (JSONException e) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										llBidInfo.setVisibility(View.GONE);
										errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
									}
								});
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Network or server failures show a toast and the same no-data view as
							// a bad result code.
							ToastUtils.showToast(R.string.getdata_fail);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									llBidInfo.setVisibility(View.GONE);
									errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
								}
							});
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					try {
						// With type_from "my_invest", the plan_id field carries planId; otherwise
						// it carries bidId, the same id handed to AutoBidMatchFragment.
						if(!TextUtils.isEmpty(typeFrom) && typeFrom.equals("my_invest"))    //我的投资
							params.put("plan_id", planId);
						else
							params.put("plan_id", bidId);
						// The token is only added when present, so a logged-out user can still
						// load the plan.
						if(!TextUtils.isEmpty(session.getToken()))
							params.put("token", session.getToken());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return params;
				}
			};
			requestQueue.add(stringRequest);
		}
	}
	
	/**
	 * 显示计划信息
	 */
	private void showPlan(JSONObject obj){
		try{
			// If the response has no plan object, objData is null and the first optString throws.
			// The empty catch swallows that, so plan is left holding only its type and the views
			// stay in their earlier state.
			JSONObject objData = obj.optJSONObject("plan");
			
			plan = new BidItem();
			plan.type = "auto";
			plan.apr = objData.optString("apr");
			plan.name = objData.optString("name");
			plan.id = objData.optString("id");
			plan.isUse = objData.optInt("is_use");
			plan.lock = objData.optInt("lock");
			plan.term = objData.optInt("term");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					llBidInfo.setVisibility(View.VISIBLE);
					errorView.setMode(ErrorView.Mode.MODE_NORMAL);
					tvAnnualizedReturn.setText(plan.apr);
					tvAnnualizedReturnAdd.setText("%");
					// lock and term are ints turned into text, so a lock of 3 shows as "3", and a
					// missing key shows "0" through optInt's default.
					tvMoneyAmount.setText(""+plan.lock);
					tvDeadline.setText(""+plan.term);
					headerView.setTitle(plan.name);
					// Hands the plan to the plan tab's fragment, which initFragments created
					// during onCreate.
					planFragment.showAutoCloseDay(plan);
				}
			});
		}catch(Exception e){}
	}
}
