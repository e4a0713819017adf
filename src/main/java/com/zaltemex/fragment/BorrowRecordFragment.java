/*
 * Shows the records of one borrow: newInstance packs a borrow id and an experience flag into the
 * arguments, initViews reads them back, and setHasPermission either shows the empty view or calls
 * loadDetail. loadDetail posts to one of two endpoints, parseRecords refills the shared items list
 * from the reply, and initAdapter binds that list to the list view on the UI thread. Each record
 * travels in a FileEntry whose fields are reused: path holds the masked phone number, type the
 * name, label the amount and size the time.
 */
package com.zaltemex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.adapter.TemplateAdapter;
import com.zaltemex.model.FileEntry;
import com.zaltemex.util.DateUtils;
import com.zaltemex.widget.ListViewPaybackPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorrowRecordFragment extends BaseFragment {

	private TemplateAdapter adapter;
	private ListViewPaybackPlan listView;
	private List<FileEntry> items;
	private LinearLayout emptyView;

	private boolean isFirstLoad = true;

	boolean isLoading = false;
	boolean hasPermission = false;

	String borrowId;
	boolean isExperience = false;

	/**
	 * The argument keys here must match the ones read back in initViews.
	 */
	public static BorrowRecordFragment newInstance(String borrowId, boolean isExperience) {
		BorrowRecordFragment fragment = new BorrowRecordFragment();
		Bundle args = new Bundle();
		args.putString("borrow_id", borrowId);
		args.putBoolean("is_experience", isExperience);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_borrow_record, container, false);

		initViews(view);
		initListeners();

		return view;
	}

	@Override
	protected void initViews(View view) {
		borrowId = getArguments().getString("borrow_id");
		isExperience = getArguments().getBoolean("is_experience");
		items = new ArrayList<FileEntry>();
		listView = (ListViewPaybackPlan) view.findViewById(R.id.plv_common);
		emptyView = (LinearLayout) view.findViewById(R.id.ll_no_permisson);
	}

	@Override
	protected void initListeners() {

	}

	/**
	 * The adapter wraps the same items instance that parseRecords clears and refills in place, so
	 * after the first call a notify is enough; giving items a new list would leave the adapter
	 * showing the old one.
	 */
	private void initAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new TemplateAdapter<FileEntry, BorrowRecordHolder>(getContext(), R.layout.item_borrow_record, items) {

				@Override
				public BorrowRecordHolder createHolder(View convertView) {
					return new BorrowRecordHolder(convertView);
				}

				@Override
				public void bindView(int position, BorrowRecordHolder holder, FileEntry item) {
					holder.phoneView.setText(item.path);
					holder.timeView.setText(DateUtils.formatDateTime(item.size));
					holder.nameView.setText(item.type);
					holder.moneyView.setText(item.label + "元");
				}
			};

			listView.setAdapter(adapter);
		}
	}

	/**
	 * In experience mode this sets hasPermission to true and sends no borrow_id; otherwise the
	 * borrow id is the only parameter. Only a reply whose resultCode is "00" reaches parseRecords;
	 * other codes, JSON errors and network errors leave the list as it was.
	 */
	private void loadDetail() {
		String url = "";
		if (!isExperience) {
			url = "https://www.lender.example/android/borrow/detailTender.html";
		} else {
			hasPermission = true;
			url = "https://www.lender.example/android/borrow/detailTenderExper.html";
		}

		stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String result) {
				if (result != null) {

					try {
						JSONObject data = new JSONObject(result);
						String resultCode = data.optString("resultCode");
						if (resultCode.equals("00")) {
							parseRecords(data);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				try {
					if(!isExperience) {
						map.put("borrow_id", borrowId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return map;
			}

		};
		requestQueue.add(stringRequest);
	}

	/**
	 * Touches emptyView and listView, so it must run after onCreateView; passing true starts a new
	 * request on every call.
	 */
	public void setHasPermission(boolean hasPermission) {
		this.hasPermission = hasPermission;
		if (!hasPermission) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			loadDetail();
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Clearing items first means each reply replaces the earlier records instead of adding to
	 * them. If the "data" object or "list" array is missing, the loop throws, the catch swallows
	 * it and the views are not updated.
	 */
	public void parseRecords(JSONObject data) {
		try {
			JSONArray jsonArray;
			JSONObject obj;
			FileEntry entry;
			items.clear();
			if (isExperience) {
				// Experience replies nest the list under data.list, while normal replies keep it
				// at the top level.
				jsonArray = data.optJSONObject("data").optJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					obj = jsonArray.optJSONObject(i);
					entry = new FileEntry();
					// hide the middle four digits of the phone number
					entry.path = obj.optString("username").replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
					entry.label = obj.optString("exper_money");
					// No nickname is read for experience records, so the masked phone number is
					// also shown as the name.
					entry.type = entry.path;
					// add_time is divided by 1000 before it is stored, while addtime below is
					// stored unchanged; bindView formats both with DateUtils.formatDateTime.
					entry.size = obj.optLong("add_time") / 1000;
					items.add(entry);

				}
			} else {
				jsonArray = data.optJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					obj = jsonArray.optJSONObject(i);
					entry = new FileEntry();
					// Eleven consecutive digits such as 13812345678 become 138****5678; a username
					// without such a run is kept unchanged.
					entry.path = obj.optString("username").replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
					entry.label = obj.optString("money");
					entry.type = obj.optString("nickname");
					entry.size = obj.optLong("addtime");
					items.add(entry);
				}

			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					initAdapter();
				}
			});
		} catch (Exception e) {
		}

	}

	private class BorrowRecordHolder {
		public TextView phoneView;
		public TextView timeView;
		public TextView nameView;
		public TextView moneyView;

		public BorrowRecordHolder(View convertView) {
			phoneView = (TextView) convertView.findViewById(R.id.tv_phone_num);
			timeView = (TextView) convertView.findViewById(R.id.tv_borrow_time);
			nameView = (TextView) convertView.findViewById(R.id.tv_borrow_name);
			moneyView = (TextView) convertView.findViewById(R.id.tv_borrow_money);
		}
	}
}
