/*
 * Lists inbox messages page by page in a pull-to-refresh list, switching an ErrorView between
 * loading, no-network, error, no-data and normal modes. onCreate builds the empty adapter and
 * requests page 1; the refresh listener sets pageIndex and loadMore before each requestMailList
 * call, and parseMailList fills mailList and notifies the adapter. Tapping a row marks it read
 * locally and opens MailItemActivity with that Message.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.adapter.TemplateAdapter;
import com.zaltemex.model.Message;
import com.zaltemex.util.DateUtils;
import com.zaltemex.util.NetworkUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.ErrorView;
import com.zaltemex.widget.PullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 站内消息列表
 */
public class MailListActivity extends BaseFragmentActivity {
	PullListView pullList;
	List<Message> mailList;
	TemplateAdapter adapter;
	boolean loadMore = false;
	private int pageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_listview);
		initViews();
		initListeners();
		requestMailList();
	}

	@Override
	protected void initViews() {
		mailList = new ArrayList<Message>();
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		headerView.setTitle(getString(R.string.mail_inner));

		pullList = (PullListView) findViewById(R.id.plv_common);
		errorView = (ErrorView) findViewById(R.id.error_view);
		// The adapter is created here around the still-empty mailList, so the list has its adapter
		// before the first response; later calls only notify it.
		updateAdapter();
	}

	@Override
	protected void initListeners() {
		pullList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list index is position minus one, so the row at position 1 uses mailList
				// index 0. Setting link to "1" switches that row to the read background at once,
				// before the detail screen marks it read on the server.
				mailList.get(position - 1).setLink("1");
				adapter.notifyDataSetChanged();

				Bundle bundle = new Bundle();
				bundle.putSerializable("item", mailList.get(position - 1));
				openActivity(bundle, MailItemActivity.class);
			}

		});

		pullList.setOnRefreshListener(new PullListView.OnRefreshListener() {

			@Override
			public void onRefresh(boolean type) {
				if (type) { // 顶下拉刷新
					loadMore = false;
					pageIndex = 1;
					requestMailList();
				} else { // 上提加载
					loadMore = true;
					pageIndex++;
					requestMailList();
				}
			}

		});
	}

	private void updateAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new TemplateAdapter(this, R.layout.item_mail, mailList) {

				@Override
				public void bindView(int position, Object holder,
						Object object) {
					bindView(position, (MailHolder) holder, (Message) object);
				}

				@Override
				public Object createHolder(View view) {
					return newHolder(view);
				}

				public MailHolder newHolder(View view) {
					return new MailHolder(view);
				}

				public void bindView(int position, MailHolder holder,
						Message object) {
					holder.senderView.setText(object.getId());
					holder.timeView.setText(DateUtils.formatDate(object
							.getSentTime()));
					holder.contentView.setText(object.getSender());
					// link holds the server's status string: "0" means unread and gets a white
					// background, any other value the activity_bg colour.
					if (object.getLink().equals("0")) {
						// 未读
						holder.layoutView.setBackground(MailListActivity.this.getResources()
								.getDrawable(R.color.white));
					} else {
						holder.layoutView.setBackground(MailListActivity.this.getResources()
								.getDrawable(R.color.activity_bg));
					}
				}
			};
			pullList.setAdapter(adapter);
		}

	}

	/**
	 * 查询消息列表
	 */
	private void requestMailList() {
		// Network type 0 shows the no-network view and skips the request entirely.
		if (NetworkUtils.getNetworkType(this) == 0) {
			pullList.setVisibility(View.GONE);
			errorView.setMode(ErrorView.Mode.MODE_NO_NETWORK);
		} else {

			// While interactive is true, the list is hidden behind the loading view; parseMailList
			// clears the flag after the first successful display, so later refreshes keep the list
			// visible.
			if (interactive) {
				pullList.setVisibility(View.GONE);
				errorView.setMode(ErrorView.Mode.MODE_LOADING);
			}

			requestUrl = "https://www.lending-app.example/android/account/box.html";
			stringRequest = new StringRequest(
					Request.Method.POST,
					requestUrl,
					new com.android.volley.Response.Listener<String>() {
						@Override
						public void onResponse(final String arg0) {
							if (arg0 != null) {
								// The refresh indicator is reset before parsing, so it stops even
								// when the body is not valid JSON.
								hideRefresh();
								try {
									final JSONObject json = new JSONObject(arg0);
									// A resultCode other than "00" leaves the list and views
									// unchanged.
									if (json.optString("resultCode").equals(
											"00")) {
										parseMailList(json
												.optJSONArray("msgList"));
									}
								} catch (final JSONException e) {
									ToastUtils.showToast(R.string.getdata_fail);
								}
							}
						}
					},
					new com.android.volley.Response.ErrorListener() {
						@Override
						public void onErrorResponse(final VolleyError arg0) {
							hideRefresh();
							// Any network failure replaces the list with the error view, whether
							// the request was a refresh or a pull-up.
							pullList.setVisibility(View.GONE);
							errorView.setMode(ErrorView.Mode.MODE_ERROR);
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					final Map<String, String> params = new HashMap<String, String>();
					try {
						params.put("token", session.getToken());
						params.put("page", String.valueOf(pageIndex));
					} catch (final Exception e) {
						ToastUtils.showToast(R.string.getdata_fail);
					}
					return params;
				}
			};

			requestQueue.add(stringRequest);
		}
	}

	private void parseMailList(JSONArray array) {
		try {
			// length is capped at 10 only for the checks below; every row in the array is still
			// added.
			int length = array.length() > 10 ? 10 : array.length();
			// An empty first page or refresh shows the no-data view. An empty pull-up page falls
			// through and only turns hasMore off. For example, 4 rows on page 2 are appended and
			// pull-up loading stops.
			if (length < 1 && !loadMore) {
				pullList.setVisibility(View.GONE);
				errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
			} else {
				if (length < 10) {
					pullList.setHasMore(false);
				}
				if (!loadMore) {
					mailList.clear();
				}
				for (int i = 0; i < array.length(); i++) {
					final Message item = new Message();
					final JSONObject jsonObj = array.getJSONObject(i);
					// id gets the name, sender the content, content the server id used by the read
					// request, and link the read status.
					item.setId(jsonObj.optString("name"));
					item.setSender(jsonObj.optString("content"));
					item.setSentTime(jsonObj.optLong("addtime"));
					item.setContent(jsonObj.optString("id"));
					item.setLink(jsonObj.optString("status"));
					mailList.add(item);
				}

				if (interactive) {
					pullList.setVisibility(View.VISIBLE);
					errorView.setMode(ErrorView.Mode.MODE_NORMAL);
					interactive = false;
				}

				updateAdapter();
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Posts pullList.reset to the UI thread, so both Volley callbacks can call it.
	 */
	protected void hideRefresh() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pullList.reset();
			}
		});
	}

	/**
	 * Caches the row's three text views and the layout whose background shows read or unread.
	 */
	private class MailHolder {
		public TextView senderView;
		public TextView timeView;
		public TextView contentView;
		public LinearLayout layoutView;

		public MailHolder(View v) {
			senderView = (TextView) v.findViewById(R.id.tv_mail_sender);
			timeView = (TextView) v.findViewById(R.id.tv_mail_time);
			contentView = (TextView) v.findViewById(R.id.tv_mail_contant);
			layoutView = (LinearLayout) v.findViewById(R.id.ll_item_mail);
		}
	}
}
