/*
 * Shows the newcomer experience bid: rate, term, amount and expected return, two tabs backed by
 * fragments, and a join button that tenders after a payment password is entered. For a logged-in
 * user, loadExperience fetches the details on create and on every restart, keeps the whole
 * response in experience, fills the views and decides whether the join button is enabled. The join
 * button routes through login, account opening or the password dialog. The dialog's confirm calls
 * submitTender, which posts the password with experMoney and experInterest taken from experience.
 * A logged-out user gets an enabled button that leads to login.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.fragment.BorrowInfoFragment;
import com.zaltemex.fragment.BorrowRecordFragment;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.NetworkUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.PasswordInputDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投资新手体验标
 */
public class BidExerienceActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private TextView tvMoneyAmount, tvReturn;
	/** 支付密码 */
	private String password;
	/**
	 * Whole successful response of loadExperience, from which submitTender reads experMoney and
	 * experInterest. It stays null until such a response arrives.
	 */
	private JSONObject experience;
	/** 标的 */
	BorrowInfoFragment infoFragment;
	/** 投标记录 */
	BorrowRecordFragment recordFragment;
	private FragmentManager fragmentManager;

	/**
	 * 标的信息和投标记录Tab（对应于BorrowInfoFragment和BorrowRecordFragment）
	 */
	private LinearLayout llInfoTab, llRecordTab;
	private TextView tvInfoTab, tvRecordTab;
	private View lineInfoTab, lineRecordTab;
	private Button btnJoinNow;
	/** 年化收益率 */
	private TextView tvAnnualizedReturn;
	/** 投资期限 */
	private TextView tvDeadline;

	private final int TAB_INFO = 1;
	private final int TAB_RECORD = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bid_experience);
		fragmentManager = getSupportFragmentManager();
		initViews();
		initFragments();
		initListeners();
		// Details are requested only for a logged-in user. Otherwise the join button opens the
		// login screen, and onRestart requests them once the user is back.
		if (app.hasUserToken())
			loadExperience();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-evaluated on each return, since the login state may have changed while another
		// activity was on top.
		btnJoinNow.setEnabled(!app.hasUserToken());
		if (app.hasUserToken())
			loadExperience();
	}

	@Override
	protected void initViews() {
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		llInfoTab = (LinearLayout) findViewById(R.id.ll_borrow_info);
		llRecordTab = (LinearLayout) findViewById(R.id.ll_borrow_record);
		tvInfoTab = (TextView) findViewById(R.id.tv_borrow_info);
		tvRecordTab = (TextView) findViewById(R.id.tv_borrow_record);
		tvAnnualizedReturn = (TextView) findViewById(R.id.tv_annualized_return);
		tvDeadline = (TextView) findViewById(R.id.tv_deadline);
		tvReturn = (TextView) findViewById(R.id.tv_return);
		tvMoneyAmount = (TextView) findViewById(R.id.tv_money_amount);
		lineInfoTab = findViewById(R.id.line_borrow_info);
		lineRecordTab = findViewById(R.id.line_borrow_record);
		btnJoinNow = (Button) findViewById(R.id.btn_join_now);
		// Logged in, it stays disabled until loadExperience receives an experMoney above zero.
		btnJoinNow.setEnabled(!app.hasUserToken());
	}

	@Override
	protected void initListeners() {
		llInfoTab.setOnClickListener(this);
		llRecordTab.setOnClickListener(this);
		btnJoinNow.setOnClickListener(this);
	}

	private void initFragments() {
		infoFragment = new BorrowInfoFragment();
		// Created with an empty string and true as its arguments; loadExperience later calls
		// setHasPermission(true) on it.
		recordFragment = BorrowRecordFragment.newInstance("", true);
		fragmentManager.beginTransaction()
				.add(R.id.ll_container_fragment, infoFragment)
				.add(R.id.ll_container_fragment, recordFragment).commit();
		// Starts on the info tab, so recordFragment is hidden right after it is added.
		switchTab(TAB_INFO);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_borrow_info:
			switchTab(TAB_INFO);
			break;
		case R.id.ll_borrow_record:
			switchTab(TAB_RECORD);
			break;
		case R.id.btn_join_now:
			// Continues only when AppUtils.isFastClick() returns true. A missing session token
			// then leads to login, and an empty or "0" account status leads to account opening,
			// before any password is asked for.
			if (AppUtils.isFastClick()) {
				if (TextUtils.isEmpty(session.getToken())) {// 未登录状态
					openActivity(LoginActivity.class);
				} else {// 已登录
					if (TextUtils.isEmpty(session.getOpenAccountStatus())
							|| session.getOpenAccountStatus().equals("0")) {// 没有开户
						openActivity(OpenAccountActivity.class);
					} else {
						showPasswordDialog();
					}
				}
			}
			break;
		}
	}

	private void switchTab(int tabType) {
		switch (tabType) {
		case TAB_INFO:
			fragmentManager.beginTransaction().show(infoFragment)
					.hide(recordFragment).commit();
			// The selected tab's text and underline use common_color, while the other tab gets
			// text_title text and a white underline.
			tvInfoTab.setTextColor(getResources().getColor(
					R.color.common_color));
			lineInfoTab.setBackgroundColor(getResources().getColor(
					R.color.common_color));
			tvRecordTab.setTextColor(getResources().getColor(
					R.color.text_title));
			lineRecordTab.setBackgroundColor(getResources().getColor(
					R.color.white));
			break;
		case TAB_RECORD:
			fragmentManager.beginTransaction().show(recordFragment)
					.hide(infoFragment).commit();
			tvRecordTab.setTextColor(getResources().getColor(
					R.color.common_color));
			lineRecordTab.setBackgroundColor(getResources().getColor(
					R.color.common_color));
			tvInfoTab.setTextColor(getResources().getColor(R.color.text_title));
			lineInfoTab.setBackgroundColor(getResources().getColor(
					R.color.white));
			break;
		}
	}

	private void showPasswordDialog() {
		final PasswordInputDialog dialog = new PasswordInputDialog(this, null,
				null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setConfirmButton(R.string.confirm, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed on confirm either way, so an empty entry ends the
				// attempt with a toast and the user must tap join again.
				if (TextUtils.isEmpty(dialog.getTransPassword())) {
					ToastUtils.showToast("请输入密码");
				} else {
					// Kept in the field because submitTender's getParams reads it when Volley
					// builds the request body.
					password = dialog.getTransPassword();
					submitTender();
				}
				dialog.dismiss();
			}
		});
		dialog.setCancelButton(R.string.cancle, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 加载新手专享
	 */
	private void loadExperience() {

		// Offline only shows a toast, and the views keep whatever they held before.
		if (NetworkUtils.getNetworkType(this) == 0) {
			ToastUtils.showToast(R.string.offline_warn);
		} else {
			requestUrl = "https://www.lender.example/android/borrow/exper_detail.html";
			stringRequest = new StringRequest(Request.Method.POST, requestUrl,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							parseResponse(response);
						}

						public void parseResponse(final String response) {
							try {
								if (response == null) {
									return;
								}
								JSONObject obj = new JSONObject(response);
								// On "00", the response is kept for submitTender before the views
								// are filled. Any other code, or unparsable JSON, only shows a
								// toast and leaves the button as it was.
								if (obj.optString("resultCode").equals("00")) {
									experience = obj;
									tvAnnualizedReturn.setText(obj
											.optString("tender_apr"));
									tvDeadline.setText(obj
											.optString("tender_day"));
									tvMoneyAmount.setText(obj
											.optString("experMoney"));
									recordFragment.setHasPermission(true);
									// optInt reads the amount as a number, so "100" enables the
									// button. "0", a missing key or non-numeric text all give 0,
									// which greys the button out with white text.
									if(obj.optInt("experMoney")>0){
										btnJoinNow.setBackgroundColor(getResources().getColor(R.color.common_color));
										btnJoinNow.setEnabled(true);
									}else{
										btnJoinNow.setBackgroundColor(getResources().getColor(R.color.text_content_color));
										btnJoinNow.setTextColor(getResources().getColor(R.color.white));
										btnJoinNow.setEnabled(false);
									}
									// The interest text is shown with 元 appended as its unit.
									tvReturn.setText(obj
											.optString("experInterest")
											+ "元");

								} else {
									ToastUtils.showToast(R.string.getdata_fail);
								}
							} catch (JSONException e) {
								ToastUtils.showToast(R.string.getdata_fail);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							ToastUtils.showToast(R.string.getdata_fail);
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					// Both callers, onCreate and onRestart, reach this only after
					// app.hasUserToken() returned true.
					Map<String, String> params = new HashMap<String, String>();
					try {
						// The token is sent without a check. This request is only made from
						// onCreate after app.hasUserToken() returned true.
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
	 * Submits the tender with the password from the dialog and the experMoney and experInterest
	 * shown by loadExperience.
	 */
	private void submitTender() {
		// Reached only from the password dialog's confirm, and only with a non-empty password.
		requestUrl = "https://www.lender.example/android/borrow/experTender.html";
		stringRequest = new StringRequest(Request.Method.POST, requestUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						parseResponse(response);
					}

					public void parseResponse(final String response) {
						if (response == null) {
							return;
						}
						try {
							JSONObject obj = new JSONObject(response);
							// Success opens BidJoinSuccessActivity; otherwise the server's
							// resultDesc becomes the toast text.
							if (obj.optString("resultCode").equals("00")) {
								openActivity(BidJoinSuccessActivity.class);
							} else {
								ToastUtils.showToast(obj
										.optString("resultDesc"));
							}
						} catch (JSONException e) {
							ToastUtils.showToast(R.string.getdata_fail);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.getdata_fail);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				try {
					params.put("token", session.getToken());
					params.put("paypassword", password);
					// experience is set in loadExperience's success branch, the same branch that
					// enables the button for a logged-in user once experMoney is above zero.
					params.put("experMoney", experience.optString("experMoney"));
					params.put("experInterest", experience.optString("experInterest"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return params;
			}
		};
		requestQueue.add(stringRequest);
	}
}
