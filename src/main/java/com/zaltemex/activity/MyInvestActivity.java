/*
 * Shows one of several server-fetched record lists for the session's token in a single
 * pull-to-refresh list, chosen through a row of top tabs and a sub-filter row under each tab. A
 * click in onClick recolors the buttons, shows one sub-filter row and sets recordType; top-tab
 * clicks also set itemLayoutId and null the adapter. It then calls loadData, which picks an
 * endpoint and filter from recordType and posts page pageNumber. parseRecords reads the response
 * array into records, and refreshAdapter binds it through branches that also depend on recordType.
 * The inherited interactive flag decides whether a loading screen covers the list during a
 * request.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.adapter.TemplateAdapter;
import com.zaltemex.model.Customer;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.DateUtils;
import com.zaltemex.util.NetworkUtils;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.ErrorView;
import com.zaltemex.widget.ErrorView.Mode;
import com.zaltemex.widget.ErrorView.RetryListener;
import com.zaltemex.widget.PullListView;
import com.zaltemex.widget.PullListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInvestActivity extends BaseFragmentActivity implements
		OnClickListener
{

	/**
	 * Sub-filter buttons; the selected one gets common_color text and its siblings
	 * text_content_color, with no checked state read anywhere in this class.
	 */
	RadioButton autoBidRadio, payingRadio, haveUsedRadio, expiredRadio,
			allRadio, rechargeRadio, withdrawCashRadio, putInBidRadio,
			paymentRadio, creditorChangeRadio, bondSubscriptionRadio,
			transferSubscriptionRadio;

	/**
	 * Underline views under the four top tabs; each top-tab branch of onClick makes exactly one of
	 * them visible.
	 */
	View lineRedPocket, lineAccrualVoucher, lineServePurpose, lineCreditorChange;
	/**
	 * Rebuilt on every loadData call; the request's getParams returns whatever map this field
	 * holds when Volley asks for it.
	 */
	Map<String, String> requestParams;
	/**
	 * Row layout for the next adapter built; it only takes effect when adapter is null, so
	 * changing it without nulling adapter keeps the old layout.
	 */
	private int itemLayoutId;
	PullListView listView;
	TemplateAdapter adapter;
	/**
	 * Shared data for the list: cleared and refilled in place by parseRecords, and indexed by the
	 * item click handler.
	 */
	List<Customer> records;
	/**
	 * Sub-filter rows, one per top tab; initViews and every top-tab click leave exactly one of
	 * them visible.
	 */
	LinearLayout myInvestLayout, moneyRecordLayout,
			experienceGoldLayout, creditorLayout;
	RadioButton myRedPocketRadio, accrualVoucherRadio, servePurposeRadio,
			notUsedRadio;
	// Selects the endpoint, request filter and item binding of the shown list
	private int recordType = 4;
	/**
	 * One-based page sent as the "page" parameter; reset to 1 on header refresh, retry and every
	 * button click, and incremented on footer load.
	 */
	private int pageNumber = 1;
	/**
	 * True only while appending the next page; it stops parseRecords from clearing records and
	 * from showing the no-data screen on an empty page.
	 */
	boolean isLoadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_invest);
		initViews();
		initListeners();
	}

	@Override
	protected void initViews()
	{
		// headerView and errorView are inherited fields assigned here; errorView replaces the list
		// for loading, empty, error and no-network states.
		headerView = (ActivityHeaderView) this
				.findViewById(R.id.headview_title);
		headerView.setTitle(R.string.my_invest);
		errorView = (ErrorView) this.findViewById(R.id.error_view);
		records = new ArrayList<Customer>();
		moneyRecordLayout = (LinearLayout) findViewById(R.id.ll_money_record);
		myInvestLayout = (LinearLayout) findViewById(R.id.ll_my_invest_record);
		experienceGoldLayout = (LinearLayout) findViewById(R.id.ll_experience_gold);
		creditorLayout = (LinearLayout) findViewById(R.id.ll_change_of_creditor);

		listView = (PullListView) findViewById(R.id.lv_my_invest);
		lineRedPocket = findViewById(R.id.line_my_red_pocket);
		lineAccrualVoucher = findViewById(R.id.line_accrual_voucher);
		lineServePurpose = findViewById(R.id.line_serve_purpose_money);
		lineCreditorChange = findViewById(R.id.line_change_of_creditor);
		// Starts on the first top tab with recordType 4, matching the initial highlight set up by
		// the layout and the default field values.
		myInvestLayout.setVisibility(View.VISIBLE);
		moneyRecordLayout.setVisibility(View.GONE);
		experienceGoldLayout.setVisibility(View.GONE);
		creditorLayout.setVisibility(View.GONE);
		accrualVoucherRadio = (RadioButton) findViewById(R.id.rb_accrual_voucher);
		servePurposeRadio = (RadioButton) findViewById(R.id.rb_serve_purpose_money);
		myRedPocketRadio = (RadioButton) findViewById(R.id.rb_my_red_pocket);

		notUsedRadio = (RadioButton) findViewById(R.id.rb_not_used);
		haveUsedRadio = (RadioButton) findViewById(R.id.rb_have_used);
		expiredRadio = (RadioButton) findViewById(R.id.rb_expired);
		payingRadio = (RadioButton) findViewById(R.id.rb_paymenting);

		allRadio = (RadioButton) findViewById(R.id.rb_all);
		rechargeRadio = (RadioButton) findViewById(R.id.rb_recharge);
		withdrawCashRadio = (RadioButton) findViewById(R.id.rb_withdraw_cash);
		putInBidRadio = (RadioButton) findViewById(R.id.rb_put_in_bid);
		paymentRadio = (RadioButton) findViewById(R.id.rb_payment);

		creditorChangeRadio = (RadioButton) findViewById(R.id.rb_change_of_creditor);
		bondSubscriptionRadio = (RadioButton) findViewById(R.id.rb_bond_subscription);
		transferSubscriptionRadio = (RadioButton) findViewById(R.id.rb_transfer_subscription);
		autoBidRadio = (RadioButton) findViewById(R.id.rb_auto_bid);
		// Must be set before loadData below, because the first successful response builds the
		// adapter from this layout.
		itemLayoutId = R.layout.item_my_invest_record;
		// The first request is sent from initViews, before initListeners has attached the refresh
		// and retry listeners.
		loadData();

	}

	@Override
	protected void initListeners()
	{
		notUsedRadio.setOnClickListener(this);
		haveUsedRadio.setOnClickListener(this);
		expiredRadio.setOnClickListener(this);
		autoBidRadio.setOnClickListener(this);
		payingRadio.setOnClickListener(this);

		servePurposeRadio.setOnClickListener(this);
		accrualVoucherRadio.setOnClickListener(this);
		myRedPocketRadio.setOnClickListener(this);

		allRadio.setOnClickListener(this);
		rechargeRadio.setOnClickListener(this);
		withdrawCashRadio.setOnClickListener(this);
		putInBidRadio.setOnClickListener(this);
		paymentRadio.setOnClickListener(this);

		creditorChangeRadio.setOnClickListener(this);
		bondSubscriptionRadio.setOnClickListener(this);
		transferSubscriptionRadio.setOnClickListener(this);
		// headerRefresh true reloads from page 1 and replaces the rows; false fetches the next
		// page and appends. Neither path sets interactive, so the list stays visible during the
		// request.
		listView.setOnRefreshListener(new OnRefreshListener()
		{

			@Override
			public void onRefresh(boolean headerRefresh)
			{
				if (headerRefresh)
				{
					isLoadingMore = false;
					pageNumber = 1;
					loadData();
				}
				else
				{
					isLoadingMore = true;
					pageNumber++;
					loadData();
				}
			}
		});

		// Retry restores the same state as a fresh tab click: page 1, loading overlay on, and more
		// pages allowed again.
		errorView.setRetryListener(new RetryListener()
		{
			@Override
			public void onRetry()
			{
				isLoadingMore = false;
				pageNumber = 1;
				interactive = true;
				listView.setHasMore(true);
				loadData();
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id)
			{

				// Rows are indexed from position 1, so position 1 reads records.get(0). The extra
				// fetched in each branch comes from the Customer slot parseRecords filled for that
				// type: name holds borrow_id (4, 5) or id (15), phone holds plan_id, address holds
				// tender_id.
				if (recordType == 4 || recordType == 5)
				{
					Bundle bundle = new Bundle();
					bundle.putString("bid_id", records.get(position - 1)
							.getName());
					bundle.putInt("type_from", 106);
					openActivity(bundle, BidInfoActivity.class);
				}
				else if (recordType == 15)
				{
					Bundle bundle = new Bundle();
					bundle.putString("type_from", "my_invest");
					bundle.putString("bid_id", records.get(position - 1)
							.getName());
					bundle.putString("plan_id", records.get(position - 1)
							.getPhone());
					openActivity(bundle, BidAutoActivity.class);
				}
				else if (recordType == 6)
				{
					Bundle bundle = new Bundle();
					bundle.putString("tender_id", records.get(position - 1)
							.getAddress());
					openActivity(bundle, CreditorChangeActivity.class);
				}
			}
		});
	}

	@Override
	public void onClick(View view)
	{
		// Every click, including the rb_expired and default cases, first resets paging, turns the
		// loading overlay back on and re-enables the footer load.
		isLoadingMore = false;
		pageNumber = 1;
		interactive = true;
		listView.setHasMore(true);
		switch (view.getId())
		{
		case R.id.rb_my_red_pocket:
			myRedPocketRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			lineRedPocket.setVisibility(View.VISIBLE);
			lineAccrualVoucher.setVisibility(View.GONE);
			lineServePurpose.setVisibility(View.GONE);
			lineCreditorChange.setVisibility(View.GONE);
			accrualVoucherRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			creditorChangeRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			servePurposeRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));

			myInvestLayout.setVisibility(View.VISIBLE);
			moneyRecordLayout.setVisibility(View.GONE);
			experienceGoldLayout.setVisibility(View.GONE);
			creditorLayout.setVisibility(View.GONE);
			notUsedRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			haveUsedRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			expiredRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			payingRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			// Nulling adapter forces refreshAdapter to build a new one with this layout; without
			// it the old adapter would keep inflating the previous row layout and RecordHolder
			// lookups would not match.
			itemLayoutId = R.layout.item_my_invest_record;
			recordType = 4;
			// This branch and rb_auto_bid both use item_my_invest_record, so switching later
			// between 4, 5, 6 and 15 through sub-filters can keep the same adapter.
			adapter = null;
			loadData();

			break;

		case R.id.rb_accrual_voucher:
			accrualVoucherRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			myRedPocketRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			servePurposeRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			creditorChangeRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));

			lineRedPocket.setVisibility(View.GONE);
			lineCreditorChange.setVisibility(View.GONE);
			lineServePurpose.setVisibility(View.GONE);
			lineAccrualVoucher.setVisibility(View.VISIBLE);
			myInvestLayout.setVisibility(View.GONE);
			moneyRecordLayout.setVisibility(View.VISIBLE);
			experienceGoldLayout.setVisibility(View.GONE);
			creditorLayout.setVisibility(View.GONE);
			allRadio.setTextColor(getResources().getColor(R.color.common_color));
			rechargeRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			withdrawCashRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			putInBidRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			paymentRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			// Types 8 to 12 all hit the same log endpoint and differ only in the account_type
			// filter added in loadData.
			recordType = 8;
			itemLayoutId = R.layout.item_money_record_all;
			adapter = null;
			loadData();

			break;
		// Both buttons share one branch and load type 13, so bond subscription is the highlighted
		// default of the creditor tab.
		case R.id.rb_change_of_creditor:
		case R.id.rb_bond_subscription:
			creditorChangeRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			lineCreditorChange.setVisibility(View.VISIBLE);
			lineRedPocket.setVisibility(View.GONE);
			lineAccrualVoucher.setVisibility(View.GONE);
			lineServePurpose.setVisibility(View.GONE);
			accrualVoucherRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			myRedPocketRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			servePurposeRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			creditorLayout.setVisibility(View.VISIBLE);
			myInvestLayout.setVisibility(View.GONE);
			moneyRecordLayout.setVisibility(View.GONE);
			experienceGoldLayout.setVisibility(View.GONE);
			bondSubscriptionRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			transferSubscriptionRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			itemLayoutId = R.layout.item_creditor;
			recordType = 13;
			adapter = null;
			loadData();

			break;
		case R.id.rb_serve_purpose_money:
			lineRedPocket.setVisibility(View.GONE);
			lineCreditorChange.setVisibility(View.GONE);
			lineAccrualVoucher.setVisibility(View.GONE);
			lineServePurpose.setVisibility(View.VISIBLE);
			creditorChangeRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			myRedPocketRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			accrualVoucherRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			servePurposeRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			myInvestLayout.setVisibility(View.GONE);
			creditorLayout.setVisibility(View.GONE);
			moneyRecordLayout.setVisibility(View.GONE);
			experienceGoldLayout.setVisibility(View.VISIBLE);
			// Shares the money-log row layout; bindRecord's final else branch fills time, money,
			// type and remark for type 3.
			itemLayoutId = R.layout.item_money_record_all;
			recordType = 3;
			adapter = null;
			loadData();

			break;
		case R.id.rb_not_used:
			notUsedRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			haveUsedRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			expiredRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			payingRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			autoBidRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			// Sub-filter clicks within a tab keep the adapter, because the row layout does not
			// change; only recordType and the data are swapped.
			recordType = 4;
			loadData();
			break;
		case R.id.rb_paymenting:
			recordType = 6;
			notUsedRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			haveUsedRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			expiredRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			payingRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			autoBidRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			loadData();
			break;
		case R.id.rb_have_used:
			notUsedRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			haveUsedRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			expiredRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			payingRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			autoBidRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			recordType = 5;
			loadData();
			break;
		// The auto-bid sub-filter also resets the whole first tab, since it may be reached with a
		// fresh layout and needs a new adapter for type 15.
		case R.id.rb_auto_bid:
			myRedPocketRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			lineRedPocket.setVisibility(View.VISIBLE);
			lineAccrualVoucher.setVisibility(View.GONE);
			lineServePurpose.setVisibility(View.GONE);
			lineCreditorChange.setVisibility(View.GONE);
			accrualVoucherRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			creditorChangeRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			servePurposeRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));

			myInvestLayout.setVisibility(View.VISIBLE);
			moneyRecordLayout.setVisibility(View.GONE);
			experienceGoldLayout.setVisibility(View.GONE);
			creditorLayout.setVisibility(View.GONE);

			autoBidRadio.setTextColor(getResources().getColor(
					R.color.common_color));

			notUsedRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			haveUsedRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			expiredRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			payingRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			itemLayoutId = R.layout.item_my_invest_record;
			recordType = 15;
			adapter = null;
			loadData();
			break;
		// Only the highlight changes here; recordType and the list stay as they were, and no
		// request is sent.
		case R.id.rb_expired:
			notUsedRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			haveUsedRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			expiredRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			payingRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			autoBidRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			break;

		case R.id.rb_transfer_subscription:
			creditorChangeRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			lineCreditorChange.setVisibility(View.VISIBLE);
			lineRedPocket.setVisibility(View.GONE);
			lineAccrualVoucher.setVisibility(View.GONE);
			lineServePurpose.setVisibility(View.GONE);
			accrualVoucherRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			myRedPocketRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			servePurposeRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			creditorLayout.setVisibility(View.VISIBLE);
			myInvestLayout.setVisibility(View.GONE);
			moneyRecordLayout.setVisibility(View.GONE);
			experienceGoldLayout.setVisibility(View.GONE);
			bondSubscriptionRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			transferSubscriptionRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			itemLayoutId = R.layout.item_creditor;
			// Type 14 uses the same row layout as 13, but parseRecords reads borrow_name and
			// credit_price instead of name and buy_account.
			recordType = 14;
			adapter = null;
			loadData();
			break;

		case R.id.rb_all:
			allRadio.setTextColor(getResources().getColor(R.color.common_color));
			rechargeRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			withdrawCashRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			putInBidRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			paymentRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			recordType = 8;
			loadData();
			break;
		case R.id.rb_recharge:
			allRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			rechargeRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			withdrawCashRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			putInBidRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			paymentRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			recordType = 9;
			loadData();
			break;
		case R.id.rb_withdraw_cash:
			allRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			rechargeRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			withdrawCashRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			putInBidRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			paymentRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			recordType = 10;
			loadData();
			break;
		case R.id.rb_put_in_bid:
			allRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			rechargeRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			withdrawCashRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			putInBidRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			paymentRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			recordType = 11;
			loadData();
			break;
		case R.id.rb_payment:
			allRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			rechargeRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			withdrawCashRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			putInBidRadio.setTextColor(getResources().getColor(
					R.color.text_content_color));
			paymentRadio.setTextColor(getResources().getColor(
					R.color.common_color));
			recordType = 12;
			loadData();
			break;
		default:
			break;
		}
	}

	private void loadData()
	{
		// A network type of 0 means no connection: the request is skipped, and pageNumber keeps
		// whatever value the caller set.
		if (NetworkUtils.getNetworkType(this) == 0)
		{
			listView.setVisibility(View.GONE);
			errorView.setMode(Mode.MODE_NO_NETWORK);
			return;
		}
		// Pull refreshes leave interactive false, so only tab clicks, retry and the first load
		// cover the list with the loading screen.
		if (interactive)
		{
			listView.setVisibility(View.GONE);
			errorView.setMode(Mode.MODE_LOADING);
		}
		requestParams = new HashMap<String, String>();
		requestParams.put("token", session.getToken());
		requestParams.put("page", String.valueOf(pageNumber));
		// Any recordType outside these branches leaves requestUrl at its previous value. onClick
		// and the defaults only ever set 3, 4, 5, 6, 8 to 15.
		if (recordType == 4)
		{
			requestUrl = "https://www.lending-app.example/android/account/bid.html";
		}
		else if (recordType == 5)
		{
			// Types 5 and 6 share one endpoint and are told apart by the "type" parameter, 2 and 1
			// respectively.
			requestParams.put("type", "2");
			requestUrl = "https://www.lending-app.example/android/account/myInvest.html";
		}
		else if (recordType == 6)
		{
			requestParams.put("type", "1");
			requestUrl = "https://www.lending-app.example/android/account/myInvest.html";
		}
		else if (recordType == 15)
		{
			requestUrl = "https://www.lending-app.example/android/borrow/planTenderList.html";
		}
		else if (recordType == 3)
		{
			requestUrl = "https://www.lending-app.example/android/account/tiyanjinList.html";
		}
		else if (recordType == 8)
		{
			requestUrl = "https://www.lending-app.example/android/account/log.html";
		}
		else if (recordType == 9)
		{
			requestParams.put("account_type",
					"recharge,recharge_false,recharge_success");
			requestUrl = "https://www.lending-app.example/android/account/log.html";
		}
		else if (recordType == 10)
		{
			requestParams.put("account_type",
					"cash_success,cash_fail,cash_frost");
			requestUrl = "https://www.lending-app.example/android/account/log.html";
		}
		else if (recordType == 11)
		{
			requestParams.put("account_type", "tender");
			requestUrl = "https://www.lending-app.example/android/account/log.html";
		}
		else if (recordType == 12)
		{
			requestParams.put("account_type",
					"capital_collect,interest_collect");
			requestUrl = "https://www.lending-app.example/android/account/log.html";
		}
		else if (recordType == 13)
		{
			requestUrl = "https://www.lending-app.example/android/borrow/recordList.html";
		}
		else if (recordType == 14)
		{
			requestUrl = "https://www.lending-app.example/android/borrow/list.html";
		}
		stringRequest = new StringRequest(Method.POST, requestUrl,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						// stopRefresh runs before parsing, so the pull indicator resets even if
						// parsing fails. A null response skips it and leaves the indicator as it
						// was.
						if (response != null)
						{
							stopRefresh();
							try
							{
								JSONObject result = new JSONObject(response);
								String resultCode = result
										.optString("resultCode");
								// Only "00" counts as success; any other code, including a missing
								// one that optString turns into an empty string, shows resultDesc
								// in the error view.
								if (resultCode.equals("00"))
								{
									// Each response family keeps its rows under a different key.
									// Types 4, 5 and 6 fall through to borrowList. A missing key
									// makes optJSONArray return null, which parseRecords turns
									// into the error screen through its catch.
									if (recordType == 8 || recordType == 9
											|| recordType == 12
											|| recordType == 11
											|| recordType == 10)
									{
										JSONArray accountLogList = result
												.optJSONArray("accountLogList");
										parseRecords(accountLogList);
									}
									else if (recordType == 3)
									{
										JSONArray experList = result
												.optJSONArray("experList");
										parseRecords(experList);
									}
									else if (recordType == 13
											|| recordType == 14)
									{
										JSONArray itemList = result
												.optJSONArray("itemList");
										parseRecords(itemList);
									}
									else if (recordType == 15)
									{
										JSONArray planList = result
												.optJSONArray("planList");
										parseRecords(planList);
									}
									else
									{

										JSONArray borrowList = result
												.optJSONArray("borrowList");
										parseRecords(borrowList);
									}

								}
								else
								{
									listView.setVisibility(View.GONE);
									errorView.setMode(Mode.MODE_ERROR, result.optString("resultDesc"));
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError pVolleyError)
					{
						// Posts the UI change through runOnUiThread, the same way stopRefresh
						// does.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								stopRefresh();
								listView.setVisibility(View.GONE);
								errorView.setMode(Mode.MODE_ERROR);
							}
						});
					}
				})
		{
			// Volley sends these as form fields of the POST body.
			@Override
			protected Map<String, String> getParams()
			{
				return requestParams;
			}
		};
		requestQueue.add(stringRequest);
	}

	/**
	 * Looks up every text view any row layout might contain. Views absent from the current layout
	 * come back null, so bindRecord may only touch the fields its recordType's layout provides.
	 */
	private class RecordHolder
	{
		public TextView timeText;
		public TextView nameText;
		public TextView moneyText;
		public TextView transTypeText;

		public TextView transRemarkText;
		public TextView bidRecordTitle;
		public TextView bidRecordStatus;
		public TextView bidRecordMoney;
		public TextView principalInterestText;
		public TextView deadlineMonthText;
		public TextView returnHowText;

		public RecordHolder(View view)
		{
			timeText = (TextView) view.findViewById(R.id.tv_time);
			nameText = (TextView) view.findViewById(R.id.tv_name);
			moneyText = (TextView) view.findViewById(R.id.tv_money);
			transTypeText = (TextView) view.findViewById(R.id.tv_trans_type);
			transRemarkText = (TextView) view.findViewById(R.id.tv_trans_remark);
			bidRecordTitle = (TextView) view
					.findViewById(R.id.tv_bid_record_title);

			bidRecordStatus = (TextView) view
					.findViewById(R.id.tv_bid_record_status);
			bidRecordMoney = (TextView) view
					.findViewById(R.id.tv_bid_record_money);

			deadlineMonthText = (TextView) view
					.findViewById(R.id.tv_how_deadline_mouth);
			returnHowText = (TextView) view.findViewById(R.id.tv_return_how);
			principalInterestText = (TextView) view
					.findViewById(R.id.tv_how_principal_interest);
		}
	}

	/**
	 * Creates the adapter only when it is null, meaning on the first load or after a top-tab
	 * click; otherwise it notifies the existing one that records changed.
	 */
	private void refreshAdapter()
	{
		if (null != adapter)
		{
			adapter.notifyDataSetChanged();
		}
		else
		{
			adapter = new TemplateAdapter(this, itemLayoutId, records)
			{
				@Override
				public void bindView(int position, Object holder,
						Object customerObject)
				{
					bindRecord(position, (RecordHolder) holder,
							(Customer) customerObject);
				}

				@Override
				public Object createHolder(View view)
				{
					return newHolder(view);
				}

				public RecordHolder newHolder(View view)
				{
					return new RecordHolder(view);
				}

				public void bindRecord(int position, RecordHolder holder,
						Customer customer)
				{
					// Bid rows: region carries account (types 4 and 5) or money (type 6); zipCode
					// carries apr and is shown with a "%" appended; credit carries
					// repayment_account and goes through AppUtils.formatDecimal.
					if (recordType == 4 || recordType == 5 || recordType == 6)
					{
						holder.bidRecordTitle.setText(customer.getNote());
						holder.bidRecordMoney
								.setText(String.format(
										getString(R.string.bid_record_money),
										customer.region));
						holder.returnHowText
								.setText(String
										.format(getString(R.string.expected_annual_return_how),
												customer.zipCode)
										+ "%");
						// visitCount holds the response's isday flag: 0 gives a months suffix on
						// time_limit, and any other value gives a days suffix.
						if (customer.visitCount == 0)
						{
							holder.deadlineMonthText
									.setText(customer.email + "个月");
						}
						else
						{

							holder.deadlineMonthText.setText(customer.email + "天");
						}
						holder.principalInterestText
								.setText(String
										.format(getString(R.string.how_principal_interest),
												AppUtils.formatDecimal((customer
														.credit))));
					}
					else if (recordType == 15)
					{
						holder.bidRecordTitle.setText(customer.getNote());
						holder.bidRecordMoney
								.setText(String.format(
										getString(R.string.bid_join_money),
										customer.region));
						holder.returnHowText
								.setText(String
										.format(getString(R.string.expected_annual_return_how),
												customer.zipCode)
										+ "%");
						holder.deadlineMonthText
								.setText(customer.email + "个月");
						// Tender money is truncated, not rounded, before formatting; for example,
						// a credit of 1500.75 is shown as "1500".
						holder.principalInterestText
								.setText(String.format(
										getString(R.string.how_tender_money), (int) customer
												.getCredit() + ""));
					}
					else if (recordType == 13 || recordType == 14)
					{
						// Creditor rows show addtime through DateUtils, the listing name, price
						// with a currency suffix, and the status label set in parseRecords, which
						// is null for codes outside 0 to 4.
						holder.timeText.setText(DateUtils.formatDateTime(customer
								.getId()));
						holder.nameText.setText(customer.getNote());
						holder.moneyText.setText(customer.getRegion() + "元");
						holder.transTypeText.setText(customer.getStatus());
					}
					else
					{
						// Covers types 3 and 8 to 12; the remark is parsed as HTML so that links
						// inside it keep their span styling.
						holder.timeText.setText(DateUtils.formatDateTime(customer
								.getId()));

						holder.moneyText.setText(customer.getRegion() + "元");
						holder.transTypeText.setText(customer.getStatus());
						holder.transRemarkText
								.setText(htmlToSpannable(customer.getRemark()));
					}
				}
			};
			listView.setAdapter(adapter);
		}
	}

	private void parseRecords(JSONArray recordList)
	{
		try
		{
			int size;
			// size is capped at 10 and only decides the empty and last-page cases; the loop below
			// still adds every element. For example, 7 rows turn hasMore off, while exactly 10
			// leave it on.
			if (recordList.length() > 10)
			{
				size = 10;
			}
			else
			{
				size = recordList.length();
			}
			// An empty first page shows the no-data screen and returns without clearing records.
			// An empty appended page reaches the size < 10 branch instead and turns hasMore off.
			if (size < 1 && !isLoadingMore)
			{
				listView.setVisibility(View.GONE);
				errorView.setMode(Mode.MODE_NO_DATA);
				return;
			}
			else if (size < 10)
			{
				listView.setHasMore(false);
			}
			// Clearing here, after the emptiness check, means a first page that fails that check
			// never discards the rows already shown.
			if (!isLoadingMore)
			{
				records.clear();
			}
			for (int i = 0; i < recordList.length(); i++)
			{
				Customer customer = new Customer();
				JSONObject jsonObject = recordList.getJSONObject(i);
				if (recordType == 15)
				{
					// create_time is divided by 1000 before storing, while the other branches
					// store addtime as received. The tender id goes into name and the plan id into
					// phone for the item click handler.
					customer.setId(jsonObject.optLong("create_time") / 1000);
					customer.setNote(jsonObject.optString("name"));
					customer.setCity(jsonObject.optString("status"));
					customer.setName(jsonObject.optString("id"));
					customer.setPhone(jsonObject.optString("plan_id"));
					customer.setZipCode(jsonObject.optString("apr"));
					customer.setCredit(jsonObject.optDouble("tender_money"));
					customer.setEmail(jsonObject.optString("term"));
					// Forces the months branch of bindRecord's deadline logic for plan rows.
					customer.setVisitCount(0);
					customer.setRegion(jsonObject.optString("join_money"));
				}
				else if (recordType == 14)
				{
					customer.setId(jsonObject.optLong("addtime"));
					customer.setNote(jsonObject.optString("borrow_name"));
					customer.setRegion(jsonObject.optString("credit_price"));
					// Status codes 0 to 4 map to fixed labels; any other code leaves status unset.
					// Type 13 below uses the same mapping.
					if (jsonObject.optInt("status") == 0)
					{
						customer.setStatus("等待初审");
					}
					else if (jsonObject.optInt("status") == 1)
					{
						customer.setStatus("认购中");
					}
					else if (jsonObject.optInt("status") == 2)
					{
						customer.setStatus("初审失败");
					}
					else if (jsonObject.optInt("status") == 3)
					{
						customer.setStatus("转让成功");
					}
					else if (jsonObject.optInt("status") == 4)
					{
						customer.setStatus("复审失败");
					}
				}
				else if (recordType == 13)
				{
					customer.setId(jsonObject.optLong("addtime"));
					customer.setNote(jsonObject.optString("name"));
					customer.setRegion(jsonObject.optString("buy_account"));
					if (jsonObject.optInt("status") == 0)
					{
						customer.setStatus("等待初审");
					}
					else if (jsonObject.optInt("status") == 1)
					{
						customer.setStatus("认购中");
					}
					else if (jsonObject.optInt("status") == 2)
					{
						customer.setStatus("初审失败");
					}
					else if (jsonObject.optInt("status") == 3)
					{
						customer.setStatus("转让成功");
					}
					else if (jsonObject.optInt("status") == 4)
					{
						customer.setStatus("复审失败");
					}
				}
				else
				{
					// Types 3, 4, 5, 6 and 8 to 12 share this parsing. Fields not used by a given
					// layout are still filled, and missing keys fall back to org.json defaults
					// such as empty strings, 0 and NaN.
					customer.setId(jsonObject.optLong("addtime"));
					customer.setStatus(jsonObject.optString("typename"));
					customer.setRemark(jsonObject.optString("remark"));
					customer.setNote(jsonObject.optString("borrow_name"));
					customer.setCity(jsonObject.optString("status"));
					customer.setName(jsonObject.optString("borrow_id"));
					customer.setAddress(jsonObject.optString("tender_id"));
					customer.setZipCode(jsonObject.optString("apr"));
					customer.setCredit(jsonObject.optDouble("repayment_account"));
					customer.setEmail(jsonObject.optString("time_limit"));
					customer.setVisitCount(jsonObject.optInt("isday"));
					// Money-log types and type 6 show the "money" field. Types 3, 4 and 5 show
					// "account".
					if (recordType == 8 || recordType == 9
							|| recordType == 12 || recordType == 11
							|| recordType == 10 || recordType == 6)
					{
						customer.setRegion(jsonObject.optString("money"));
					}
					else
					{
						customer.setRegion(jsonObject.optString("account"));
					}
				}

				records.add(customer);

			}
			// Only the first successful parse after the overlay was raised swaps the error view
			// back to the list; later pages keep the list as is.
			if (interactive)
			{
				listView.setVisibility(View.VISIBLE);
				errorView.setMode(Mode.MODE_NORMAL);
				interactive = false;
			}
			refreshAdapter();
		}
		catch (Exception e)
		{
			listView.setVisibility(View.GONE);
			errorView.setMode(Mode.MODE_ERROR);
		}
	}

	/**
	 * Puts a ClickableSpan over the same range and with the same flags as the URLSpan, which stays
	 * in place. Its drawing uses text_title_little, with no underline and no shadow.
	 */
	private void makeSpanClickable(SpannableStringBuilder spannable,
			final URLSpan span)
	{
		int start = spannable.getSpanStart(span);
		int end = spannable.getSpanEnd(span);
		int flags = spannable.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan()
		{
			@Override
			public void onClick(View view)
			{
				span.getURL();
			}

			@Override
			public void updateDrawState(TextPaint ds)
			{
				ds.setColor(getResources().getColor(
						R.color.text_title_little));
				ds.setUnderlineText(false);
				ds.clearShadowLayer();
			}
		};
		spannable.setSpan(clickable, start, end, flags);
	}

	/**
	 * Converts the remark HTML once per bind; every link span found across the whole text gets the
	 * styled clickable overlay.
	 */
	private CharSequence htmlToSpannable(String htmlDesc)
	{
		Spanned spannable = Html.fromHtml(htmlDesc);
		SpannableStringBuilder ssb = new SpannableStringBuilder(spannable);
		URLSpan[] spans = ssb.getSpans(0, spannable.length(), URLSpan.class);

		for (URLSpan span : spans)
		{
			makeSpanClickable(ssb, span);
		}

		return ssb;
	}

	/**
	 * Ends the pull-to-refresh header or footer animation through runOnUiThread; both the success
	 * and the error paths call it.
	 */
	protected void stopRefresh()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				listView.reset();
			}
		});
	}
}
