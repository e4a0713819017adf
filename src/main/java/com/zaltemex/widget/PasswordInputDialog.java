/*
 * Dialog built from the dialog_edittext layout, with two text inputs, transPasswordInput and
 * passwordInput. The constructor decides from its two string arguments which inputs show, then
 * passes the view to the inherited show(view). Callers add buttons afterwards and read the trimmed
 * input back through the getters.
 */
package com.zaltemex.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltemex.R;

public class PasswordInputDialog extends ScaledWidthDialog {

	private TextView titleView; // 标题
	private TextView messageView; // 内容
	private TextView titleBelowDivider;
	private Button confirmButton; // 确认
	private Button cancelButton; // 取消
	private TextView dividerView;
	//中间控件
	private TextView middleDividerView;
	private EditText transPasswordInput;
	private EditText passwordInput;
	private TextView passwordDivider;

	public PasswordInputDialog(Context context, String transPassword, String password) {
		super(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_edittext, null);
		titleView = (TextView) view.findViewById(R.id.dialog_message_title);
		messageView = (TextView) view.findViewById(R.id.dialog_message_message);
		confirmButton = (Button) view.findViewById(R.id.dialog_message_confirm);
		cancelButton = (Button) view.findViewById(R.id.dialog_message_cancel);
		middleDividerView = (TextView) view.findViewById(R.id.iv_divider_middle);
		transPasswordInput = (EditText)view.findViewById(R.id.et_trans_password);
		passwordInput = (EditText)view.findViewById(R.id.et_pwd_password);
		dividerView = (TextView) view.findViewById(R.id.iv_divider);
		titleBelowDivider = (TextView) view
				.findViewById(R.id.tv_title_below_divider);
		passwordDivider = (TextView)view.findViewById(R.id.tv_divider);
		// Any non-empty password argument reveals the password input and its divider. The argument
		// works only as a flag and is never put into the field; when it is null or empty, the
		// layout's own visibility stands.
		if(!TextUtils.isEmpty(password)) {
			passwordDivider.setVisibility(View.VISIBLE);
			passwordInput.setVisibility(View.VISIBLE);
		}
		// The trans input is hidden only when transPassword is exactly "1"; null, empty or any
		// other value shows it.
		if(!TextUtils.isEmpty(transPassword) && transPassword.equals("1")) {
			transPasswordInput.setVisibility(View.GONE);
		} else {
			transPasswordInput.setVisibility(View.VISIBLE);
		}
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

	public void setConfirmButton(int resId, android.view.View.OnClickListener listener) {
		setConfirmButton(getContext().getString(resId), listener);
	}

	public void setConfirmButton(CharSequence content,
			android.view.View.OnClickListener listener) {
		confirmButton.setVisibility(View.VISIBLE);
		// As in the cancel setter, the divider appears once both buttons are visible, whichever of
		// them is set second.
		if(cancelButton.getVisibility() == View.VISIBLE && confirmButton.getVisibility() == View.VISIBLE) {
			dividerView.setVisibility(View.VISIBLE);
		}
		confirmButton.setText(content);
		confirmButton.setOnClickListener(listener);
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
	
	public String getTransPassword() {
		// Surrounding whitespace is trimmed, so input made only of spaces reads as an empty
		// string. The text is read when this is called, not when the dialog is built.
		return transPasswordInput.getText().toString().trim();
	}
	
	/**
	 * Trimmed the same way, and the field is read even while it is hidden.
	 */
	public String getPassword() {
		return passwordInput.getText().toString().trim();
	}
}
