/*
 * Feeds an ExpandableListView in which each Survey is a header and its bids list supplies the
 * rows. Child rows are recycled through a ChildViewHolder kept in the view tag. They take one of
 * two shapes: an "auto" bid shows a join button, and any other bid shows progress, money and a
 * status worked out from its status code and dates. Group headers are inflated anew on every call.
 * A normal header opens BidListActivity on click, with a type_from extra chosen by its title.
 */
package com.zaltemex.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltemex.R;
import com.zaltemex.activity.BidListActivity;
import com.zaltemex.model.BidItem;
import com.zaltemex.model.Survey;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.DateUtils;
import com.zaltemex.widget.MySeekBar;

import java.util.List;

/**
 * Each Survey is a group and its bids list holds the child BidItems.
 */
public class BidExpandableAdapter extends BaseExpandableListAdapter {
	/**
	 * Used to inflate rows, read strings and colors, and start BidListActivity from a header
	 * click.
	 */
	Context context;
	/**
	 * The caller's list itself, not a copy; groupPosition indexes it and childPosition indexes the
	 * chosen Survey's bids.
	 */
	List<Survey> bidGroups;

	public BidExpandableAdapter(Context context, List<Survey> bidgroups) {
		super();
		this.context = context;
		bidGroups = bidgroups;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return bidGroups.get(groupPosition).bids.get(childPosition);
	}

	@Override
	public long getChildId(int arg0, int arg1) {
		return arg1;
	}

