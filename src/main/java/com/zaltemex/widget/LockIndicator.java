/*
 * Draws nine circles in a 3x3 grid centred in the view, filling those whose digit appears in the
 * path string.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zaltemex.util.AppUtils;

/**
 * Small 3x3 preview of a gesture. Dots are numbered 1 to 9 row by row, like GestureContentView;
 * the dots named in the path are filled.
 */
public class LockIndicator extends View {

	private String path = "";
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The stroke width only affects the outlined, unselected dots.
		paint.setStrokeWidth(AppUtils.dpToPx(2));
	}

	/**
	 * 设置手势轨迹，如"12369"；""清空
	 */
	public void setPath(String path) {
		this.path = path;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = Math.min(getWidth(), getHeight()) / 3f;
		float left = (getWidth() - cell * 3) / 2;
		float top = (getHeight() - cell * 3) / 2;
		for (int i = 0; i < 9; i++) {
			// Only whether a digit occurs counts, not its order or repeats; "12369" fills indexes
			// 0, 1, 2, 5 and 8.
			boolean on = path.indexOf((char) ('1' + i)) >= 0;
			paint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setColor(on ? Color.rgb(0x3F, 0x8E, 0xF5) : Color.LTGRAY);
			// Index i maps to column i % 3 and row i / 3, the same numbering the digit test uses.
			canvas.drawCircle(left + (i % 3 + 0.5f) * cell, top + (i / 3 + 0.5f) * cell, cell * 0.3f, paint);
		}
	}
}
