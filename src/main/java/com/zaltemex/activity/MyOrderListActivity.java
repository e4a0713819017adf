/*
 * Lists exchange orders in a PullListView through a TemplateAdapter that inflates item_order_info
 * and fills one OrderViewHolder per row. initViews builds the list and fills it with fixed in-code
 * orders from loadOrders. Only then does it call updateAdapter, so the adapter starts with the
 * full data. No orders are fetched from the network here.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaltemex.R;
import com.zaltemex.adapter.TemplateAdapter;
import com.zaltemex.model.OrderItem;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.PullListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的兑换订单activity
 *
 */
public class MyOrderListActivity extends BaseFragmentActivity implements View.OnClickListener {
	PullListView orderListView;
	List<OrderItem> orderList;
	TemplateAdapter orderAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_listview);
		initViews();
		initListeners();
	}


	@Override
	protected void initViews() {
		orderList = new ArrayList<OrderItem>();
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		orderListView = (PullListView) findViewById(R.id.plv_common);
		loadOrders();
		updateAdapter();
	}

	@Override
	protected void initListeners() {
	}

	@Override
	public void onClick(View v) {

	}
	/**
	 * Looks up the five row views once, so bindView can set text without calling findViewById on
	 * every bind.
	 */
	private class OrderViewHolder {
		public TextView nameText;
		public TextView numberText;
		public TextView timeText;
		public TextView pointsText;
		public TextView statusText;

		public OrderViewHolder(View convertView) {
			nameText = (TextView) convertView.findViewById(R.id.tv_order_name);
			numberText = (TextView) convertView.findViewById(R.id.tv_order_num);
			timeText = (TextView) convertView.findViewById(R.id.tv_order_time);
			pointsText = (TextView) convertView.findViewById(R.id.tv_order_points);
			statusText = (TextView) convertView.findViewById(R.id.tv_order_status);
		}
	}

	/**
	 * Creates the adapter only on the first call and attaches it to the list view; later calls
	 * just notify it. orderList must therefore stay the same list instance the adapter was given.
	 */
	private void updateAdapter() {
		if (orderAdapter != null) {
			orderAdapter.notifyDataSetChanged();
		} else {
			orderAdapter = new TemplateAdapter<OrderItem, OrderViewHolder>(this, R.layout.item_order_info, orderList) {

				@Override
				public OrderViewHolder createHolder(View view) {
					return new OrderViewHolder(view);
				}

				@Override
				public void bindView(int position, OrderViewHolder holder, OrderItem data) {
					holder.nameText.setText(data.name);
					holder.numberText.setText(data.number);
					holder.timeText.setText(data.time);
					holder.pointsText.setText(data.points);
					holder.statusText.setText(data.status);
				}
			};
			orderListView.setAdapter(orderAdapter);
		}

	}

	/**
	 * Adds three rows, and the last two use the same OrderItem instance, so they show identical
	 * values.
	 */
	private void loadOrders() {
		OrderItem pendingOrder = new OrderItem(null, null, "荣耀 note8 4GB+128GB", "X2", "2017-07-08 11:12:13", "500000", "待发货");
		OrderItem shippedOrder = new OrderItem(null, null, "荣耀 note9 2GB", "X3", "2015-06-07 10:11:12", "800000", "已发货");
		orderList.add(pendingOrder);
		orderList.add(shippedOrder);
		orderList.add(shippedOrder);
	}

}
