/*
 * Gives ListView a huge AT_MOST height so it measures every row.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures all its rows, so it shows in full inside a scrolling parent.
 */
public class ListViewPaybackPlan extends ListView {

	public ListViewPaybackPlan(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MAX_VALUE >> 2 fits the 30 size bits a MeasureSpec leaves beside its mode bits.
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
