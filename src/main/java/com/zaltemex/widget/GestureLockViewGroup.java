/*
 * Paints a 3x3 grid in onDraw, with no child views, and turns one touch stream into a list of cell
 * ids. Touches add each cell the finger comes near, onDraw paints circles, dots and lines from
 * that list, and finger up compares the list with the answer and reports to the listener. The id
 * list, the wrong flag and the last touch point are shared by touch handling and drawing.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zaltemex.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势解锁。Cells are numbered 1 to 9 row by row. A gesture ends on finger up: the listener
 * gets the drawn ids, then, when an answer is set, whether they match it. Each mismatch uses up
 * one try; when none are left, onUnmatchedExceedBoundary is called.
 */
public class GestureLockViewGroup extends ViewGroup {

	private int[] answer;
	/**
	 * Only a mismatch reported while a listener is set lowers it.
	 */
	private int tryTimes = 5;
	private List<Integer> ids = new ArrayList<Integer>();
	private boolean wrong;
	private float lastX;
	private float lastY;
	private boolean drawing;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnGestureLockViewListener listener;

	public GestureLockViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A ViewGroup skips onDraw by default.
		setWillNotDraw(false);
		paint.setStrokeWidth(AppUtils.dpToPx(3));
	}

	public void setAnswer(int[] answer) {
		this.answer = answer;
	}

	/**
	 * 设置剩余尝试次数
	 */
	public void setUnMatchExceedBoundary(int times) {
		tryTimes = times;
	}

	public void setOnGestureLockViewListener(OnGestureLockViewListener listener) {
		this.listener = listener;
	}

	/**
	 * 清除已绘制的手势
	 */
	public void reset() {
		ids.clear();
		wrong = false;
		drawing = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : width;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	/**
	 * Cells are squares one third of the shorter side long, and the spare length on the longer
	 * side is split evenly as margins.
	 */
	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int id) {
		return (getWidth() - cellSize() * 3) / 2 + ((id - 1) % 3 + 0.5f) * cellSize();
	}

	private float centerY(int id) {
		// Example: a 300 by 400 view has 100 px cells and a 50 px top margin, so id 5 is centred
		// at (150, 200) and id 9 at (250, 300).
		return (getHeight() - cellSize() * 3) / 2 + ((id - 1) / 3 + 0.5f) * cellSize();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		lastX = event.getX();
		lastY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			reset();
			drawing = true;
			// fall through
		case MotionEvent.ACTION_MOVE:
			// Touch-down falls through to here, so the first point can already hit a cell. The hit
			// radius is 0.3 cell, so the circles never overlap, and a finger that passes outside a
			// cell's circle skips it.
			float radius = cellSize() * 0.3f;
			for (int id = 1; id <= 9; id++) {
				if (!ids.contains(id) && Math.hypot(lastX - centerX(id), lastY - centerY(id)) < radius) {
					ids.add(id);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			drawing = false;
			// A touch that hit no cell ends with no callback and uses no try.
			if (!ids.isEmpty()) {
				onGestureEnd();
			}
			break;
		}
		// Redraws on every event so the trailing line follows the finger; returning true keeps the
		// rest of the stream coming here.
		invalidate();
		return true;
	}

	private void onGestureEnd() {
		boolean matched = answer != null && answer.length == ids.size();
		for (int i = 0; matched && i < answer.length; i++) {
			// Unboxes the Integer, so values rather than references are compared.
			matched = answer[i] == ids.get(i);
		}
		wrong = answer != null && !matched;
		if (listener == null) {
			return;
		}
		// This is the live list, which the next touch-down clears, so copy it to keep it.
		listener.onGestureComplete(ids);
		if (answer != null) {
			listener.onGestureEvent(matched);
			// With 5 tries, the fifth mismatch reaches 0 and fires the callback, and each later
			// mismatch fires it again.
			if (!matched && --tryTimes <= 0) {
				listener.onUnmatchedExceedBoundary();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = wrong ? Color.RED : Color.rgb(0x3F, 0x8E, 0xF5);
		float radius = cellSize() * 0.3f;
		paint.setStyle(Paint.Style.STROKE);
		for (int id = 1; id <= 9; id++) {
			paint.setColor(ids.contains(id) ? color : Color.LTGRAY);
			canvas.drawCircle(centerX(id), centerY(id), radius, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		for (int i = 0; i < ids.size(); i++) {
			int id = ids.get(i);
			canvas.drawCircle(centerX(id), centerY(id), radius / 3, paint);
			if (i > 0) {
				canvas.drawLine(centerX(ids.get(i - 1)), centerY(ids.get(i - 1)), centerX(id), centerY(id), paint);
			}
		}
		if (drawing && !ids.isEmpty()) {
			int last = ids.get(ids.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), lastX, lastY, paint);
		}
	}

	public interface OnGestureLockViewListener {
		/**
		 * 未匹配次数达到上限
		 */
		void onUnmatchedExceedBoundary();

		/**
		 * 手势结束后与答案比对的结果（仅在设置了答案时调用）
		 */
		void onGestureEvent(boolean isMatched);

		/**
		 * 手势结束，ids为按顺序连接的格子编号1-9
		 */
		void onGestureComplete(List<Integer> ids);
	}
}
