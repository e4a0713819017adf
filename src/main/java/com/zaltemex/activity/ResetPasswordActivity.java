/*
 * Final step of password recovery: the caller passes phone_num, verify_code and type_from, and the
 * user enters the new password twice. Submitting posts the new password. type_from "trans" selects
 * the transaction-password title and endpoint; any other value, including none, resets the login
 * password. Both request methods send the same username, validcode and password parameters. On
 * result "00" both show a success toast, set result 0 and finish.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

public class ResetPasswordActivity extends BaseFragmentActivity {

	EditText etPasswordFirst;
	EditText etPasswordSecond;
	Button btnSubmit;

	String password;
	String confirmPassword;
	String verifyCode;
	String phoneNum;
	private String typeFrom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		initViews();
		initListeners();
	}

	@Override
	protected void initViews() {
		
		// The phone number and SMS code come only from the caller and are sent unchanged. They are
		// not entered on this screen.
		verifyCode = getIntent().getStringExtra("verify_code");
		typeFrom = getIntent().getStringExtra("type_from");
		phoneNum = getIntent().getStringExtra("phone_num");
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		etPasswordFirst = (EditText) findViewById(R.id.et_password_first);
		etPasswordSecond = (EditText) findViewById(R.id.et_password_second);
		btnSubmit = (Button) findViewById(R.id.btn_regist_now);
		
		// The same typeFrom test is repeated on submit to pick the endpoint, so the title always
		// matches the request.
		if(!TextUtils.isEmpty(typeFrom)&&typeFrom.equals("trans")){
			headerView.setTitle(getString(R.string.reset_trans_password));
		}else{
			headerView.setTitle(getString(R.string.reset_password));
		}
		
	}

	@Override
	protected void initListeners() {
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submit is handled only when AppUtils.isFastClick() returns true.
				if (AppUtils.isFastClick()) {
					password = etPasswordFirst.getText().toString().trim();
					confirmPassword = etPasswordSecond.getText().toString()
							.trim();

					// Both inputs are trimmed. If either is empty, or the two differ, a toast is
					// shown and nothing is sent. confirmPassword is used only for this comparison.
					if(TextUtils.isEmpty(password) ||
							TextUtils.isEmpty(confirmPassword)){
						ToastUtils.showToast(getString(R.string.enter_password_first));
					} else if(!password.equals(confirmPassword)){
						ToastUtils.showToast("两次输入的密码不一致");
					}else{
						if(!TextUtils.isEmpty(typeFrom)&&typeFrom.equals("trans")){
							resetTransPassword();
						}else{
							resetPassword();
						}
					}
				}
			}
		});
	}
	
	/**
	 * 找回登录密码
	 */
	private void resetPassword(){
		// Resets the login password with the phone number, code and new password.
		stringRequest = new StringRequest(
				Request.Method.POST,
				"https://www.p2p-platform.example/android/user/updatepwd.html",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if(response != null){
							try{
								JSONObject json = new JSONObject(response);
								String resultCode = json.optString("resultCode");// 判断返回的接口码，“00"为修改成功

								if (resultCode.equals("00")) {
									ToastUtils.showToast(R.string.reset_success);
									// Result code 0 with no data tells the caller the reset
									// succeeded.
									setResult(0);
									finish();
								} else {
									// The server's resultDesc explains the failure to the user.
									ToastUtils.showToast(json
											.optString("resultDesc"));
								}
							}catch(JSONException e){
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
					map.put("username", phoneNum);
					map.put("validcode", verifyCode);
					map.put("password", password);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return map;
			}
		};
		
		requestQueue.add(stringRequest);
	}
	
	/**
	 * 找回交易密码
	 */
	private void resetTransPassword(){
		// Same request as resetPassword except for the endpoint, which resets the transaction
		// password.
		stringRequest = new StringRequest(
				Request.Method.POST,
				"https://www.p2p-platform.example/android/user/wjjyPwd.html",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if(response != null){
							try{
								JSONObject json = new JSONObject(response);
								String resultCode = json.optString("resultCode");// 判断返回的接口码，“00"为修改成功

								if (resultCode.equals("00")) {
									ToastUtils.showToast(R.string.reset_success);
									// Ends the same way as the login-password reset: result 0,
									// then finish.
									setResult(0);
									finish();
								} else {
									ToastUtils.showToast(json
											.optString("resultDesc"));
								}
							}catch(JSONException e){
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
					map.put("username", phoneNum);
					map.put("validcode", verifyCode);
					map.put("password", password);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return map;
			}
		};
		
		requestQueue.add(stringRequest);
	}
}
