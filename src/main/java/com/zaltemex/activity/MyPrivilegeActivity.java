/*
 * Binds privilegeList to a ListView through a TemplateAdapter that uses item_my_privilege rows.
 * onCreate calls updateAdapter after initViews because the adapter needs the list and the list
 * view that initViews creates. The list starts empty, so no rows appear unless items are added and
 * updateAdapter runs again.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltemex.R;
import com.zaltemex.adapter.TemplateAdapter;
import com.zaltemex.model.PrivilegeItem;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.ErrorView;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 我的优惠券activity
 *
 */
public class MyPrivilegeActivity extends BaseFragmentActivity{

	List<PrivilegeItem> privilegeList;
	ListView privilegeListView;
	TemplateAdapter privilegeAdapter;
	TextView notUsedText;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_my_privilege);
		initViews();
		initListeners();
		updateAdapter();
	}
	

	@Override
	protected void initViews() {
		privilegeList = new ArrayList<PrivilegeItem>();
		privilegeListView = (ListView) findViewById(R.id.lv_my_privilege);
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		notUsedText = (TextView) findViewById(R.id.tv_not_use);
		// headerView and errorView are inherited fields, assigned here instead of being declared
		// in this class.
		errorView = (ErrorView) findViewById(R.id.error_view);
	}

	@Override
	protected void initListeners() {
	}

	private class PrivilegeViewHolder {
		public TextView moneyText;
		public TextView nameText;
		public TextView investMoneyText;
		public TextView investTimeText;
		public CheckBox checkBox;
		public TextView deadlineText;
		
		/**
		 * Caches the six row views, including the CheckBox, for reuse across binds.
		 */
		public PrivilegeViewHolder(View convertView) {
			moneyText = (TextView) convertView.findViewById(R.id.tv_privilege_money);
			nameText = (TextView) convertView.findViewById(R.id.tv_privilege_name);
			investMoneyText = (TextView) convertView.findViewById(R.id.tv_invest_money);
			investTimeText = (TextView) convertView.findViewById(R.id.tv_invest_time);
			checkBox = (CheckBox) convertView.findViewById(R.id.cb_checked);
			deadlineText = (TextView) convertView.findViewById(R.id.tv_invest_deadline);
		}
	}

	/**
	 * The first call builds and attaches the adapter, and later calls refresh it with
	 * notifyDataSetChanged. That refresh only reflects changes if privilegeList is still the
	 * instance passed in here.
	 */
	private void updateAdapter() {
		if (privilegeAdapter != null) {
			privilegeAdapter.notifyDataSetChanged();
		} else {
			privilegeAdapter = new TemplateAdapter<PrivilegeItem, PrivilegeViewHolder>(this, R.layout.item_my_privilege, privilegeList) {
				@Override
				public PrivilegeViewHolder createHolder(View convertView) {
					return new PrivilegeViewHolder(convertView);
				}
				@Override
				public void bindView(int position, PrivilegeViewHolder holder, PrivilegeItem data) {

				}
			};
			privilegeListView.setAdapter(privilegeAdapter);
		}
	}
}
