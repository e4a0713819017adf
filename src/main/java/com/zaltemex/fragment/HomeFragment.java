/*
 * Drives the home screen: a scrolling header with a banner carousel and account buttons, an
 * expandable list of investment groups, and a footer with two info links. loadBorrowPlans runs on
 * creation and each time the fragment is unhidden; when the plans request succeeds, parsePlans
 * resets groupList to the auto-plan group and only then loadHomeData fetches the index, which
 * appends the normal-bid and creditor-transfer groups and starts banner loading. Banner images
 * load in parallel and report through handler once the last one finishes. errorView and
 * titleHeaderView are switched together to show the loading, no-network and no-data states.
 */
package com.zaltemex.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zaltemex.R;
import com.zaltemex.activity.BidExerienceActivity;
import com.zaltemex.activity.LoginActivity;
import com.zaltemex.activity.OpenAccountActivity;
import com.zaltemex.activity.RechargeActivity;
import com.zaltemex.activity.RegistActivity;
import com.zaltemex.activity.ServiceOnlineAppointActivity;
import com.zaltemex.activity.WebActivity;
import com.zaltemex.adapter.BidExpandableAdapter;
import com.zaltemex.model.BidItem;
import com.zaltemex.model.Survey;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.NetworkUtils;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.AutoLoopSwitch.AutoSwitchView;
import com.zaltemex.widget.AutoLoopSwitch.BannerItem;
import com.zaltemex.widget.AutoLoopSwitch.ImageLoopAdapter;
import com.zaltemex.widget.ErrorView;
import com.zaltemex.widget.StrechCoverListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
	private LinearLayout safetyLayout;
	private LinearLayout aboutLayout;
	private FrameLayout userTypeLayout;

	private ActivityHeaderView titleHeaderView;
	/**
	 * groupList is the instance handed to listAdapter, so it is changed in place and the adapter
	 * notified; tempGroups is scratch space that each parse method clears and fills first.
	 */
	List<Survey> groupList;
	List<Survey> tempGroups;
	JSONArray scrollPics;
	List<BannerItem> banners;
	StrechCoverListView listView;
	BidExpandableAdapter listAdapter;

	/**
	 * Reassigned by each parse method: parsePlans builds the auto-plan group in bidGroup, and
	 * parseHomeData then reuses it for normal bids.
	 */
	Survey bidGroup;
	Survey debtGroup;

	private AutoSwitchView loopSwitch;
	private ImageLoopAdapter bannerAdapter;
	private TextView joinNowButton;
	private TextView registButton;
	private TextView openAccountButton;
	private TextView rechargeButton;
	private TextView vipAppointButton;

	/**
	 * Counts finished banner image requests, successes and failures alike; comparing it with
	 * scrollPics.length() detects the last one.
	 */
	private int loadedCount = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_home_page, container, false);
		initViews(view);
		initListeners();
		// Together with onHiddenChanged, this refetches the list every time the page becomes
		// visible.
		loadBorrowPlans();
		return view;
	}

	@Override
	protected void initViews(View view) {
		groupList = new ArrayList<Survey>();
		tempGroups = new ArrayList<Survey>();
		banners = new ArrayList<BannerItem>();
		listView = (StrechCoverListView) view.findViewById(R.id.lv_strech_cover);
		listAdapter = new BidExpandableAdapter(activity, groupList);
		listView.setAdapter(listAdapter);
		errorView = (ErrorView) view.findViewById(R.id.error_view);

		// Header and footer are inflated on their own and attached to the list at the end of this
		// method, so they scroll with the content; headerView is the transparent title inside that
		// scrolling header, while titleHeaderView is the fixed bar shown once the list has
		// scrolled.
		View headView = LayoutInflater.from(activity).inflate(R.layout.layout_home_head, null);
		headerView = (ActivityHeaderView) headView.findViewById(R.id.headview_title_trans);
		headerView.showLeftImage(R.mipmap.bell_white, View.GONE);
		headerView.setButtonText(ActivityHeaderView.HeaderButton.RIGHT_SECOND, activity.getString(R.string.newer_guide));
		headerView.setBackgroundWithDivider(R.color.transparent, View.GONE);

		titleHeaderView = (ActivityHeaderView) view.findViewById(R.id.headview_title);
		titleHeaderView.showLeftImage(R.mipmap.bell, View.GONE);
		titleHeaderView.setTitle(getString(R.string.homepage));
		titleHeaderView.setButtonText(ActivityHeaderView.HeaderButton.RIGHT_SECOND, activity.getString(R.string.newer_guide));
		titleHeaderView.setButtonTextColor(ActivityHeaderView.HeaderButton.RIGHT_SECOND, getResources().getColor(R.color.common_color));

		loopSwitch = (AutoSwitchView) headView.findViewById(R.id.loopswitch);

		joinNowButton = (TextView)headView.findViewById(R.id.tv_join_now);
		registButton = (TextView)headView.findViewById(R.id.tv_regist_home);
		openAccountButton = (TextView)headView.findViewById(R.id.tv_open_account);
		rechargeButton = (TextView)headView.findViewById(R.id.tv_recharge);
		vipAppointButton = (TextView)headView.findViewById(R.id.tv_vip_appoint);
		userTypeLayout = (FrameLayout) headView.findViewById(R.id.fl_user_type);
		// The token and account status are read only once, when the views are built.
		updateLoginButtons();

		int screenWidth = AppUtils.getScreenSize(activity)[0];
		// Narrow screens get a taller block relative to their width: 640 wide gives 640*5/16 =
		// 200, while 1080 wide gives 1080/4 = 270.
		if (screenWidth <= 700 ) {
			userTypeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth * 5 / 16));
		} else {
			userTypeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth / 4));
		}


		View footView = LayoutInflater.from(activity).inflate(R.layout.layout_home_foot, null);

		safetyLayout = (LinearLayout) footView.findViewById(R.id.ll_safety);
		aboutLayout = (LinearLayout) footView.findViewById(R.id.ll_about_zaltemex);

		listView.addHeaderView(headView);
		listView.addFooterView(footView);
	}

	@Override
	protected void initListeners() {
		joinNowButton.setOnClickListener(this);
		registButton.setOnClickListener(this);
		openAccountButton.setOnClickListener(this);
		rechargeButton.setOnClickListener(this);
		vipAppointButton.setOnClickListener(this);
		safetyLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Routes by the child's type: auto plans open BidAutoActivity, debt items open
				// BidInfoActivity with type_from 4, and normal bids open BidInfoActivity without
				// it; all pass the item id as bid_id.
				if (groupList.get(groupPosition).bids.get(childPosition).type.equals("auto")) {
					Bundle autoData = new Bundle();
					autoData.putString("bid_id", groupList.get(groupPosition).bids.get(childPosition).id);
					activity.openActivity(autoData, com.zaltemex.activity.BidAutoActivity.class);
				} else {
					Bundle borrowData = new Bundle();
					if (groupList.get(groupPosition).bids.get(childPosition).type.equals("debt")) {
						borrowData.putInt("type_from", 4);
					}
					borrowData.putString("bid_id", groupList.get(groupPosition).bids.get(childPosition).id);
					activity.openActivity(borrowData, com.zaltemex.activity.BidInfoActivity.class);
				}
				// Returning false leaves the click unconsumed.
				return false;
			}
		});

		// Both header bars react the same way: the left image opens the mail list when a token
		// exists and login otherwise, and the second right button opens the new-user guide.
		headerView.setOnHeaderClickedListener(new ActivityHeaderView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(ActivityHeaderView.HeaderButton button, String... info) {
				switch (button) {
				case LEFT_IMAGE:
					if (app.hasUserToken()) {
						activity.openActivity(com.zaltemex.activity.MailListActivity.class);
					} else {
						activity.openActivity(com.zaltemex.activity.LoginActivity.class);
					}
					break;
				case RIGHT_SECOND:
					activity.openActivity(com.zaltemex.activity.NewGuideActivity.class);
					break;
				}
			}
		});

		titleHeaderView.setOnHeaderClickedListener(new ActivityHeaderView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(ActivityHeaderView.HeaderButton button, String... info) {
				switch (button) {
				case LEFT_IMAGE:
					if (app.hasUserToken()) {
						activity.openActivity(com.zaltemex.activity.MailListActivity.class);
					} else {
						activity.openActivity(com.zaltemex.activity.LoginActivity.class);
					}
					break;
				case RIGHT_SECOND:
					activity.openActivity(com.zaltemex.activity.NewGuideActivity.class);
					break;
				}
			}
		});

		// The fixed title bar appears only once the scroll offset, converted by pxToDp, is more
		// than 40.
		listView.setOnScrollCallBack(new StrechCoverListView.OnScrollCallBack() {
			@Override
			public void onScrolled(int offset) {
				offset = AppUtils.pxToDp(activity, offset);
				titleHeaderView.setVisibility(offset> 40 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_recharge:
			if (app.hasUserToken()) {
				activity.openActivity(RechargeActivity.class);
			} else {
				activity.openActivity(LoginActivity.class);
			}
			break;
		case R.id.ll_about_zaltemex:
			Bundle bundleAboutZalteMex = new Bundle();
			bundleAboutZalteMex.putString("url", "http://www.lender.example/android/account/about.html");
			bundleAboutZalteMex.putString("title", getString(R.string.about_us));
			activity.openActivity(bundleAboutZalteMex, WebActivity.class);
			break;
		case R.id.ll_safety:
			Bundle bundleSafety = new Bundle();
			bundleSafety.putString("url", "http://www.lender.example/android/account/safe.html");
			bundleSafety.putString("title", getString(R.string.safety));
			activity.openActivity(bundleSafety, WebActivity.class);
			break;
		case R.id.btn_auto_bid_join:
			if (app.hasUserToken()) {
				activity.openActivity(com.zaltemex.activity.BidAutoActivity.class);
			} else {
				activity.openActivity(com.zaltemex.activity.LoginActivity.class);
			}
			break;
		case R.id.tv_regist_home:
			activity.openActivity(RegistActivity.class);
			break;
		case R.id.tv_open_account:
			if (app.hasUserToken()) {
				activity.openActivity(OpenAccountActivity.class);
			} else {
				activity.openActivity(com.zaltemex.activity.LoginActivity.class);
			}
			break;
		case R.id.tv_vip_appoint:
			if (app.hasUserToken()) {
				activity.openActivity(ServiceOnlineAppointActivity.class);
			} else {
				activity.openActivity(com.zaltemex.activity.LoginActivity.class);
			}
			break;
		case R.id.tv_join_now:
			activity.openActivity(BidExerienceActivity.class);
			break;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Goes through the same network check as the first load, so a page shown while offline
		// gets the no-network view.
		if (!hidden) {
			loadBorrowPlans();
		}
	}

	/**
	 * A new ImageLoopAdapter is built on every call, so the carousel is rebound to the given list
	 * rather than updated.
	 */
	public void setBanners(List<BannerItem> images) {
		bannerAdapter = new ImageLoopAdapter(activity, images);
		loopSwitch.setAdapter(bannerAdapter);
		bannerAdapter.notifyDataSetChanged();
	}

	/**
	 * Three states: with no token only register is highlighted and enabled; with a token and an
	 * empty or "0" open-account status only open account is; with any other status recharge is
	 * highlighted and both recharge and VIP appointment are enabled. The highlighted button gets
	 * white text on the yellow rounded background, the others title-colored text on white.
	 */
	private void updateLoginButtons() {
		if (!TextUtils.isEmpty(userPrefs.getToken())) {
			if (TextUtils.isEmpty(userPrefs.getOpenAccountStatus()) || userPrefs.getOpenAccountStatus().equals("0")) {
				openAccountButton.setTextColor(getResources().getColor(R.color.white));
				openAccountButton.setBackgroundResource(R.drawable.radius_3dp_yellow);

				rechargeButton.setTextColor(getResources().getColor(R.color.text_title));
				rechargeButton.setBackgroundResource(R.color.white);
				registButton.setTextColor(getResources().getColor(R.color.text_title));
				registButton.setBackgroundResource(R.color.white);

				registButton.setEnabled(false);
				openAccountButton.setEnabled(true);
				rechargeButton.setEnabled(false);
				vipAppointButton.setEnabled(false);
			} else {
				rechargeButton.setTextColor(getResources().getColor(R.color.white));
				rechargeButton.setBackgroundResource(R.drawable.radius_3dp_yellow);

				openAccountButton.setTextColor(getResources().getColor(R.color.text_title));
				openAccountButton.setBackgroundResource(R.color.white);
				registButton.setTextColor(getResources().getColor(R.color.text_title));
				registButton.setBackgroundResource(R.color.white);

				registButton.setEnabled(false);
				openAccountButton.setEnabled(false);
				rechargeButton.setEnabled(true);
				vipAppointButton.setEnabled(true);
			}
		} else {
			rechargeButton.setTextColor(getResources().getColor(R.color.text_title));
			rechargeButton.setBackgroundResource(R.color.white);
			registButton.setTextColor(getResources().getColor(R.color.white));
			registButton.setBackgroundResource(R.drawable.radius_3dp_yellow);
			openAccountButton.setTextColor(getResources().getColor(R.color.text_title));
			openAccountButton.setBackgroundResource(R.color.white);

			registButton.setEnabled(true);
			openAccountButton.setEnabled(false);
			rechargeButton.setEnabled(false);
			vipAppointButton.setEnabled(false);
		}
	}

	private void loadHomeData() {
		// Called only after the plans request succeeded, so groupList already holds the auto-plan
		// group that parseHomeData appends to.
		jsonRequest = new JsonObjectRequest("https://www.lender.example/android/user/index.html", null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject data) {
				String resultCode = data.optString("resultCode");
				if (resultCode.equals("00")) {
					parseHomeData(data);
					// scrollPics is kept in a field because the banner callbacks compare their
					// finished count with its length.
					scrollPics = data.optJSONArray("scrollPic");
					loadBanners(scrollPics);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listView.setVisibility(View.VISIBLE);
							errorView.setMode(ErrorView.Mode.MODE_NORMAL);
							// On success the fixed title bar is hidden and the scroll callback
							// then controls its visibility.
							titleHeaderView.setVisibility(View.INVISIBLE);
						}
					});
				} else {
					listView.setVisibility(View.GONE);
					errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
					titleHeaderView.setVisibility(View.VISIBLE);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listView.setVisibility(View.GONE);
						errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
						titleHeaderView.setVisibility(View.VISIBLE);
					}
				});

			}
		});
		requestQueue.add(jsonRequest);
	}

	/**
	 * Builds groups from borrowList and caList and appends them after the auto-plan group
	 * parsePlans left in groupList, giving the order auto plans, normal bids, creditor transfers.
	 * If either array is missing, the loop throws, the catch swallows it and no new group is
	 * added.
	 */
	private void parseHomeData(JSONObject data) {
		try {
			tempGroups.clear();
			JSONArray jsonArray = data.optJSONArray("borrowList");
			bidGroup = new Survey();
			bidGroup.setTitle(getString(R.string.newest_high_quality_bid));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.optJSONObject(i);
				BidItem bidItem = new BidItem();
				bidItem.type = "normal";
				bidItem.name = obj.optString("name");
				bidItem.id = obj.optString("id");
				bidItem.status = obj.optString("status");
				// The shown rate excludes the bonus, which is kept separately in bonusApr: apr 10
				// with bonus_apr 2 formats 8.
				bidItem.apr = AppUtils.formatRate(obj.optDouble("apr", 0) - obj.optDouble("bonus_apr", 0));
				bidItem.bonusApr = obj.optString("bonus_apr");
				bidItem.isDay = obj.optString("isday");
				bidItem.timeLimit = obj.optString("time_limit");
				bidItem.timeLimitDay = obj.optString("time_limit_day");
				bidItem.account = obj.optDouble("account");
				bidItem.verifyTime = obj.optLong("verify_time");
				bidItem.validTime = obj.optLong("valid_time");
				bidItem.soldAccount = obj.optDouble("account_yes");
				bidItem.pwd = obj.optString("pwd");
				bidItem.noteLeft = obj.optString("note_left");
				bidItem.noteRight = obj.optString("note_right");
				// Progress is sold over total as a percentage, e.g. 2500 sold of 10000 gives 25; a
				// zero total gives 0 instead of dividing by zero.
				if (obj.optDouble("account") == 0) {
					bidItem.progress = 0;
				} else {
					bidItem.progress = (bidItem.soldAccount / bidItem.account) * 100;
				}
				bidGroup.addBid(bidItem);
			}

			JSONArray jsonArrayDebt = data.optJSONArray("caList");
			debtGroup = new Survey();
			debtGroup.setTitle(getString(R.string.change_of_creditor));
			for (int i = 0; i < jsonArrayDebt.length(); i++) {
				JSONObject obj = jsonArrayDebt.optJSONObject(i);
				BidItem bidItem = new BidItem();
				bidItem.type = "debt";
				bidItem.name = obj.optString("name");
				bidItem.id = obj.optString("id");
				bidItem.status = obj.optString("status");
				// Transfer items read other keys: the rate from borrow_apr, the total from
				// credit_price, the sold amount from sold_account, and buy_end_time is stored in
				// verifyTime, while validTime is always 0.
				bidItem.apr = AppUtils.formatRate(obj.optDouble("borrow_apr", 0));
				bidItem.timeLimit = obj.optString("time_limit");
				bidItem.account = obj.optDouble("credit_price");
				bidItem.soldAccount = obj.optDouble("sold_account");
				bidItem.verifyTime = obj.optLong("buy_end_time");
				bidItem.validTime = 0;
				if (obj.optDouble("credit_price") == 0) {
					bidItem.progress = 0;
				} else {
					bidItem.progress = (bidItem.soldAccount / bidItem.account) * 100;
				}
				debtGroup.addBid(bidItem);
			}

			tempGroups.add(bidGroup);
			tempGroups.add(debtGroup);
			groupList.addAll(tempGroups);
			listAdapter.notifyDataSetChanged();
			// Every group is expanded so all items show without tapping a group header.
			for (int i = 0; i < groupList.size(); i++) {
				listView.expandGroup(i);
			}
		} catch (Exception e) {
		}
	}

	// 2: no banner image could be loaded, 3: all banner images are done
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler binds to the looper of the thread that constructs the
			// fragment; the image callbacks reach the carousel only through these messages.
			switch (msg.what) {
			case 2:
				loopSwitch.setVisibility(View.GONE);
				break;
			case 3:
				setBanners(banners);
				break;
			}
		}
	};

	/**
	 * Runs only while the inherited enabled flag is true and clears it afterwards, so later
	 * home-data replies skip banner loading unless enabled is set true again.
	 */
	private void loadBanners(JSONArray jsonArray) {
		if (enabled) {
			banners.clear();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.optJSONObject(i);
				// Image paths are joined to the host with a slash, link paths without one, and an
				// empty url stays empty.
				loadBannerImage("http://www.lender.example/" + obj.optString("pic"), TextUtils.isEmpty(obj.optString("url")) ? "" : "http://www.lender.example" + obj.optString("url"), obj.optString("name"));
			}
		}
		enabled = false;
	}

	private void loadBannerImage(String url, final String bannerUrl, final String bannerTitle) {
		// Banners are added in the order their images arrive, not in scrollPics order. A maximum
		// width and height of 0 tell Volley not to scale the bitmap, and RGB_565 decodes it with
		// no alpha channel.
		ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				loadedCount++;
				BannerItem bannerItem = new BannerItem();
				bannerItem.setImage(response);
				bannerItem.setUrl(bannerUrl);
				bannerItem.setTitle(bannerTitle);
				banners.add(bannerItem);
				// Only the last finished request posts message 3, so setBanners runs once with
				// whatever loaded; if scrollPics is empty no request is made and no message is
				// sent.
				if (loadedCount == scrollPics.length()) {
					handler.sendEmptyMessage(3);
				}
			}
		}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				loadedCount++;
				if (loadedCount == scrollPics.length()) {
					// last request finished: show what loaded, or hide the banner
					handler.sendEmptyMessage(banners.size() == 0 ? 2 : 3);
				}
			}
		});
		requestQueue.add(imageRequest);
	}

	private void loadBorrowPlans() {
		// A network type of 0 counts as offline: the no-network view is shown and no request is
		// made.
		if (NetworkUtils.getNetworkType(activity) == 0) {
			listView.setVisibility(View.GONE);
			errorView.setMode(ErrorView.Mode.MODE_NO_NETWORK);
			titleHeaderView.setVisibility(View.VISIBLE);
		} else {
			// The list stays hidden behind the loading view until a reply arrives; only a "00"
			// reply goes on to parsePlans and then loadHomeData.
			listView.setVisibility(View.GONE);
			errorView.setMode(ErrorView.Mode.MODE_LOADING);
			titleHeaderView.setVisibility(View.GONE);
			jsonRequest = new JsonObjectRequest("https://www.lender.example/android/borrow/getPlans.html", null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject data) {
					String resultCode = data.optString("resultCode");
					if (resultCode.equals("00")) {
						parsePlans(data);
						loadHomeData();
					} else {
						listView.setVisibility(View.GONE);
						errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
						titleHeaderView.setVisibility(View.VISIBLE);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listView.setVisibility(View.GONE);
							errorView.setMode(ErrorView.Mode.MODE_NO_DATA);
							titleHeaderView.setVisibility(View.VISIBLE);
						}
					});
				}
			});
			requestQueue.add(jsonRequest);
		}
	}

	/**
	 * Clearing groupList here makes each reload start from the auto-plan group alone; plans whose
	 * is_use is not 1 are skipped. If "plans" is missing, the loop throws before the clear and
	 * groupList keeps its old content.
	 */
	private void parsePlans(JSONObject data) {
		try {
			JSONObject obj;
			BidItem item;

			JSONArray jsonArray = data.optJSONArray("plans");
			bidGroup = new Survey();
			tempGroups.clear();
			bidGroup.setTitle("auto");
			for (int i = 0; i < jsonArray.length(); i++) {
				obj = jsonArray.optJSONObject(i);
				item = new BidItem();
				item.type = "auto";
				item.apr = obj.optString("apr");
				item.name = obj.optString("name");
				item.id = obj.optString("id");
				item.isUse = obj.optInt("is_use");
				item.lock = obj.optInt("lock");
				item.term = obj.optInt("term");
				if (item.isUse == 1) {
					bidGroup.addBid(item);
				}
			}

			tempGroups.add(bidGroup);
			groupList.clear();
			groupList.addAll(tempGroups);
			listAdapter.notifyDataSetChanged();
			for (int i = 0; i < groupList.size(); i++) {
				listView.expandGroup(i);
			}
		} catch (Exception e) {
		}
	}
}
