/*
 * Sets up the find-back-password form: phone, SMS code and image code fields, a code-request text
 * and image, and a next-step button. The button's click handler does nothing yet.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltemex.R;

public class FindbackPasswordActivity extends BaseFragmentActivity {

	EditText phoneEdit,identifyCodeEdit,imgIdentifyCodeEdit;
	Button nextStepButton;
	TextView getVerifyCodeText;
	ImageView getVerifyCodeImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findback_password);
		initViews();
		initListeners();
	}

	/**
	 * Only binds the views. Nothing here requests a code or reads the inputs.
	 */
	@Override
	protected void initViews() {
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		identifyCodeEdit = (EditText) findViewById(R.id.et_identify_code);
		imgIdentifyCodeEdit = (EditText) findViewById(R.id.et_img_identify_code);
		nextStepButton = (Button) findViewById(R.id.btn_next_step);
		getVerifyCodeText = (TextView) findViewById(R.id.tv_get_verify_code);
		getVerifyCodeImage = (ImageView) findViewById(R.id.iv_get_verify_code);
	}

	@Override
	protected void initListeners() {
		nextStepButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}

}