	/**
	 * 取child控件
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLasChild, View viewChild, ViewGroup parent) {
		final BidItem bidItem = bidGroups.get(groupPosition).bids
				.get(childPosition);
		ChildViewHolder childViewHolder;
		// Views are looked up once per inflated row; a recycled row brings its holder back through
		// the tag.
		if (viewChild == null) {
			childViewHolder = new ChildViewHolder();
			viewChild = LayoutInflater.from(context).inflate(
					R.layout.item_bid_info, null);
			childViewHolder.name = (TextView) viewChild
					.findViewById(R.id.tv_bid_name);
			childViewHolder.canTurn = (TextView) viewChild
					.findViewById(R.id.tv_bid_can_turn);
			childViewHolder.directional = (TextView) viewChild
					.findViewById(R.id.tv_bid_directional);
			childViewHolder.status = (TextView) viewChild
					.findViewById(R.id.tv_bid_status);
			childViewHolder.progress = (TextView) viewChild
					.findViewById(R.id.tv_progress);
			childViewHolder.annualizedReturn = (TextView) viewChild
					.findViewById(R.id.tv_annualized_return);
			childViewHolder.annualizedReturnAdd = (TextView) viewChild
					.findViewById(R.id.tv_annualized_return_add);
			childViewHolder.deadline = (TextView) viewChild
					.findViewById(R.id.tv_bid_deadline);
			childViewHolder.dayUnit = (TextView) viewChild
					.findViewById(R.id.tv_isday);
			childViewHolder.money = (TextView) viewChild
					.findViewById(R.id.tv_bid_money);
			childViewHolder.autoJoinButton = (TextView) viewChild
					.findViewById(R.id.btn_auto_bid_join);
			childViewHolder.progressLayout = (LinearLayout) viewChild
					.findViewById(R.id.ll_progress);
			childViewHolder.moneyLayout = (LinearLayout) viewChild
					.findViewById(R.id.ll_money);
			childViewHolder.divider = viewChild
					.findViewById(R.id.divider_item);
			childViewHolder.seekBar = (MySeekBar) viewChild
					.findViewById(R.id.seekbar_progress);
			viewChild.setTag(childViewHolder);
		} else {

			childViewHolder = (ChildViewHolder) viewChild.getTag();
		}
		childViewHolder.name.setText(bidItem.name);
		// In both branches every toggled view gets its visibility set, because a recycled row may
		// last have been drawn by the other branch.
		if (!TextUtils.isEmpty(bidItem.type) && bidItem.type.equals("auto")) {
			childViewHolder.dayUnit.setText(context.getString(R.string.close_day));
			childViewHolder.deadline.setText(bidItem.term + "");
			childViewHolder.annualizedReturn.setText(bidItem.apr);
			childViewHolder.annualizedReturnAdd.setText("%");

			childViewHolder.canTurn.setVisibility(View.GONE);
			childViewHolder.directional.setVisibility(View.GONE);

			childViewHolder.autoJoinButton.setVisibility(View.VISIBLE);
			childViewHolder.moneyLayout.setVisibility(View.GONE);
			childViewHolder.progressLayout.setVisibility(View.GONE);
			childViewHolder.status.setVisibility(View.GONE);
			childViewHolder.divider.setVisibility(View.VISIBLE);
		} else {
			childViewHolder.autoJoinButton.setVisibility(View.GONE);
			childViewHolder.moneyLayout.setVisibility(View.VISIBLE);
			childViewHolder.progressLayout.setVisibility(View.VISIBLE);
			childViewHolder.status.setVisibility(View.VISIBLE);
			// Values under 1 get a "0" put in front of whatever formatDecimal returns.
			if(bidItem.progress < 1){
				childViewHolder.progress.setText("0"+ AppUtils.formatDecimal(bidItem.progress) + "%");
			}else{
				childViewHolder.progress.setText(AppUtils.formatDecimal(bidItem.progress) + "%");
			}
			// The bar takes the progress cast to int, so any fraction is dropped.
			childViewHolder.seekBar.setProgress((int)bidItem.progress);
			childViewHolder.annualizedReturn.setText(bidItem.apr);
			// A bonus rate is shown after the base rate: apr "8" with bonusApr "1" reads "8" then
			// "+1%".
			if (!TextUtils.isEmpty(bidItem.bonusApr)) {
				childViewHolder.annualizedReturnAdd.setText("+"
						+ bidItem.bonusApr + "%");
			}else{
				childViewHolder.annualizedReturnAdd.setText("%");
			}
			
			if (!TextUtils.isEmpty(bidItem.noteLeft)) {
				childViewHolder.canTurn.setVisibility(View.VISIBLE);
				childViewHolder.canTurn.setText(bidItem.noteLeft);
			} else {
				childViewHolder.canTurn.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(bidItem.noteRight)) {
				childViewHolder.directional.setText(bidItem.noteRight);
				childViewHolder.directional.setVisibility(View.VISIBLE);
			} else {
				childViewHolder.directional.setVisibility(View.GONE);
			}

			// A null or "0" isDay means the term is in months (timeLimit). Any other value uses
			// timeLimitDay with the day unit.
			if (bidItem.isDay == null || bidItem.isDay.equals("0")) {
				childViewHolder.dayUnit.setText(context.getString(R.string.deadline_mouth));
				childViewHolder.deadline.setText(bidItem.timeLimit);
			} else {
				childViewHolder.dayUnit.setText(context.getString(R.string.deadline_day));
				childViewHolder.deadline.setText(bidItem.timeLimitDay);
			}

			// status is dereferenced directly here, unlike type and isDay, which are null-checked
			// first. Code "1" is the only one that also looks at amounts and dates. "6" and "7"
			// share one label, and any code not listed falls to the last branch.
			if (bidItem.status.equals("1")) {
				// A fully sold bid, such as account 10000 with soldAccount 10000, waits for review
				// whatever its dates.
				if (bidItem.account <= bidItem.soldAccount) {
					childViewHolder.status.setText("等待复审");
					childViewHolder.status.setTextColor(context.getResources()
							.getColor(R.color.et_hint_common_color));
				} else {
					// validTime counts days and is turned into seconds; the L suffixes keep the
					// product in long. For example, verifyTime 1000 with validTime 2 gives 1000 +
					// 172800 = 173800, so the bid shows as ended once the current seconds pass
					// 173800.
					if (bidItem.verifyTime + bidItem.validTime * 60L * 60L * 24L < DateUtils
							.getCurrentSeconds()) {
						childViewHolder.status.setText("已经结束");
						childViewHolder.status.setTextColor(context.getResources()
								.getColor(R.color.et_hint_common_color));
					} else {
						childViewHolder.status.setText("可加入");
						childViewHolder.status.setTextColor(context.getResources()
								.getColor(R.color.common_color));
					}
				}
			} else if (bidItem.status.equals("6") || bidItem.status.equals("7")) {
				childViewHolder.status.setText("还款中");
				childViewHolder.status.setTextColor(context.getResources()
						.getColor(R.color.et_hint_common_color));
			} else if (bidItem.status.equals("8")) {
				childViewHolder.status.setText("已还款");
				childViewHolder.status.setTextColor(context.getResources()
						.getColor(R.color.et_hint_common_color));
			} else if (bidItem.status.equals("2")) {
				childViewHolder.status.setText("初审失败");
				childViewHolder.status.setTextColor(context.getResources()
						.getColor(R.color.et_hint_common_color));
			} else if (bidItem.status.equals("3")) {
				// Status "3" reads as a successful transfer for "debt" bids and as passed review
				// for all others.
				if (!TextUtils.isEmpty(bidItem.type)
						&& bidItem.type.equals("debt")) {
					childViewHolder.status.setText("转让成功");
				} else {
					childViewHolder.status.setText("复审通过");
				}

				childViewHolder.status.setTextColor(context.getResources()
						.getColor(R.color.et_hint_common_color));
			} else if (bidItem.status.equals("4")) {
				childViewHolder.status.setText("复审失败");
				childViewHolder.status.setTextColor(context.getResources()
						.getColor(R.color.et_hint_common_color));
			} else {
				childViewHolder.status.setText("等待初审");
				childViewHolder.status.setTextColor(context.getResources()
						.getColor(R.color.et_hint_common_color));
			}
			// Casting to int drops any fraction, and the value goes in as text so that setText
			// does not take the number as a resource id.
			childViewHolder.money.setText((int)bidItem.account  + "");
			// The last child of a group hides its divider but keeps the space (INVISIBLE): in a
			// group of 3 bids, childPosition 2 hides it.
			if (childPosition == bidGroups.get(groupPosition).bids.size() - 1) {
				childViewHolder.divider.setVisibility(View.INVISIBLE);
			} else {
				childViewHolder.divider.setVisibility(View.VISIBLE);
			}
		}
		return viewChild;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count comes straight from the group's bids list, so a Survey with an empty
		// list shows no rows.
		return bidGroups.get(groupPosition).bids.size();
	}

	@Override
	public Object getGroup(int arg0) {
		return bidGroups.get(arg0);
	}

	@Override
	public int getGroupCount() {
		return bidGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isLastChild,
			View viewGroup, ViewGroup parent) {
		// convertView is ignored: each call inflates a new header and attaches new click
		// listeners.
		viewGroup = LayoutInflater.from(context).inflate(
				R.layout.item_bid_parent, null);
		TextView title = (TextView) viewGroup
				.findViewById(R.id.tv_bid_parent_title);
		LinearLayout normal = (LinearLayout)viewGroup.findViewById(R.id.ll_bid_normal);
		LinearLayout auto = (LinearLayout) viewGroup.findViewById(R.id.ll_bid_auto);
		// Title "auto" shows the auto header; this branch never sets the title text.
		if(!TextUtils.isEmpty(bidGroups.get(groupPosition).title) && bidGroups.get(groupPosition).title.equals("auto")){
			auto.setVisibility(View.VISIBLE);
			auto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			normal.setVisibility(View.GONE);
		}else{
			auto.setVisibility(View.GONE);
			normal.setVisibility(View.VISIBLE);
			normal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, BidListActivity.class);
					// A group whose title equals the change_of_creditor string sends type_from 4,
					// and any other normal group sends 106.
					if (!TextUtils.isEmpty(bidGroups.get(groupPosition).title)
							&& bidGroups.get(groupPosition).title
									.equals(context.getString(R.string.change_of_creditor))) {
						intent.putExtra("type_from", 4);
					} else {
						intent.putExtra("type_from", 106);
					}

					context.startActivity(intent);
				}
			});
			title.setText(bidGroups.get(groupPosition).title);
			title.setVisibility(View.VISIBLE);
		}

		viewGroup.setClickable(false);
		return viewGroup;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		// Every child is selectable, so the list can report child clicks.
		return true;
	}

	/**
	 * Holds the views looked up once for a child row, so rebinding a recycled row needs no
	 * findViewById.
	 */
	private class ChildViewHolder {
		public TextView name;
		public TextView canTurn;
		public TextView directional;
		public TextView status;
		public TextView progress;
		public TextView annualizedReturn;
		public TextView annualizedReturnAdd;
		public TextView deadline;
		public TextView dayUnit;
		public TextView money;
		public TextView autoJoinButton;
		public LinearLayout progressLayout;
		public LinearLayout moneyLayout;
		public View divider;
		public MySeekBar seekBar;
	}
}
