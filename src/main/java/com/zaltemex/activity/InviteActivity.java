/*
 * Shows the invite-friends screen: on creation it fetches three invite counts from the server, and
 * on every resume it fetches one page of invited users into a pull-to-refresh list. Both requests
 * are POSTs that carry the session token. Each one overwrites the shared requestUrl and
 * stringRequest fields. The refresh listener sets pageIndex and loadMore before requestInviteList
 * runs; parseInviteList then either replaces or appends to inviteList, and updateAdapter creates
 * the adapter once and only notifies it afterwards. The invite button opens a OnekeyShare dialog
 * whose links carry the encoded user name.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.adapter.TemplateAdapter;
import com.zaltemex.model.Message;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.DateUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.PullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀请好友
 */
public class InviteActivity extends BaseFragmentActivity {
	/**
	 * Page to request next; starts at 1, is reset to 1 on pull-down, is incremented on pull-up and
	 * is decremented again if that pull-up load fails.
	 */
	private int pageIndex = 1;
	List<Message> inviteList;
	TemplateAdapter adapter;
	/**
	 * True while the current request is a pull-up load, so parseInviteList appends instead of
	 * clearing and the error listener knows to roll pageIndex back.
	 */
	boolean loadMore = false;

	private TextView goInviteView;
	private TextView investView;
	private TextView realNameView;
	private TextView rewardView;
	private TextView rulesView;
	private TextView phoneView;
	private PullListView pullList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_invite);
		initViews();
		initListeners();
		requestInviteStats();
	}

	@Override
	protected void initViews() {
		inviteList = new ArrayList<Message>();
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		headerView.setTitle(getString(R.string.invite_to_get_redpocket));

		goInviteView = (TextView) findViewById(R.id.tv_go_invite);
		investView = (TextView) findViewById(R.id.tv_invite_invest);
		realNameView = (TextView) findViewById(R.id.tv_realname_authentication);
		rewardView = (TextView) findViewById(R.id.tv_has_get_);
		rulesView = (TextView) findViewById(R.id.tv_activity_rules);
		phoneView = (TextView) findViewById(R.id.tv_phone_num);
		pullList = (PullListView) findViewById(R.id.plv_invite);

		// The phone number comes from the session, so it shows before any request completes.
		phoneView.setText(session.getPhone());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so the first list request is made here, and
		// every return to this screen requests the list again with the current pageIndex.
		interactive = true;
		requestInviteList();
	}

	@Override
	protected void initListeners() {
		goInviteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShareDialog();
			}
		});

		rulesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// Pull-down restarts from page 1 and replaces the list; pull-up asks for the next page and
		// appends. For example, after pages 1 and 2 are shown, a pull-up sets pageIndex to 3 with
		// loadMore true.
		pullList.setOnRefreshListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh(boolean isRefresh) {
				if (isRefresh) { // 顶下拉刷新
					loadMore = false;
					pageIndex = 1;
					requestInviteList();
				} else { // 上提加载
					loadMore = true;
					pageIndex++;
					requestInviteList();
				}
			}
		});
	}

	/**
	 * 查询邀请统计
	 */
	private void requestInviteStats() {
		requestUrl = "https://www.lending-app.example/android/account/invite.html";
		stringRequest = new StringRequest(
				Request.Method.POST,
				requestUrl,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(final String arg0) {
						if (arg0 != null) {
							try {
								final JSONObject json = new JSONObject(arg0);
								// Only resultCode "00" updates the counts; any other code, or a
								// body that is not JSON, leaves the three views unchanged and
								// shows no message.
								if (json.optString("resultCode").equals("00")) {

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The reward, real-name and invest counts are read
											// from the keys hongbaocount, realcount and
											// totalRecords.
											rewardView.setText(json
													.optString("hongbaocount"));
											realNameView.setText(json
													.optString("realcount"));
											investView.setText(json
													.optString("totalRecords"));
										}
									});
								}
							} catch (final JSONException e) {
								e.printStackTrace();
							}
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
				// The token is the only parameter; if reading it throws, the map stays empty and
				// the request is still sent.
				final Map<String, String> params = new HashMap<String, String>();
				try {
					params.put("token", session.getToken());
				} catch (final Exception e) {
					e.printStackTrace();
				}
				return params;
			}
		};
		requestQueue.add(stringRequest);
	}

	/**
	 * 查询投资人列表
	 */
	private void requestInviteList() {
		requestUrl = "https://www.lending-app.example/android/account/myInvestPeople.html";
		stringRequest = new StringRequest(Request.Method.POST, requestUrl,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(final String arg0) {
						if (arg0 != null) {
							// The refresh indicator is reset as soon as a non-null body arrives
							// and before parsing, so it stops even when parsing fails.
							hideRefresh();

							try {
								final JSONObject json = new JSONObject(arg0);
								if (json.optString("resultCode").equals("00")) {

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (json.optString("resultCode")
													.equals("00")) {
												parseInviteList(json
														.optJSONArray("list"));
											} else {
												ToastUtils.showToast(json
														.optString("resultDesc"));
											}
										}
									});
								}
							} catch (final JSONException e) {
								e.printStackTrace();
							}
						}
					}

				},
				new com.android.volley.Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError arg0) {
						hideRefresh();
						// A failed pull-up undoes its increment so the next pull-up asks for the
						// same page again; e.g. a failed load of page 3 puts pageIndex back to 2.
						if (loadMore) {
							pageIndex--;
						}
						runOnUiThread(new Runnable() {
							public void run() {
								ToastUtils.showToast(R.string.getdata_fail);
							}
						});
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				final Map<String, String> params = new HashMap<String, String>();
				try {
					params.put("token", session.getToken());
					// page is sent as the decimal text of pageIndex at the moment the parameters
					// are built.
					params.put("page", pageIndex + "");
				} catch (final Exception e) {
					e.printStackTrace();
				}
				return params;
			}
		};

		// Initial timeout of 10000 ms, one retry and a backoff multiplier of 1.0, so the retry
		// also waits 10 seconds.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

		requestQueue.add(stringRequest);
	}

	/**
	 * 刷新已邀请好友
	 */
	private void parseInviteList(final JSONArray array) {
		// length is capped at 10 and used only to decide whether more pages exist: a page of 7
		// rows turns pull-up loading off. Every row in the array is still added below.
		final int length = array.length() > 10 ? 10 : array.length();
		if (length < 10) {
			pullList.setHasMore(false);
		}
		// A pull-down refresh or an onResume reload (loadMore false) replaces the old rows; a
		// pull-up keeps them and appends.
		if (!loadMore) {
			inviteList.clear();
		}
		for (int i = 0; i < array.length(); i++) {
			final Message item = new Message();
			final JSONObject jsonObj = array.optJSONObject(i);
			// Users without a real name get the placeholder 未实名 as their display name.
			if (TextUtils.isEmpty(jsonObj.optString("realname"))) {
				item.setId("未实名");
			} else {
				item.setId(jsonObj.optString("realname"));
			}
			// Message fields are reused: id holds the display name, sender the username, link the
			// reward text with 元 appended, and title the formatted addtime.
			item.setSender(jsonObj.optString("username"));
			item.setLink(jsonObj.optString("recevie_yesaccount") + "元");
			item.setTitle(DateUtils.formatDate(jsonObj.optLong("addtime")));
			inviteList.add(item);
		}
		updateAdapter();
	}

	private void updateAdapter() {
		// The adapter wraps inviteList itself, which is changed in place, so after the first call
		// a notify is enough.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new TemplateAdapter(this, R.layout.item_invite_record,
					inviteList) {
				@Override
				public void bindView(int position, Object holder,
										Object object) {
					// TemplateAdapter calls this Object-typed bindView; it casts and forwards to
					// the typed overload below.
					bindView(position, (InviteHolder) holder, (Message) object);
				}

				@Override
				public Object createHolder(View view) {
					return newHolder(view);
				}

				public InviteHolder newHolder(View view) {
					return new InviteHolder(view);
				}

				public void bindView(int position, InviteHolder holder,
									 Message object) {
					holder.nameView.setText(object.getId());
					holder.phoneView.setText(object.getSender());
					holder.timeView.setText(object.getTitle());
					holder.rewardView.setText(object.getLink());
				}
			};
			pullList.setAdapter(adapter);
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

	private void showShareDialog() {
		OnekeyShare oks = new OnekeyShare();
		// The title link, url and site link all use the same registration link whose u parameter
		// is the user name passed through AppUtils.encodeBase64; the text and comment append that
		// encoded name to invite_tip4.
		oks.disableSSOWhenAuthorize();
		// 标题
		oks.setTitle(getString(R.string.app_name));
		// 标题链接
		oks.setTitleUrl("http://www.lending-app.example/mobile/register.html?u="
				+ AppUtils.encodeBase64(app.getDataManager().getUserName()));
		// 分享文本
		oks.setText(getString(R.string.invite_tip4)
				+ AppUtils.encodeBase64(app.getDataManager().getUserName()));
		oks.setImageUrl("http://www.lending-app.example/img/app.png");
		oks.setUrl("http://www.lending-app.example/mobile/register.html?u="
				+ AppUtils.encodeBase64(app.getDataManager().getUserName()));
		oks.setComment(getString(R.string.invite_tip4)
				+ AppUtils.encodeBase64(app.getDataManager().getUserName()));
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://www.lending-app.example/mobile/register.html?u="
				+ AppUtils.encodeBase64(app.getDataManager().getUserName()));
		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * Holds the four row views, found once per row, so bindView can set them without looking them
	 * up again.
	 */
	private class InviteHolder {
		public TextView nameView;
		public TextView phoneView;
		public TextView timeView;
		public TextView rewardView;

		public InviteHolder(View v) {
			nameView = (TextView) v.findViewById(R.id.tv_invite_name);
			phoneView = (TextView) v.findViewById(R.id.tv_invite_phonenum);
			timeView = (TextView) v.findViewById(R.id.tv_invite_time);
			rewardView = (TextView) v.findViewById(R.id.tv_my_jiangli);
		}
	}
}
