/*
 * Pager adapter base that makes a data list appear to loop. getCount inflates the page count,
 * getRealPosition plus a modulo maps pager positions to data indexes, and instantiateItem adds the
 * subclass's view for that index to the container.
 */
package com.zaltemex.widget.AutoLoopSwitch;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 
 * 描述：
 * 	效果：  3 1 2 3 1
 * 	position: 0 1 2 3 4
 * 	getPageView(position)的position是从0到itemCount-1；
 *  instantiateItem(ViewGroup container, int position)传进来的position是0到count-1（此处为最后一项的position+1）
 */
public abstract class LoopPagerAdapter extends PagerAdapter {

	/**
	 * 数据项多于1个时，共itemCount*100+2
	 */
	@Override
	public final int getCount() {
		// With 3 items the pager sees 3*100+2 = 302 pages. With 0 or 1 item the count equals the
		// item count, so a single item does not loop.
		return getItemCount() > 1 ? getItemCount() * 100 + 2 : getItemCount();
	}

	/**
	 * Shifts a pager position back by one and wraps the two ends. With 3 items, 0 gives 2, 301
	 * gives 0 and 5 gives 4, which instantiateItem then reduces to 1 with % 3.
	 */
	public final int getRealPosition(int position) {
		if (getItemCount() > 1) {
			if (position == 0) {
				position = getItemCount() - 1;
			} else if (position == getCount() - 1) {
				position = 0;
			} else {
				position -= 1;
			}
		}
		return position;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		position = getRealPosition(position) % getItemCount();
		View convertView = getPageView(position);
		if (convertView == null) {
			convertView = createDefaultView();
		}
		// The tag holds the data index, not the pager position.
		convertView.setTag(position);
		container.addView(convertView);
		return convertView;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return (view == object) ? true : false;
	}

	/**
	 * 获取总条数
	 * 
	 * @return count
	 */
	public abstract int getItemCount();

	/**
	 * 获取显示view
	 * 
	 * @param position
	 *            视图对应的位置索引
	 * @return
	 */
	public abstract View getPageView(int position);
	
	/**
	 * 更新view视图，注意：position从0开始
	 * @param convertView
	 * @param position
	 */
	public abstract void updateView(View convertView, int position);

	/**
	 * getPageView返回null时使用的默认view
	 * 
	 * @return
	 */
	public abstract View createDefaultView();

	/**
	 * 获取数据项
	 * 
	 * @param position
	 *            数据索引位置
	 * @return 具体数据项
	 */
	public abstract Object getItem(int position);
}
