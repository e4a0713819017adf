/*
 * Lays children out left to right in rows, starting a new row when the next child plus its margins
 * would pass the available width, and stops after maxLines rows. onMeasure walks the children to
 * find the widest row and the sum of row heights. onLayout regroups the children into the lines
 * and lineHeights lists and places each one by its margins. Both passes set maxLineReached when
 * children are left out. The generateLayoutParams overrides supply the MarginLayoutParams that
 * both passes cast each child's params to.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TagFlowLayout extends ViewGroup {

	int maxLines = Integer.MAX_VALUE;
	private boolean maxLineReached;
	/**
	 * Rebuilt on every layout pass; row i in lines has the height lineHeights.get(i).
	 */
	private List<List<View>> lines = new ArrayList<List<View>>();
	private List<Integer> lineHeights = new ArrayList<Integer>();

	public TagFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	/**
	 * Returns whether the last measure or layout pass cut off children.
	 */
	public boolean isMaxLineReached() {
		return maxLineReached;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		int pwidth = 0;
		int pheight = 0;
		int width = 0;
		int height = 0;
		Log.e("TagFlowLayout", sizeWidth + "," + sizeHeight);
		int childCount = getChildCount();
		int lineCount = 1;
		maxLineReached = false;
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			MarginLayoutParams info = (MarginLayoutParams) child.getLayoutParams();
			int cwidth = child.getMeasuredWidth() + info.leftMargin + info.rightMargin;
			int cheight = child.getMeasuredHeight() + info.topMargin + info.bottomMargin;
			// Row break example: at width 300 with children 120, 120 and 100 wide including
			// margins, the third gives 240 + 100 > 300 and starts row 2 with width 100.
			if (width + cwidth > sizeWidth) {
				lineCount++;
				// Once the limit is passed, only the rows finished so far set the size, and the
				// remaining children are not counted.
				if (lineCount > maxLines) {
					pwidth = Math.max(pwidth, width);
					pheight += height;
					maxLineReached = true;
					break;
				} else {
					maxLineReached = false;
					pwidth = Math.max(pwidth, width);
					pheight += height;
					width = cwidth;
					height = cheight;
				}
			} else {
				width += cwidth;
				height = Math.max(height, cheight);
			}
			// The last child closes the open row, adding its width and height; with no children
			// the size stays 0 unless a dimension is EXACTLY.
			if (i == childCount - 1) {
				pwidth = Math.max(pwidth, width);
				pheight += height;
			}
		}

		// An EXACTLY spec wins over the computed size; in other modes the content size is used as
		// is.
		pwidth = modeWidth == MeasureSpec.EXACTLY ? sizeWidth : pwidth;
		pheight = modeHeight == MeasureSpec.EXACTLY ? sizeHeight : pheight;
		setMeasuredDimension(pwidth, pheight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Cleared so the grouping reflects the current children.
		lines.clear();
		lineHeights.clear();
		int width = getWidth();

		int lineWidth = 0;
		int lineHeight = 0;
		List<View> lineViews = new ArrayList<View>();
		int cCount = getChildCount();

		for (int i = 0; i < cCount; i++) {
			View child = getChildAt(i);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			if (childWidth + lp.leftMargin + lp.rightMargin + lineWidth > width) {
				// Uses the same line limit as onMeasure; the open row appended below is the last.
				// Children beyond it are not laid out in this pass.
				if (lines.size() + 1 >= maxLines) {
					// With maxLines 2, the first break commits row 1 (0 + 1 < 2), and the second
					// finds 1 + 1 >= 2 and stops, so the open row becomes row 2.
					maxLineReached = true;
					break;
				}
				lineHeights.add(lineHeight);
				lines.add(lineViews);
				lineWidth = 0;
				lineHeight = 0;
				lineViews = new ArrayList<View>();
			}
			lineWidth += childWidth + lp.leftMargin + lp.rightMargin;
			lineHeight = Math.max(lineHeight, childHeight + lp.topMargin + lp.bottomMargin);
			lineViews.add(child);
		}
		// The row still open when the loop ends is always added, even if it is empty.
		lineHeights.add(lineHeight);
		lines.add(lineViews);

		// Positions start at 0, so the layout's own padding is not applied.
		int left = 0;
		int top = 0;

		int lineNum = lines.size();
		for (int i = 0; i < lineNum; i++) {
			lineViews = lines.get(i);
			lineHeight = lineHeights.get(i);

			for (int j = 0; j < lineViews.size(); j++) {
				View child = lineViews.get(j);
				// A GONE child still counts toward its row's width and height in the grouping
				// above, but here it is neither laid out nor given horizontal space.
				if (child.getVisibility() == View.GONE) {
					continue;
				}

				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

				int lc = left + lp.leftMargin;
				int tc = top + lp.topMargin;
				int rc = lc + child.getMeasuredWidth();
				int bc = tc + child.getMeasuredHeight();

				child.layout(lc, tc, rc, bc);

				left += child.getMeasuredWidth() + lp.rightMargin + lp.leftMargin;
			}
			left = 0;
			top += lineHeight;
		}

	}
}
