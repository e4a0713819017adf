/*
 * Runs an online-service chat: a ListView of Event messages, headed by four preset questions,
 * above a ChatEditView input bar. A preset question only fills the input when the app holds a user
 * token, and opens LoginActivity otherwise. On SEND the text is added as a user message and posted
 * to the server by requestProblem. The answer comes back through addReplyMessage as a service
 * message. The messages list is shared by reference with ChatMsgAdapter, so each change to it is
 * followed by notifyDataSetChanged.
 */
package com.zaltemex.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.adapter.ChatMsgAdapter;
import com.zaltemex.model.Event;
import com.zaltemex.util.NetworkUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.ChatEditView;
import com.zaltemex.widget.MessageDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChattingActivity extends BaseFragmentActivity implements
		View.OnClickListener, ChatEditView.OnActionListener {

	private ListView listView;
	private TextView withdrawCashTimeView;
	private TextView rechargeArriveTimeView;
	private TextView vipStrongerView;
	private TextView payMoneyInfoView;
	private ChatEditView chatEditView;
	private View listHeader;
	
	/**
	 * Backs the adapter directly. Items are only appended here: user entries with fromService
	 * false, and server replies with fromService true and flagged.
	 */
	private List<Event> messages = new ArrayList<Event>();
	private ChatMsgAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_chatting);
		// initViews has to come first, since initListeners attaches click handlers to the header
		// views it finds.
		initViews();
		initListeners();
	}

	@Override
	protected void initViews() {
		getIntent().getStringExtra("userId");
		// The header is inflated on its own, so its four question views are looked up through
		// listHeader rather than through the activity layout.
		listHeader = LayoutInflater.from(this).inflate(R.layout.layout_online_service_head, null);
		listView = (ListView) findViewById(R.id.id_chat_listView);
		withdrawCashTimeView = (TextView) listHeader.findViewById(R.id.tv_withdraw_cash_time);
		rechargeArriveTimeView = (TextView) listHeader.findViewById(R.id.tv_recharge_arrive_time);
		vipStrongerView = (TextView) listHeader.findViewById(R.id.tv_vip_stronger);
		payMoneyInfoView = (TextView) listHeader.findViewById(R.id.tv_pay_money_info);
		chatEditView = (ChatEditView) findViewById(R.id.chat_edit_view);
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		headerView.setTitle(getString(R.string.online_service));
		// The header is added before setAdapter, the order older ListView versions require.
		listView.addHeaderView(listHeader);
		adapter = new ChatMsgAdapter(this, messages);
		listView.setAdapter(adapter);
		listView.setSelection(messages.size() - 1);
		chatEditView.populateMenu();
		// Registering this activity routes the input bar's TEXT, PHOTO and SEND actions to
		// onAction.
		chatEditView.setListener(this);
	}

	@Override
	protected void initListeners() {
		withdrawCashTimeView.setOnClickListener(this);
		rechargeArriveTimeView.setOnClickListener(this);
		vipStrongerView.setOnClickListener(this);
		payMoneyInfoView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Picking a preset question only copies its text into the input; nothing is sent until the
		// SEND action fires.
		if (app.hasUserToken()) {
			switch (v.getId()) {
			case R.id.tv_withdraw_cash_time:
				chatEditView.setText(getString(R.string.withdraw_cash_time_1));
				break;
			case R.id.tv_recharge_arrive_time:
				chatEditView.setText(getString(R.string.recharge_arrive_time_1));
				break;
			case R.id.tv_vip_stronger:
				chatEditView.setText(getString(R.string.vip_stronger_1));
				break;
			case R.id.tv_pay_money_info:
				chatEditView.setText(getString(R.string.pay_money_info_1));
				break;

			default:
				break;
			}
		} else {
			openActivity(LoginActivity.class);
		}
	}
	
	// 上传问题
	private void requestProblem(final String title) {
		// A network type of 0 is treated as offline; then only a toast is shown and no request is
		// queued.
		if (NetworkUtils.getNetworkType(this) == 0) {
			ToastUtils.showToast(R.string.offline_warn);
		} else {
			// requestUrl and stringRequest are inherited fields overwritten on each call; the
			// queue keeps its own reference to the request once added.
			requestUrl = "https://api.lending.example/android/user/findUserProblem.html";
			stringRequest = new StringRequest(Method.POST, requestUrl,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							handleResponse(response);
						}

						public void handleResponse(String response) {
							if (response != null) {
								try {
									JSONObject jsonObject = new JSONObject(response);
									// 解析返回数据
									String resultCode = jsonObject.optString("resultCode");
									JSONObject obj = null;
									// On code 00 the reply is the content of the problem object.
									// Any other code puts resultDesc into the chat, so a failure
									// still shows up as a service message.
									if (resultCode.equals("00")) {
										obj = jsonObject.optJSONObject("problem");
										addReplyMessage(obj.optString("content"));
									} else {
										addReplyMessage(jsonObject.optString("resultDesc"));
									}
								} catch (JSONException e) {
									ToastUtils
											.showToast(R.string.getdata_fail);
								}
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
					// The form body carries only the question text, under title.
					Map<String, String> params = new HashMap<String, String>();
					try {
						params.put("title", title);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return params;
				}
			};
			requestQueue.add(stringRequest);
		}
	}

	@Override
	public void onAction(ChatEditView.Action action, Object... params) {
		// TEXT opens MessageActivity. PHOTO asks for an evaluation, and both answers show the same
		// thanks toast. SEND posts the typed text.
		switch (action) {
		case TEXT:
			openActivity(MessageActivity.class);
			break;
		case PHOTO:
			final MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(getString(R.string.evaluate));
			dialog.setMessage(R.string.bot_problem);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setConfirmButton(R.string.yes, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ToastUtils.showToast(getString(R.string.ths_for_message));
					dialog.dismiss();
				}
			});
			dialog.setCancelButton(R.string.no, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ToastUtils.showToast(getString(R.string.ths_for_message));
					dialog.dismiss();
				}
			});
			dialog.show();
			break;

		// on send button clicked
		case SEND:
			// params[0] is cast to the typed text. The message is shown locally before the request
			// so it appears at once. When isNetworkAvailable reports no network, nothing is added
			// or sent.
			if (params != null) {
				String text = (String) params[0];
				if (NetworkUtils.isNetworkAvailable(app)) {
					Event event = new Event();
					event.setFromService(false);
					event.setDate(new Date());
					event.setTitle(text);
					messages.add(event);
					adapter.notifyDataSetChanged();
					listView.setSelection(messages.size() - 1);
					requestProblem(text);
					// toggleSoftInput flips the keyboard state, so when the keyboard is showing
					// after typing this hides it.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Unlike the SEND path, this does not call setSelection, so the list is not scrolled to the
	 * new reply.
	 */
	private void addReplyMessage(String message) {
		Event event = new Event();
		event.setFromService(true);
		event.setDate(new Date(System.currentTimeMillis()));
		event.setTitle(message);
		event.setFlagged(true);
		messages.add(event);
		adapter.notifyDataSetChanged();
	}
	
}
