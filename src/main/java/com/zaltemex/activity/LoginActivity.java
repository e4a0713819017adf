/*
 * Signs the user in: submitLogin validates the trimmed phone and password, posts them, stores the
 * returned user in the session, and picks the next screen from the user's fuiou_status and the
 * type_from extra. fromType, read once in initViews, also changes what the back key and a result
 * from the register screen do: for gesture_verify, back opens MainActivity and a cancelled
 * register result leaves this screen open.
 */
package com.zaltemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	EditText phoneEdit;
	EditText passwordEdit;
	Button loginButton;
	TextView forgetPasswordView;
	TextView registerView;
	String fromType;

	private String phone;
	private String password;

	/**
	 * Ends with ?, but the credentials are sent in the POST body built by getParams, not appended
	 * to this URL.
	 */
	String loginUrl = "https://www.lending-app.example/android/user/login.html?";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initViews();
		initListeners();
	}

	@Override
	protected void initViews() {
		fromType = getIntent().getStringExtra("type_from");

		phoneEdit = (EditText) findViewById(R.id.et_login_phone);
		passwordEdit = (EditText) findViewById(R.id.et_login_password);

		loginButton = (Button) findViewById(R.id.btn_login_now);

		forgetPasswordView = (TextView) findViewById(R.id.tv_forget_password);
		registerView = (TextView) findViewById(R.id.tv_regist_foward);
	}

	@Override
	protected void initListeners() {
		loginButton.setOnClickListener(this);
		forgetPasswordView.setOnClickListener(this);
		registerView.setOnClickListener(this);
	}

	private void submitLogin() {
		// Both fields are trimmed, so input of only spaces counts as empty and is rejected before
		// any request.
		phone = phoneEdit.getText().toString().trim();
		password = passwordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.showToast(R.string.null_phone);
		} else if (TextUtils.isEmpty(password)) {
			ToastUtils.showToast(R.string.enter_password);
		} else {
			showRequestingDialog(R.string.requesting);
			stringRequest = new StringRequest(Request.Method.POST, loginUrl,
					new com.android.volley.Response.Listener<String>() {
						@Override
						public void onResponse(final String arg0) {
							if (arg0 != null) {
								try {
									// The dialog is hidden before parsing, so it closes even when
									// the body fails to parse and the catch shows getdata_fail.
									hideRequestingDialog();
									final JSONObject object = new JSONObject(
											arg0);
									if (object.optString("resultCode").equals(
											"00")) {
										final JSONObject jsonObj = object
												.optJSONObject("user");
										// The user object and its gesture_lock value are stored
										// before navigating, so the next screen can read them from
										// the session.
										session.saveUser(jsonObj);
										session.setGestureLock(jsonObj
												.optString("gesture_lock"));

										// fuiou_status 0 always goes to MainActivity. Otherwise
										// gesture_verify clears the gesture lock and opens
										// GestureEditActivity, gesture_edit clears it and opens
										// MainActivity, and any other or missing fromType just
										// closes this screen.
										if (jsonObj.optInt("fuiou_status") == 0) {
											openActivity(MainActivity.class);
											finish();
										} else {
											if (!TextUtils.isEmpty(fromType)
													&& fromType.equals("gesture_verify")) {
												session.setGestureLock("");
												openActivity(GestureEditActivity.class);
												finish();
											} else if (!TextUtils
													.isEmpty(fromType)
													&& fromType.equals("gesture_edit")) {
												session.setGestureLock("");
												openActivity(MainActivity.class);
												finish();
											} else {
												finish();
											}
										}
									} else if (object.optString("resultCode")
											.equals("01")) {
										// resultCode "01" shows the wrong-password message; any
										// other code besides "00" shows the server's resultDesc.
										ToastUtils
												.showToast(R.string.wrong_password);
									} else {
										ToastUtils.showToast(object
												.optString("resultDesc"));
									}

								} catch (final Exception e) {
									ToastUtils.showToast(R.string.getdata_fail);
								}
							} else {
								hideRequestingDialog();
							}
						}

					},
					new com.android.volley.Response.ErrorListener() {
						@Override
						public void onErrorResponse(final VolleyError arg0) {
							hideRequestingDialog();
							ToastUtils.showToast(R.string.getdata_fail);
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					final Map<String, String> params = new HashMap<String, String>();
					try {
						params.put("username", phone);
						params.put("password", password);
					} catch (final Exception e) {
						e.printStackTrace();
					}
					return params;
				}
			};
			requestQueue.add(stringRequest);
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btn_login_now:
			// Login is submitted only when AppUtils.isFastClick returns true, which gates repeated
			// taps.
			if (AppUtils.isFastClick()) {
				submitLogin();
			}
			break;
		case R.id.tv_forget_password:
			openActivity(PhoneVerifyActivity.class);
			break;
		case R.id.tv_regist_foward:
			// Request code 3 is not checked in onActivityResult; only the result code matters
			// there.
			openActivityForResult(RegistActivity.class, 3);
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Only back key-down is handled. For gesture_verify it opens MainActivity and consumes the
		// event; otherwise the activity finishes and the event still goes on to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!TextUtils.isEmpty(fromType)
					&& fromType.equals("gesture_verify")) {
				openActivity(MainActivity.class);
				finish();
				return true;
			} else {
				finish();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 0 is Activity.RESULT_CANCELED, which is also what a screen returns when it finishes
		// without setting a result; this screen then closes unless it was opened for
		// gesture_verify.
		if (resultCode == 0) {
			if (!TextUtils.isEmpty(fromType)
					&& fromType.equals("gesture_verify")) {

			} else {
				finish();
			}
		}
	}

}
