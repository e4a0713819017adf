/*
 * Auto-rotating banner view that gives its base class fixed choices: a 3000 ms interval between
 * automatic page turns, no failure view, and an item-change hook that only casts the item to
 * BannerItem. Setting an adapter also sends message 3 to the inherited handler, after the base
 * class has taken the adapter.
 */
package com.zaltemex.widget.AutoLoopSwitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 自动轮播
 *
 */
public class AutoSwitchView extends AutoLoopSwitchBaseView {

	public AutoSwitchView(Context context) {
		super(context);
	}

	public AutoSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public AutoSwitchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onItemChanged(int pos, Object item) {
		BannerItem bannerItem = (BannerItem)item;
		if(bannerItem != null) {
		}
	}

	@Override
	protected View getFailtView() {
		return null;
	}

	/**
	 * 自动循环滚动间隔时间
	 */
	@Override
	protected long getDurtion() {
		return 3000;
	}
	
	/**
	 * 设置适配器
	 */
	@Override
	public void setAdapter(LoopPagerAdapter adapter) {
		super.setAdapter(adapter);
		handler.sendEmptyMessage(3);
	};

}
