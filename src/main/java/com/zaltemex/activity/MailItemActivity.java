/*
 * Shows one inbox message passed in the item extra and, if present, tells the server it has been
 * read. The Message fields are reused: id holds the title, sender the body text and content the
 * server-side message id sent with the read request. A failed read request shows a message, and a
 * non-"00" reply also closes the screen.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.model.Message;
import com.zaltemex.util.DateUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 站内消息详情
 */
public class MailItemActivity extends BaseFragmentActivity {
	Message mail;
	TextView nameView;
	TextView timeView;
	TextView contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_mail_item);
		initViews();
		initListeners();
	}

	@Override
	protected void initViews() {
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		// mail is null when no item extra was given; the views then stay empty and no request is
		// sent, so getParams never reads a null mail.
		mail = (Message) getIntent().getSerializableExtra("item");

		nameView = (TextView) findViewById(R.id.tv_mail_name);
		timeView = (TextView) findViewById(R.id.tv_mail_time);
		contentView = (TextView) findViewById(R.id.tv_mail_contant);

		if (mail != null) {
			nameView.setText(mail.getId());
			timeView.setText(DateUtils.formatDateTime(mail.getSentTime()));
			contentView.setText(mail.getSender());

			markAsRead();
		}

	}

	@Override
	protected void initListeners() {
	}

	/**
	 * 标记为已读
	 */
	private void markAsRead() {
		requestUrl = "https://www.lending-app.example/android/account/set.html";
		stringRequest = new StringRequest(
				Request.Method.POST,
				requestUrl,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(final String arg0) {
						try {
							if (arg0 != null) {
								final JSONObject jsonObj = new JSONObject(arg0);
								// Any resultCode other than "00" shows getdata_fail and closes the
								// screen; a body that is not JSON only shows the message.
								if (!jsonObj.optString("resultCode").equals(
										"00")) {
									ToastUtils.showToast(R.string.getdata_fail);
									finish();
								}
							}
						} catch (final JSONException e) {
							ToastUtils.showToast(R.string.getdata_fail);
						}
					}
				},
				new com.android.volley.Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError arg0) {
						ToastUtils.showToast(R.string.getdata_fail);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				final Map<String, String> params = new HashMap<String, String>();
				try {
					params.put("token", session.getToken());
					// The message id travels in the Message content field, which MailListActivity
					// fills from the list's id key.
					params.put("id", mail.getContent());
				} catch (final Exception e) {
					ToastUtils.showToast(R.string.getdata_fail);
				}
				return params;
			}
		};

		requestQueue.add(stringRequest);
	}
}
