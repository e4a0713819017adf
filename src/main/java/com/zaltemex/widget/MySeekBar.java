/*
 * Returning false from onTouchEvent skips SeekBar's own drag handling and leaves the event
 * unconsumed, so the progress changes only from code.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Display-only progress bar (0-100) for a loan's sold share: touches do not move it.
 */
public class MySeekBar extends SeekBar {

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
