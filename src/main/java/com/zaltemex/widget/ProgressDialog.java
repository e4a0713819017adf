/*
 * Builds a horizontal row of a spinner and a message text in code, with 16dp padding on a white
 * background, and shows it at once through ScaledWidthDialog.show(layout). setMessage can change
 * the text at any point after that.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltemex.util.AppUtils;

/**
 * Loading dialog: a spinner and a message, built in code and passed to show() in the
 * constructor, as MessageDialog does.
 */
public class ProgressDialog extends ScaledWidthDialog {

	/**
	 * Kept as a field so setMessage can reach the text view after the constructor has already
	 * shown the dialog.
	 */
	private TextView messageView;

	public ProgressDialog(Context context) {
		super(context);
		int pad = (int) AppUtils.dpToPx(16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.setBackgroundColor(Color.WHITE);
		layout.addView(new ProgressBar(context));
		messageView = new TextView(context);
		messageView.setTextColor(Color.DKGRAY);
		messageView.setTextSize(16);
		// Left padding only, so the text sits the same 16dp away from the spinner as the row sits
		// from its edges.
		messageView.setPadding(pad, 0, 0, 0);
		layout.addView(messageView);
		show(layout);
	}

	public void setMessage(CharSequence message) {
		messageView.setText(message);
	}
}
