/*
 * A FrameLayout holding a ViewPager with a 20 dp page indicator over its bottom edge; subclasses
 * supply the item callback, the empty view and the interval. The handler runs auto-play, and each
 * tick queues the next. It starts when the view is attached and stops when it is detached. After
 * each settle, onPageScrollStateChanged moves the pager off the edge copies so paging goes on both
 * ways.
 */
package com.zaltemex.widget.AutoLoopSwitch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.zaltemex.util.AppUtils;

/**
 * 自动轮播基类：一个ViewPager加底部的PageShowView页码条。
 * handler消息3开始（或重新开始）自动轮播，消息1每隔getDurtion()毫秒翻到下一页。
 * Pages 0 and count-1 are copies of the last and first item; when the pager rests on one of
 * them it jumps, without animation, to the page holding the same item.
 */
public abstract class AutoLoopSwitchBaseView extends FrameLayout implements ViewPager.OnPageChangeListener {

	protected ViewPager viewPager;
	protected PageShowView pageShowView;
	protected LoopPagerAdapter adapter;

	/**
	 * Handler() binds to the constructing thread's Looper, the UI thread for a view, so
	 * handleMessage may touch viewPager.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
				sendEmptyMessageDelayed(1, getDurtion());
				break;
			case 3:
				// Dropping queued ticks first keeps repeated 3 messages from stacking parallel
				// loops.
				removeMessages(1);
				if (adapter != null && adapter.getItemCount() > 1) {
					sendEmptyMessageDelayed(1, getDurtion());
				}
				break;
			}
		}
	};

	public AutoLoopSwitchBaseView(Context context) {
		super(context);
		init(context);
	}

	public AutoLoopSwitchBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AutoLoopSwitchBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public AutoLoopSwitchBaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		viewPager = new ViewPager(context);
		viewPager.addOnPageChangeListener(this);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		pageShowView = new PageShowView(context);
		int height = (int) AppUtils.dpToPx(20);
		// FrameLayout stacks children, so the indicator added second overlays the pager.
		addView(pageShowView, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
	}

	/**
	 * 设置适配器。Starts on the first item; with no items the failure view, if any, is shown.
	 */
	public void setAdapter(LoopPagerAdapter adapter) {
		this.adapter = adapter;
		viewPager.setAdapter(adapter);
		if (adapter.getItemCount() > 1) {
			// Page 0 is an edge copy, so page 1 holds the first real item; false skips the scroll
			// animation.
			viewPager.setCurrentItem(1, false);
		}
		pageShowView.setPageState(0, adapter.getItemCount());
		View failView = getFailtView();
		if (adapter.getItemCount() == 0 && failView != null) {
			addView(failView);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The modulo folds the adapter's mapping into 0 to getItemCount() - 1 before it reaches
		// the indicator and onItemChanged.
		int realPosition = adapter.getRealPosition(position) % adapter.getItemCount();
		pageShowView.setPageState(realPosition, adapter.getItemCount());
		onItemChanged(realPosition, adapter.getItem(realPosition));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		int count = adapter.getCount();
		// Waiting for IDLE lets the swipe onto a copy finish before the silent jump. With
		// getCount() of 5, page 0 jumps to 3 and page 4 to 1.
		if (state == ViewPager.SCROLL_STATE_IDLE && count > 1) {
			if (viewPager.getCurrentItem() == 0) {
				viewPager.setCurrentItem(count - 2, false);
			} else if (viewPager.getCurrentItem() == count - 1) {
				viewPager.setCurrentItem(1, false);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		handler.sendEmptyMessage(3);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the tick loop; attaching again sends 3, which restarts it.
		handler.removeMessages(1);
		super.onDetachedFromWindow();
	}

	/**
	 * 切换到第pos项（从0开始）时调用
	 */
	protected abstract void onItemChanged(int pos, Object item);

	/**
	 * 没有数据时显示的view，可为null
	 */
	protected abstract View getFailtView();

	/**
	 * 自动轮播间隔（毫秒）
	 */
	protected abstract long getDurtion();
}
