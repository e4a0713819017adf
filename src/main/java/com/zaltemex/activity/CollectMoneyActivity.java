/*
 * Shows a month calendar of collection and repayment records and lists the ones due on a chosen
 * day. loadRecords posts the session token, and on code 00 both returned arrays are parsed into
 * Message records in allRecords. Today's records are also copied into selectedRecords, which backs
 * the list adapter. refreshCalendarMarks then marks the days of the displayed month that have
 * records; it has to follow every month change, whether from a swipe or the prev, next and today
 * controls. Choosing a day refilters allRecords into selectedRecords by comparing date strings,
 * and each path sets the list, no-data text, chosen-date text and ErrorView together.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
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
import com.zaltemex.widget.MonthDateView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectMoneyActivity extends BaseFragmentActivity {

	private ListView listView;

	private MonthDateView monthDateView;
	private ImageView prevButton;
	private ImageView nextButton;
	private TextView dateText;
	private TextView weekText;
	private TextView todayText;
	private TextView paybackNumText;
	private TextView chooseDateText;
	private TextView noDataText;

	/**
	 * Day-of-month numbers that have records in the displayed month, rebuilt from scratch by
	 * refreshCalendarMarks.
	 */
	List<Integer> selectedDays;
	/**
	 * Every parsed record from both arrays; the calendar marks and the date filtering both read
	 * it.
	 */
	List<Message> allRecords;
	/**
	 * The same list instance is handed to the adapter, so it is cleared and refilled in place
	 * rather than replaced.
	 */
	List<Message> selectedRecords;
	TemplateAdapter adapter;

	/**
	 * Touch-down and touch-up coordinates are kept in fields so the ACTION_UP branch can compare
	 * them with the earlier ACTION_DOWN.
	 */
	private int downX = 0;
	private int downY = 0;
	private int upX = 0;
	private int upY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect_money);
		initViews();
		initListeners();
		loadRecords();
	}

	@Override
	protected void initViews() {
		selectedDays = new ArrayList<Integer>();
		allRecords = new ArrayList<Message>();
		selectedRecords = new ArrayList<Message>();

		errorView = (ErrorView) findViewById(R.id.error_view);
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		prevButton = (ImageView) findViewById(R.id.iv_left);
		nextButton = (ImageView) findViewById(R.id.iv_right);
		monthDateView = (MonthDateView) findViewById(R.id.monthDateView);
		dateText = (TextView) findViewById(R.id.date_text);
		weekText = (TextView) findViewById(R.id.week_text);
		todayText = (TextView) findViewById(R.id.tv_today);
		paybackNumText = (TextView) findViewById(R.id.tv_payback_num);
		chooseDateText = (TextView) findViewById(R.id.tv_choose_date);
		noDataText = (TextView) findViewById(R.id.tv_no_data);
		listView = (ListView) findViewById(R.id.lv_collect_money);
		
		monthDateView.setLabelViews(dateText, weekText);
		// Seeds the chosen-date label with the view's initial selection; the label is shown when a
		// day has no records.
		chooseDateText.setText(monthDateView.getmSelDate());
	}

	@Override
	protected void initListeners() {

		errorView.setRetryListener(new ErrorView.RetryListener() {

			@Override
			public void onRetry() {
				loadRecords();
			}
		});
		monthDateView.setDateClick(new MonthDateView.DateClickListener() {

			@Override
			public void onDateSelected() {
				// An empty selection is ignored and leaves the current list untouched.
				if (!TextUtils.isEmpty(monthDateView.getmSelDate())) {
					noDataText.setVisibility(View.GONE);
					chooseDateText.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					// The loading state is set while filtering and is reset to normal in both
					// branches once the result is known.
					errorView.setMode(ErrorView.Mode.MODE_LOADING);
					selectedRecords.clear();
					chooseDateText.setText(monthDateView.getmSelDate());
					// A record matches when its title, the formatted due date, equals the selected
					// date string exactly, so both must come out in the same format.
					for (int i = 0; i < allRecords.size(); i++) {
						if (allRecords.get(i).getTitle()
								.equals(monthDateView.getmSelDate())) {
							selectedRecords.add(allRecords.get(i));
						}
					}
					if (selectedRecords.size() == 0) {
						noDataText.setVisibility(View.VISIBLE);
						chooseDateText.setVisibility(View.VISIBLE);
						errorView.setMode(ErrorView.Mode.MODE_NORMAL);
						listView.setVisibility(View.GONE);
					} else {
						noDataText.setVisibility(View.GONE);
						chooseDateText.setVisibility(View.GONE);
						errorView.setMode(ErrorView.Mode.MODE_NORMAL);
						listView.setVisibility(View.VISIBLE);
					}
					// The count shown is for the chosen day, and is zero when nothing matches.
					paybackNumText.setText("" + selectedRecords.size());
					refreshAdapter();
				}
			}
		});

		monthDateView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				int action = ev.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// 获取按下时的坐标
					downX = (int) ev.getX();
					downY = (int) ev.getY();
					break;
				case MotionEvent.ACTION_UP:
					// 获取抬起时的坐标
					upX = (int) ev.getX();
					upY = (int) ev.getY();
					// Example: down at (100, 200) and up at (104, 203) give deltas of 4 and 3,
					// which count as a tap at the midpoint (102, 201). A left drag of 25 pixels
					// gives sub_x -25, which moves to the next month; a right drag needs more than
					// 30 to go back. Drags between these limits, or vertical drags with little
					// sideways movement, change nothing.
					int sub_x = upX - downX;
					int sub_y = upY - downY;
					// x和y方向的移动都小于10时视为点击
					if (Math.abs(sub_x) < 10 && Math.abs(sub_y) < 10) {
						// 根据触摸的坐标,选择日期 达到点击日历控件选择日期的效果
						monthDateView.selectDate((upX + downX) / 2,
								(upY + downY) / 2);
					} else if (sub_x < -20) {
						// 切换到下一个月
						monthDateView.nextMonth();
						// 必须要调用 否则日历上没有打点
						refreshCalendarMarks();
					} else if (sub_x > 30) {
						// 切换到上一个月
						monthDateView.previousMonth();
						// 必须要调用 否则日历上没有打点
						refreshCalendarMarks();
					}

					break;
				default:
					break;
				}
				// 在安卓中 onTouch方法中 如果我们想自己处理 屏幕的点击事件 一定要return true 就是告诉安卓程序 这个方法是我自己处理的
				// 如果return false就是告诉安卓 这个方法我没处理 你转交给别人处理
				return true;
			}
		});

		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				monthDateView.previousMonth();
				refreshCalendarMarks();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				monthDateView.nextMonth();
				refreshCalendarMarks();
			}
		});

		todayText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				monthDateView.goToToday();
				refreshCalendarMarks();
			}
		});

	}

	/**
	 * Builds the adapter on the first call, bound to selectedRecords, and only notifies it on
	 * later calls. Both parse methods and date selection can call it without creating a second
	 * adapter.
	 */
	private void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new TemplateAdapter<Message, MoneyItemHolder>(this,
					R.layout.item_collect_money, selectedRecords) {
				@Override
				public void bindView(int position, MoneyItemHolder holder,
						Message data) {
					// Message fields are reused here: id holds the labelled name, sender holds
					// the interest, link holds the capital, and sentTime holds the add time.
					holder.nameText.setText(data.getId());
					holder.timeText.setText(String.format(
							getString(R.string.bid_time),
							DateUtils.formatDate(data.getSentTime())));
					holder.interestText.setText(String.format(
							getString(R.string.money_interest), data.getSender()));
					// Only collection records get the principal label; every other type, including
					// the repayment records, gets the repayment label.
					if (data.getType().equals("collection")) {
						holder.principalText
								.setText(String.format(
										getString(R.string.money_principal),
										data.getLink()));
					} else {
						holder.principalText
								.setText(String.format(
										getString(R.string.money_repayment),
										data.getLink()));
					}

				}

				@Override
				public MoneyItemHolder createHolder(View view) {
					return new MoneyItemHolder(view);
				}
			};
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Holds the four text views of one item_collect_money row, found once when createHolder builds
	 * it.
	 */
	private class MoneyItemHolder {

		public TextView nameText;
		public TextView timeText;
		public TextView principalText;
		public TextView interestText;

		public MoneyItemHolder(View view) {
			nameText = (TextView) view.findViewById(R.id.tv_money_name);
			timeText = (TextView) view.findViewById(R.id.tv_money_time);
			principalText = (TextView) view
					.findViewById(R.id.tv_money_principal);
			interestText = (TextView) view.findViewById(R.id.tv_money_interest);
		}
	}

	// 加载我的回款数据
	private void loadRecords() {
		// When offline, no request is made and the ErrorView shows its no-network state, whose
		// retry listener calls this method again.
		if (NetworkUtils.getNetworkType(this) == 0) {
			listView.setVisibility(View.GONE);
			errorView.setMode(ErrorView.Mode.MODE_NO_NETWORK);
			noDataText.setVisibility(View.GONE);
			chooseDateText.setVisibility(View.GONE);
		} else {
			noDataText.setVisibility(View.GONE);
			chooseDateText.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			errorView.setMode(ErrorView.Mode.MODE_LOADING);
			requestUrl = "https://api.lending.example/android/account/riLi.html";
			stringRequest = new StringRequest(Method.POST, requestUrl,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							handleResponse(response);
						}

						public void handleResponse(String response) {
							if (response != null) {
								try {
									JSONObject jsonObject = new JSONObject(
											response);
									// 解析返回数据
									String resultCode = jsonObject
											.optString("resultCode");
									// On any code other than 00, the arrays are not read and the
									// error state is shown.
									if (resultCode.equals("00")) {
										JSONArray collectionList = jsonObject
												.optJSONArray("collectionList");
										parseCollectionList(collectionList);
										JSONArray repaymentList = jsonObject
											.optJSONArray("repaymentList");
										parseRepaymentList(repaymentList);
										// Marks are drawn only after both arrays are in
										// allRecords, so due days from both lists are marked in
										// the displayed month.
										CollectMoneyActivity.this
												.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														refreshCalendarMarks();
													}
												});
									} else {
										errorView.setMode(ErrorView.Mode.MODE_ERROR);
									}
								} catch (Exception e) {
									e.printStackTrace();
									errorView.setMode(ErrorView.Mode.MODE_ERROR);
								}
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							ToastUtils.showToast(R.string.getdata_fail);
							errorView.setMode(ErrorView.Mode.MODE_ERROR);
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					try {
						// The only form field is the session token.
						params.put("token", session.getToken());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return params;
				}
			};
			requestQueue.add(stringRequest);
		}
	}

	/**
	 * Each item becomes a Message whose repay_time feeds both readTime, used for the calendar
	 * marks, and the formatted title, used for date matching. An exception stops the loop silently
	 * and keeps the records already added. The visibility and count set at the end are replaced by
	 * parseRepaymentList, which runs next. They then reflect today's records from both arrays.
	 */
	private void parseCollectionList(JSONArray collectionList) {
		try {
			Message record;
			if (collectionList != null && collectionList.length() > 0) {
				for (int i = 0; i < collectionList.length(); i++) {
					record = new Message();
					JSONObject jsonObject = collectionList.getJSONObject(i);
					record.setId("收款名称："
							+ jsonObject.optString("borrow_name"));
					record.setSentTime(jsonObject.optLong("addtime"));
					record.setSender(jsonObject.optString("interest"));
					record.setLink(jsonObject.optString("capital"));
					record.setType("collection");
					record.setReadTime(jsonObject.optLong("repay_time"));
					record.setTitle(DateUtils.formatDate(jsonObject
							.optLong("repay_time")));
					allRecords.add(record);
					if (getTodayDate().equals(
							DateUtils.formatDate(jsonObject
									.optLong("repay_time")))) {
						selectedRecords.add(record);
					}
				}
				// The adapter is built or notified only when the array has entries.
				refreshAdapter();
			}
			if (selectedRecords.size() > 0) {
				noDataText.setVisibility(View.GONE);
				chooseDateText.setVisibility(View.GONE);
				errorView.setMode(ErrorView.Mode.MODE_NORMAL);
				listView.setVisibility(View.VISIBLE);
			} else {
				noDataText.setVisibility(View.VISIBLE);
				chooseDateText.setVisibility(View.VISIBLE);
				errorView.setMode(ErrorView.Mode.MODE_NORMAL);
				listView.setVisibility(View.GONE);
			}
			paybackNumText.setText("" + selectedRecords.size());
		} catch (Exception e) {
		}
	}

	/**
	 * Mirrors parseCollectionList but reads repayment_time and tags a different type, which
	 * bindView turns into the repayment label.
	 */
	private void parseRepaymentList(JSONArray repaymentList) {
		try {
			Message record;
			if (repaymentList != null && repaymentList.length() > 0) {
				for (int i = 0; i < repaymentList.length(); i++) {
					record = new Message();
					JSONObject jsonObject = repaymentList.getJSONObject(i);
					record.setId("还款名称："
							+ jsonObject.optString("borrow_name"));
					record.setSentTime(jsonObject.optLong("addtime"));
					record.setSender(jsonObject.optString("interest"));
					record.setLink(jsonObject.optString("capital"));
					record.setReadTime(jsonObject.optLong("repayment_time"));
					record.setTitle(DateUtils.formatDate(jsonObject
							.optLong("repayment_time")));
					record.setType("repaymen");
					allRecords.add(record);
					if (getTodayDate().equals(
							DateUtils.formatDate(jsonObject.optLong("repayment_time")))) {
						selectedRecords.add(record);
					}
				}
				refreshAdapter();
			}
			if (selectedRecords.size() > 0) {
				noDataText.setVisibility(View.GONE);
				chooseDateText.setVisibility(View.GONE);
				errorView.setMode(ErrorView.Mode.MODE_NORMAL);
				listView.setVisibility(View.VISIBLE);
			} else {
				noDataText.setVisibility(View.VISIBLE);
				chooseDateText.setVisibility(View.VISIBLE);
				errorView.setMode(ErrorView.Mode.MODE_NORMAL);
				listView.setVisibility(View.GONE);
			}
			paybackNumText.setText("" + selectedRecords.size());
		} catch (Exception e) {
		}
	}

	/**
	 * Builds year-month-day with zero padding. Calendar.MONTH counts from zero, so index 2 becomes
	 * month 3 and is written 03, while day 15 stays 15. The result must match the
	 * DateUtils.formatDate output for today's records to be picked.
	 */
	private String getTodayDate() {
		Calendar calendar = Calendar.getInstance();
		String mYear = calendar.get(Calendar.YEAR) + "";
		int mMonth = calendar.get(Calendar.MONTH) + 1;
		int mDay = calendar.get(Calendar.DATE);
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(mYear);
		sbBuffer.append("-");
		if (mMonth > 9) {
			sbBuffer.append(mMonth);
		} else {
			sbBuffer.append("0");
			sbBuffer.append(mMonth);
		}
		sbBuffer.append("-");
		if (mDay > 9) {
			sbBuffer.append(mDay);
		} else {
			sbBuffer.append("0");
			sbBuffer.append(mDay);
		}
		return sbBuffer.toString();
	}

	/**
	 * 刷新控件
	 */
	private void refreshCalendarMarks() {
		// Keeps only the records whose readTime falls in the year and month selected in the view.
		// DateUtils and the view must number months the same way for this match to hold.
		selectedDays.clear();

		for (int i = 0; i < allRecords.size(); i++) {
			int year = DateUtils.getYear(allRecords.get(i).getReadTime());
			int month = DateUtils.getMonth(allRecords.get(i).getReadTime());
			int day = DateUtils.getDay(allRecords.get(i).getReadTime());
			if (monthDateView.getmSelYear() == year
					&& monthDateView.getmSelMonth() == month) {
				selectedDays.add(day);
			}
		}
		monthDateView.setDaysHasThingList(selectedDays);
		// Stepping back and then forward leaves the displayed month where it was, and the view
		// re-enters it after the new marks list has been set.
		monthDateView.previousMonth();
		monthDateView.nextMonth();
	}

}
