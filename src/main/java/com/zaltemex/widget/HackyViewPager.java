/*
 * A ViewPager whose intercept step returns false instead of letting an IllegalArgumentException
 * escape.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that swallows the IllegalArgumentException zoomable image pages can raise while
 * the pager intercepts a multi-touch gesture.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// False means the pager does not claim this event, so the page keeps it.
			return false;
		}
	}
}
