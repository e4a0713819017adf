/*
 * Collects a suggestion and a phone or e-mail contact and posts them as form fields. initViews
 * must run before initListeners so the button exists when its listener is set. onClick validates
 * the two trimmed texts and stores them in fields. submitMessage's getParams then reads those
 * fields when Volley builds the request body.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseFragmentActivity implements  View.OnClickListener{
	Button commitButton;
	EditText suggestionInput;
	private String suggestionText;
	EditText contactInput;
	private String contactText;
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_message);
		initViews();
		initListeners();
	}

	@Override
	protected void initViews() {
		commitButton = (Button) findViewById(R.id.btn_commit);
		suggestionInput = (EditText) findViewById(R.id.et_sendsuggestion);
		contactInput = (EditText) findViewById(R.id.et_phone_mail);
	}

	@Override
	protected void initListeners() {
		commitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_commit:
			// Input is read only when AppUtils.isFastClick() returns true; otherwise the tap does
			// nothing.
			if (AppUtils.isFastClick()) {
				suggestionText = suggestionInput.getText().toString().trim();
				contactText = contactInput.getText().toString().trim();

				// The contact is checked first, so with both fields empty only the contact prompt
				// appears. Each break leaves the switch without submitting.
				if (TextUtils.isEmpty(contactText)) {
					ToastUtils.showToast("请填写联系电话或邮箱");
					break;
				}
				else if (TextUtils.isEmpty(suggestionText)) {
					ToastUtils.showToast("请填写您的建议");
					break;
				}

				submitMessage();

			}
			break;

		default:
			break;
		}
		
	}

	private void submitMessage() {
		
			requestUrl = "https://www.lender.example/android/user/addUserMessage.html"  ;
			stringRequest = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// Success needs resultCode to be exactly "00", which thanks the user and
					// closes the screen. Any other code, unparsable JSON or a network error shows
					// the same failure toast and leaves the input in place for another try.
					if (response == null) {
						return;
					}
					try {
						JSONObject jsonObj = new JSONObject(response);
						if (jsonObj.optString("resultCode").equals("00")) {
							ToastUtils.showToast(getString(R.string.ths_for_message));
							finish();
						} else {
							ToastUtils.showToast(R.string.getdata_fail);
						}
					} catch (JSONException ex) {
						ToastUtils.showToast(R.string.getdata_fail);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					ToastUtils.showToast(R.string.getdata_fail);
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					// Sent as the POST form fields "message" and "phone".
					Map<String, String> map = new HashMap<String, String>();
					try {
						map.put("message", suggestionText);
						map.put("phone", contactText);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return map;
				}
			};

			requestQueue.add(stringRequest);
		}


}
