/*
 * Shows the user's display name and routes taps on four rows. Nickname opens PersonalInfoActivity
 * and QR code opens MyQRCodeActivity. Member centre and address only show the wait_for_develop
 * toast.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltemex.R;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;

public class MyInfoSettingActivity extends BaseFragmentActivity implements View.OnClickListener {
	LinearLayout nicknameLayout, qrCodeLayout, memberCenterLayout, addressLayout;
	TextView nicknameText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_info_setting);
		initViews();
		initListeners();
	}

	@Override
	protected void initViews() {
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		nicknameLayout = (LinearLayout) findViewById(R.id.ll_nickname);
		qrCodeLayout = (LinearLayout) findViewById(R.id.ll_my_qr_code);
		memberCenterLayout = (LinearLayout) findViewById(R.id.ll_member_center);
		addressLayout = (LinearLayout) findViewById(R.id.ll_address_manage);
		nicknameText = (TextView) findViewById(R.id.tv_nickname);
		// 显示昵称
		if (TextUtils.isEmpty(session.getNickname())) {
			// Falls back to the user name when no nickname is stored. The text is set once in
			// initViews and is not refreshed when the user comes back from PersonalInfoActivity.
			nicknameText.setText(session.getUserName());
		} else {
			nicknameText.setText(session.getNickname());
		}
	}

	@Override
	protected void initListeners() {
		nicknameLayout.setOnClickListener(this);
		qrCodeLayout.setOnClickListener(this);
		memberCenterLayout.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_nickname:
			openActivity(PersonalInfoActivity.class);
			break;

		case R.id.ll_my_qr_code:
			openActivity(MyQRCodeActivity.class);
			break;
		case R.id.ll_member_center:
		// Both rows share this branch and open nothing.
		case R.id.ll_address_manage:
			ToastUtils.showToast(R.string.wait_for_develop);
			break;

		default:
			break;
		}
		
	}

}
