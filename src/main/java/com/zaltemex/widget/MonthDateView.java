/*
 * A View that paints its month grid in onDraw: seven equal rows, the first holding weekday names,
 * with day d in cell firstColumn() + d - 1. Its only state is the selected year, month and day,
 * which changeMonth, goToToday and selectDate change before calling refresh to update both labels
 * and redraw. selectDate inverts the drawing geometry, so the two must change together.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Month calendar: a row of weekday names (Sunday first) over six rows of days. The shown month
 * is the selected one; months are numbered 1 to 12. Days in the marked list get a dot. The host
 * handles touches and calls selectDate with the tapped pixel.
 */
public class MonthDateView extends View {

	/**
	 * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK - 1.
	 */
	private static final String WEEK = "日一二三四五六";

	private int mSelYear;
	private int mSelMonth;
	private int mSelDay;
	/**
	 * Kept as given, not copied, so later edits by the caller show on the next redraw.
	 */
	private List<Integer> daysHasThingList = new ArrayList<Integer>();
	private DateClickListener dateClick;
	private TextView dateText;
	private TextView weekText;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float density;

	public MonthDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		paint.setTextAlign(Paint.Align.CENTER);
		// scaledDensity makes the 14 sp text follow the user's font size setting.
		paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
		setToday();
	}

	private void setToday() {
		Calendar calendar = Calendar.getInstance();
		mSelYear = calendar.get(Calendar.YEAR);
		mSelMonth = calendar.get(Calendar.MONTH) + 1;
		mSelDay = calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * dateText显示年月，weekText显示所选日期是星期几
	 */
	public void setLabelViews(TextView dateText, TextView weekText) {
		this.dateText = dateText;
		this.weekText = weekText;
		refresh();
	}

	public void setDateClick(DateClickListener dateClick) {
		this.dateClick = dateClick;
	}

	public void setDaysHasThingList(List<Integer> days) {
		daysHasThingList = days;
		invalidate();
	}

	/**
	 * 所选日期，如"2017-03-07"
	 */
	public String getmSelDate() {
		// Locale.US keeps the digits ASCII, and zero padding keeps every part at a fixed width.
		return String.format(Locale.US, "%04d-%02d-%02d", mSelYear, mSelMonth, mSelDay);
	}

	public int getmSelYear() {
		return mSelYear;
	}

	/**
	 * 1-12
	 */
	public int getmSelMonth() {
		return mSelMonth;
	}

	public void nextMonth() {
		changeMonth(1);
	}

	public void previousMonth() {
		changeMonth(-1);
	}

	/**
	 * Keeps the day number, clamped to the new month's length. Fires no click.
	 */
	private void changeMonth(int step) {
		Calendar calendar = Calendar.getInstance();
		// Drops the current time of day, so only the date set next counts.
		calendar.clear();
		// Day 1 first, so a selected 31 cannot spill into the next month; lenient month values 12
		// or -1 carry into the next or previous year. From the 31st, stepping into a 28-day
		// February then clamps the day to 28.
		calendar.set(mSelYear, mSelMonth - 1 + step, 1);
		mSelYear = calendar.get(Calendar.YEAR);
		mSelMonth = calendar.get(Calendar.MONTH) + 1;
		mSelDay = Math.min(mSelDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		refresh();
	}

	/**
	 * 回到今天，并通知选中
	 */
	public void goToToday() {
		setToday();
		refresh();
		if (dateClick != null) {
			dateClick.onDateSelected();
		}
	}

	/**
	 * 选中坐标(x, y)处的日期；点在星期行或空格上时不做任何事
	 */
	public void selectDate(int x, int y) {
		// Rows are height / 7, and the -1 skips the weekday row. Example: in a 700 by 600 view
		// whose month starts in column 3, a tap at (450, 250) gives column 4, row 1 and day 7 + 4
		// - 3 + 1 = 9.
		int column = x * 7 / Math.max(getWidth(), 1);
		int row = y * 7 / Math.max(getHeight(), 1) - 1;
		int day = row * 7 + column - firstColumn() + 1;
		// column > 6 catches x equal to the width, and the day range rejects blank cells before
		// the 1st and after the last day.
		if (row < 0 || column > 6 || day < 1 || day > daysInMonth()) {
			return;
		}
		mSelDay = day;
		refresh();
		if (dateClick != null) {
			dateClick.onDateSelected();
		}
	}

	private Calendar firstOfMonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(mSelYear, mSelMonth - 1, 1);
		return calendar;
	}

	private int firstColumn() {
		return firstOfMonth().get(Calendar.DAY_OF_WEEK) - 1;
	}

	private int daysInMonth() {
		return firstOfMonth().getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private void refresh() {
		if (dateText != null) {
			dateText.setText(mSelYear + "年" + mSelMonth + "月");
		}
		if (weekText != null) {
			Calendar calendar = firstOfMonth();
			calendar.set(Calendar.DAY_OF_MONTH, mSelDay);
			weekText.setText("星期" + WEEK.charAt(calendar.get(Calendar.DAY_OF_WEEK) - 1));
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : width * 6 / 7;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / 7f;
		float rowHeight = getHeight() / 7f;
		// Half of ascent + descent moves the baseline so the text is centred on a y coordinate.
		float textOffset = -(paint.ascent() + paint.descent()) / 2;
		Calendar today = Calendar.getInstance();
		boolean thisMonth = today.get(Calendar.YEAR) == mSelYear && today.get(Calendar.MONTH) + 1 == mSelMonth;
		paint.setColor(Color.GRAY);
		for (int i = 0; i < 7; i++) {
			canvas.drawText(String.valueOf(WEEK.charAt(i)), (i + 0.5f) * cellWidth, rowHeight / 2 + textOffset, paint);
		}
		int first = firstColumn();
		int days = daysInMonth();
		for (int day = 1; day <= days; day++) {
			int cell = first + day - 1;
			float cx = (cell % 7 + 0.5f) * cellWidth;
			// The +1.5 skips the weekday row and centres within a row: day 9 in a month starting
			// in column 3 sits in cell 11, at column 4, 2.5 row heights down.
			float cy = (cell / 7 + 1.5f) * rowHeight;
			if (day == mSelDay) {
				paint.setColor(Color.rgb(0x3F, 0x8E, 0xF5));
				// The selected day gets a filled circle and white text, which overrides the red
				// today colour.
				canvas.drawCircle(cx, cy, Math.min(cellWidth, rowHeight) * 0.4f, paint);
				paint.setColor(Color.WHITE);
			} else if (thisMonth && day == today.get(Calendar.DAY_OF_MONTH)) {
				paint.setColor(Color.RED);
			} else {
				paint.setColor(Color.DKGRAY);
			}
			canvas.drawText(String.valueOf(day), cx, cy + textOffset, paint);
			if (daysHasThingList.contains(day)) {
				paint.setColor(Color.rgb(0xFF, 0x8C, 0x00));
				canvas.drawCircle(cx, cy + rowHeight * 0.3f, 2.5f * density, paint);
			}
		}
	}

	public interface DateClickListener {
		void onDateSelected();
	}
}
