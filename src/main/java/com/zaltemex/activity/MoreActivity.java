/*
 * Offers a dialer shortcut, the chat screen and one button that either logs in or logs out
 * depending on whether app holds a user token. The button label is fixed once in initViews.
 * onClick repeats the token check, so the action taken matches the label shown.
 */
package com.zaltemex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zaltemex.R;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.MessageDialog;

/**
 *
 * "我的"页面更多选项activity
 *
 */
public class MoreActivity extends BaseFragmentActivity implements View.OnClickListener {
	LinearLayout onlineServiceLayout, mobileLayout;
	Button exitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		initViews();
		initListeners();
	}


	@Override
	protected void initViews() {
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		onlineServiceLayout = (LinearLayout) findViewById(R.id.ll_online_service);
		mobileLayout = (LinearLayout) findViewById(R.id.ll_mobile);
		exitButton = (Button) findViewById(R.id.btn_exit_login);
		if (app.hasUserToken()) {
			exitButton.setText(getString(R.string.exit_login));
		} else {
			exitButton.setText(getString(R.string.login));
		}
	}

	@Override
	protected void initListeners() {
		onlineServiceLayout.setOnClickListener(this);
		mobileLayout.setOnClickListener(this);
		exitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_mobile:
			Intent intent = new Intent();
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			intent.setAction(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:4000000000"));
			startActivity(intent);
			break;
		case R.id.ll_online_service:
			openActivity(ChattingActivity.class);
			break;
		case R.id.btn_exit_login:
			// Without a token, LoginActivity replaces this screen and the return skips the logout
			// dialog.
			if (!app.hasUserToken()) {
				openActivity(LoginActivity.class);
				finish();
				return;
			}
		final	MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.reminder);
			dialog.setMessage(R.string.make_sure_loginout);
			// Touching outside does not dismiss the dialog, so logging out needs an explicit
			// choice.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setConfirmButton(R.string.confirm, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Confirming clears the session and returns result code 1 to the caller before
					// finishing, so the opening screen can react to the logout.
					session.clear();
					setResult(1);
					MoreActivity.this.finish();
				}
			});
			dialog.setCancelButton(R.string.cancle, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;

		default:
			break;
		}
	}

}
