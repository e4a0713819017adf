/*
 * Registration screen: the user enters a phone number, an SMS code, a password and an optional
 * referrer. sendVerifyCode asks the server for the code and regist submits the form. Both copy the
 * input into fields before building a Volley POST whose getParams reads those fields; each has a
 * 10-second timeout and no retries. A confirmed SMS send starts countdownHandler, which disables
 * the code button and counts down before restoring it. A successful registration stores the
 * returned token and opens the main screen.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseFragmentActivity
implements View.OnClickListener{

	EditText etPhone;
	EditText etVerifyCode;
	EditText etPassword;
	EditText etReferee;
	CheckBox cbAgreeProtocol;
	ImageView ivDeletePhone;
	TextView tvGetVerifyCode;
	TextView tvProtocol;
	TextView tvGoLogin;
	Button btnRegistNow;
	/**
	 * Mirrors the agreement checkbox. regist refuses to proceed while this is false.
	 */
	private boolean agreeProtocol = false;

	/**
	 * Seconds left before the code can be requested again. Each tick decrements it, and it is
	 * reset to 60 when the countdown ends.
	 */
	private int countdownSeconds = 60;

	String sendSmsUrl = "https://www.p2p-platform.example/android/user/sendSms.html?";
	String registerUrl = "https://www.p2p-platform.example/android/user/register.html?";

	private String phone;
	private String password;
	private String validCode;
	private String inviteUsername;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		initViews();
		initListeners();
	}

	@Override
	protected void initViews() {
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		etPhone = (EditText) findViewById(R.id.et_regist_phone);
		etVerifyCode = (EditText) findViewById(R.id.et_identify_code);
		etPassword = (EditText) findViewById(R.id.et_password);
		etReferee = (EditText) findViewById(R.id.et_referee);
		cbAgreeProtocol = (CheckBox) findViewById(R.id.cb_agree_protocol);
		ivDeletePhone = (ImageView) findViewById(R.id.iv_delete_phone);
		tvGetVerifyCode = (TextView) findViewById(R.id.tv_get_regist_verify_code);
		tvProtocol = (TextView) findViewById(R.id.tv_zaltemex_protocol);
		tvGoLogin =(TextView) findViewById(R.id.tv_go_login);
		btnRegistNow = (Button) findViewById(R.id.btn_regist_now);
	}

	@Override
	protected void initListeners() {
		ivDeletePhone.setOnClickListener(this);
		tvGetVerifyCode.setOnClickListener(this);
		tvProtocol.setOnClickListener(this);
		btnRegistNow.setOnClickListener(this);
		tvGoLogin.setOnClickListener(this);

		cbAgreeProtocol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				agreeProtocol = isChecked;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_regist_now://立即注册
			// Each guarded action runs only when AppUtils.isFastClick() returns true.
			if(AppUtils.isFastClick()){
				regist();
			}
			break;
		case R.id.tv_zaltemex_protocol://注册协议
			if(AppUtils.isFastClick())
			{
				Bundle bundle = new Bundle();
				bundle.putString("url", "https://www.p2p-platform.example/protocol.html");
				openActivity(bundle, WebActivity.class);
			}
			break;
		case R.id.iv_delete_phone://清空手机号
			etPhone.setText("");
			break;
		case R.id.tv_get_regist_verify_code://获取验证码
			if(AppUtils.isFastClick()){
				sendVerifyCode();
			}
			break;
		case R.id.tv_go_login://去登录
			// The registration screen is finished so that going back from login does not return
			// here.
			openActivity(LoginActivity.class);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 发送验证码
	 */
	private void sendVerifyCode(){
		// Stored in a field because getParams reads it later, when Volley builds the request body.
		phone = etPhone.getText().toString().trim();

		if(TextUtils.isEmpty(phone)){
			ToastUtils.showToast(R.string.null_phone);
		} else if (phone.length() != 11) {
			ToastUtils.showToast(R.string.error_phone);
		} else {
			stringRequest = new StringRequest(
					Request.Method.POST,
					sendSmsUrl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (response != null) {
								try {
									JSONObject json = new JSONObject(response);
									String resultCode = json.optString("resultCode");// 判断返回的接口码，“00"为发送成功

									if (resultCode.equals("00")) {
										ToastUtils
										.showToast(R.string.send_autocode_success);
										// The countdown starts only after the server confirms the
										// send. The first tick arrives one second later.
										countdownHandler.sendEmptyMessageDelayed(
												18, 1000);
									} else {
										ToastUtils.showToast(R.string.getdata_fail);
									}
								} catch (JSONException e) {
									ToastUtils.showToast(R.string.getdata_fail);
								}
							}
						}
					},
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							ToastUtils.showToast(R.string.getdata_fail);
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> map = new HashMap<String, String>();

					try {
						map.put("phone", phone);
					} catch (Exception e) {
						e.printStackTrace();
					}

					return map;
				}
			};

			// Sets a 10-second timeout with 0 retries and backoff 1.0. A timed-out send is
			// reported as failed rather than posted again.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
					0, 1.0f));

			requestQueue.add(stringRequest);
		}
	}

	/**
	 * 验证码倒计时Handler
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Trace from 60: the first tick shows "59s" and each later tick lowers the number by
			// one. At 1 the next tick brings it to 0, and that tick schedules the end message
			// instead of another tick.
			case 18:// 倒计时中
				countdownSeconds--;

				if (countdownSeconds > 0) {
					countdownHandler.sendEmptyMessageDelayed(
							18, 1000);
					tvGetVerifyCode.setEnabled(false);
					tvGetVerifyCode.setTextColor(getResources().getColor(
							R.color.text_content_color));
					tvGetVerifyCode.setText("重新发送" + countdownSeconds + "s");
				} else {
					// At zero the finishing message is posted one second later, so the button
					// re-enables about 61 seconds after the send.
					countdownHandler.sendEmptyMessageDelayed(
							19, 1000);
				}
				break;
			case 19:// 倒计时结束
				// Reset so the next successful send counts down from 60 again.
				countdownSeconds = 60;
				tvGetVerifyCode.setEnabled(true);
				tvGetVerifyCode.setTextColor(getResources().getColor(
						R.color.common_color));
				tvGetVerifyCode
				.setText(getString(R.string.get_identifying_code));
				break;
			}
		}
	};

	/**
	 * 注册
	 */
	private void regist(){
		// Checks run in order: agreement, phone, SMS code, password. The first failure shows a
		// toast and stops. The referrer may be empty and is sent as an empty string.
		if (!agreeProtocol) {
			ToastUtils.showToast(R.string.please_agree_protocol);
		} else {
			phone = etPhone.getText().toString().trim();
			validCode = etVerifyCode.getText().toString().trim();
			password = etPassword.getText().toString().trim();
			inviteUsername = etReferee.getText().toString().trim();

			if (TextUtils.isEmpty(phone)) {
				ToastUtils.showToast(R.string.null_phone);
			} else if (phone.length() != 11) {
				ToastUtils.showToast(R.string.error_phone);
			} else if (TextUtils.isEmpty(validCode)) {
				ToastUtils.showToast(R.string.please_input_sms);
			} else if (TextUtils.isEmpty(password)) {
				ToastUtils.showToast(R.string.enter_password);
			} else {
				stringRequest = new StringRequest(
						Request.Method.POST,
						registerUrl,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								if (response != null) {
									try {
										JSONObject json = new JSONObject(response);

										String resultCode = json.optString("resultCode");// 判断返回的接口码，“00"为返回正确

										if (resultCode.equals("00")) {
											// The token is saved before MainActivity opens, and
											// this screen is finished.
											session.saveToken(json.optString("token"));
											openActivity(MainActivity.class);
											finish();
										} else {
											// The server's resultDesc text is shown as-is.
											ToastUtils.showToast(json.optString("resultDesc"));
										}
									} catch (JSONException e) {
										// A body that is not valid JSON is only logged, and the
										// user sees no message.
										e.printStackTrace();
									}
								}
							}
						},
						new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								if (error.networkResponse != null) {
									int code = error.networkResponse.statusCode;
								}
								ToastUtils.showToast(R.string.getdata_fail);
							}
						}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> map = new HashMap<String, String>();
						
						try {
							map.put("phone", phone);
							map.put("password", password);
							map.put("validCode", validCode);
							map.put("inviteusername", inviteUsername);
						} catch (Exception e) {
							e.printStackTrace();
						}

						return map;
					}
				};

				stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
						0, 1.0f));

				requestQueue.add(stringRequest);
			}
		}
	}
	
}
