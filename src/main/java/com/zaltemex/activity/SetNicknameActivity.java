/*
 * Edits the user's nickname. A TextWatcher keeps the latest text in nickname, cuts input beyond
 * ten characters and greys the submit button for texts shorter than two. The click handler sends
 * whatever non-empty text is held. A "00" reply returns the name to the caller under "nickname"
 * and closes the screen.
 */
package com.zaltemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

/**
 * 设置昵称
 */
public class SetNicknameActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	Button submitButton;
	EditText nicknameEdit;

	/**
	 * Latest text from onTextChanged, shared by the watcher, onClick and getParams; null until the
	 * user first types, which onClick checks for.
	 */
	private CharSequence nickname;
	/**
	 * Bounds used by afterTextChanged: at least 2 characters for the active button style, at most
	 * 10 kept.
	 */
	private final int minLength = 2;
	private final int maxLength = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_nickname);
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		initViews();
		initListeners();
	}

	@Override
	protected void initViews() {

		submitButton = (Button) findViewById(R.id.btn_set_nickname);
		nicknameEdit = (EditText) findViewById(R.id.et_nickname);
	}

	@Override
	protected void initListeners() {

		submitButton.setOnClickListener(this);

		nicknameEdit.addTextChangedListener(new TextWatcher() {

			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				nickname = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// The empty check runs first, and the later minLength check may override it. For
				// example, one character first gets the active style, then the gray one, so only
				// lengths 2 to 10 end up active.
				if (nickname.length() == 0) {
					submitButton.setBackgroundResource(R.drawable.radius_3dp_gray);
					submitButton.setText(getResources().getString(R.string.have_not_set));
				} else {
					submitButton.setBackgroundResource(R.drawable.radius_3dp);
					submitButton.setText(getResources().getString(R.string.set));
				}

				selectionStart = nicknameEdit.getSelectionStart();
				selectionEnd = nicknameEdit.getSelectionEnd();


				if (nickname.length() > maxLength) {
					ToastUtils.showToast("不能长于10个字");
					// Removes the character just before the cursor. For example, typing an
					// eleventh character at the end gives selection 11..11 and deletes range
					// 10..11. Editing s here fires the watcher again with the shortened text.
					s.delete(selectionStart - 1, selectionEnd);
				}
				if (nickname.length() < minLength){
					submitButton.setBackgroundResource(R.drawable.radius_3dp_gray);
					submitButton.setText(getResources().getString(R.string.have_not_set));
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_set_nickname:
			// The click requires only a non-empty name; minLength changes the button's look but
			// not whether this request is sent.
			if (nickname != null && nickname.length() > 0) {
				if (AppUtils.isFastClick()) {
					requestUpdateNickname();
				}
			}
			break;
		default:
			break;

		}
	}

	/**
	 * 修改昵称
	 */
	private void requestUpdateNickname() {
		requestUrl = "https://www.loanservice.example/android/user/updateNickname.html";
		stringRequest = new StringRequest(Request.Method.POST, requestUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						handleResponse(response);
					}

					public void handleResponse(String response) {
						try {

							if (response != null) {
								JSONObject jsonObject = new JSONObject(response);
								if (jsonObject.optString("resultCode").equals("00")) {
									// The new name goes back in the result intent along with
									// RESULT_CANCELED. A non-"00" reply or bad JSON leaves the
									// screen open with no toast.
									Bundle bundle = new Bundle();
									Intent intent = new Intent();
									bundle.putString("nickname", String.valueOf(nickname));
									intent.putExtras(bundle);
									setResult(RESULT_CANCELED, intent);
									SetNicknameActivity.this.finish();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.getdata_fail);
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				try {
					map.put("token", session.getToken());
					// String.valueOf turns the held text into a string at the moment Volley builds
					// the body.
					map.put("nickname", String.valueOf(nickname));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return map;
			}
		};
		requestQueue.add(stringRequest);
	}

}
