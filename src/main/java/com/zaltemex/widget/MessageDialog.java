/*
 * Dialog built from the dialog_message layout. Every view is looked up before the inflated view is
 * passed to the inherited show(view), so callers fill in the title, message and buttons after
 * construction. Setting a button makes it visible, and the divider between the buttons appears
 * once both are visible. Every int overload resolves a string resource through the dialog's
 * context and passes it to the CharSequence version.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaltemex.R;

public class MessageDialog extends ScaledWidthDialog {

	private TextView titleView; // 标题
	private TextView messageView; // 内容
	private TextView titleBelowDivider;
	private Button confirmButton; // 确认
	private Button cancelButton; // 取消
	private TextView dividerView;
	//中间控件
	private Button middleButton;
	private TextView middleDividerView;

	public MessageDialog(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_message, null);
		titleView = (TextView) view.findViewById(R.id.dialog_message_title);
		messageView = (TextView) view.findViewById(R.id.dialog_message_message);
		confirmButton = (Button) view.findViewById(R.id.dialog_message_confirm);
		cancelButton = (Button) view.findViewById(R.id.dialog_message_cancel);
		middleButton = (Button) view.findViewById(R.id.dialog_message_middle);
		middleDividerView = (TextView) view.findViewById(R.id.iv_divider_middle);
		dividerView = (TextView) view.findViewById(R.id.iv_divider);
		titleBelowDivider = (TextView) view
				.findViewById(R.id.tv_title_below_divider);
		show(view);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	@Override
	public void setTitle(int resId) {
		setTitle(getContext().getString(resId));
	}

	public void setMessage(CharSequence message) {
		messageView.setText(message);
	}

	public void setMessage(int resId) {
		setMessage(getContext().getString(resId));
	}

	public void setConfirmButton(int resId,
			android.view.View.OnClickListener listener) {
		setConfirmButton(getContext().getString(resId), listener);
	}

	public void setConfirmButton(CharSequence content,
			android.view.View.OnClickListener listener) {
		confirmButton.setVisibility(View.VISIBLE);
		// The divider depends on both buttons, so it appears on whichever setter runs second, in
		// either order. Nothing here hides it again.
		if(cancelButton.getVisibility() == View.VISIBLE && confirmButton.getVisibility() == View.VISIBLE) {
			dividerView.setVisibility(View.VISIBLE);
		}
		confirmButton.setText(content);
		confirmButton.setOnClickListener(listener);
	}

	public void setCancelButton(int resId) {
		setCancelButton(getContext().getString(resId));
	}

	public void setCancelButton(CharSequence content) {
		// With no listener given, the cancel button just dismisses the dialog.
		setCancelButton(content, new DismissListener());
	}

	public void setCancelButton(int resId,
			android.view.View.OnClickListener listener) {
		setCancelButton(getContext().getString(resId), listener);
	}

	public void setCancelButton(CharSequence content,
			android.view.View.OnClickListener listener) {
		cancelButton.setVisibility(View.VISIBLE);
		if(cancelButton.getVisibility() == View.VISIBLE && confirmButton.getVisibility() == View.VISIBLE) {
			dividerView.setVisibility(View.VISIBLE);
		}
		cancelButton.setText(content);
		cancelButton.setOnClickListener(listener);
	}

	/**
	 * Default cancel action: it dismisses the enclosing dialog instance.
	 */
	private class DismissListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			MessageDialog.this.dismiss();
		}
	}
}
