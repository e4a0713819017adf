/*
 * Confirms a phone number by SMS code, then passes the number and code on to
 * ResetPasswordActivity. Tapping the send-code control queues a one-second Handler countdown and
 * posts the number to sendSms. Each tick disables and relabels the control. resetCodeButton
 * restores it on invalid input, on request failure and when the count runs out. The number is
 * captured when a code is requested and the code when Next is tapped, and both travel on with the
 * incoming "type_from" extra. A cancelled result from the next screen closes this one too.
 */
package com.zaltemex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 手机认证
 */
public class PhoneVerifyActivity extends BaseFragmentActivity implements View.OnClickListener {

    String sendSmsUrl = "https://www.lender.example/android/user/sendSms.html?";
    String checkCodeUrl = "https://www.lender.example/android/user/checkCode.html";
    /**
     * Set only in requestSmsCode, so it holds the number from the last send-code tap and stays
     * null until one is made. Later edits to the field do not update it.
     */
    private String phoneNumber;
    private String verifyCode;
    /**
     * Read from the launching Intent and forwarded unchanged to the next screen when it is not
     * empty.
     */
    private String fromType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_verify);

        initViews();

        initListeners();

    }

    // 步骤标题
    TextView stepOneView;
    TextView stepTwoView;

    TextView sendCodeButton;

    EditText phoneEdit;
    EditText codeEdit;

    ImageView cleanPhoneIcon;

    Button nextButton;

    @Override
    protected void initViews() {

        // Read here, before any click can happen, so onClick always sees the value the screen was
        // started with.
        fromType = getIntent().getStringExtra("type_from");

        headerView = (ActivityHeaderView)findViewById(R.id.headview_title);

        stepOneView = (TextView)findViewById(R.id.tv_step_one);
        stepTwoView = (TextView)findViewById(R.id.tv_step_two);

        sendCodeButton = (TextView)findViewById(R.id.tv_get_identifying_code);

        phoneEdit = (EditText)findViewById(R.id.et_verify_phone);
        codeEdit = (EditText)findViewById(R.id.et_identifying_code);

        cleanPhoneIcon = (ImageView)findViewById(R.id.img_clean_num);

        nextButton = (Button)findViewById(R.id.btn_next_step);

    }

    @Override
    protected void initListeners() {

        nextButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        cleanPhoneIcon.setOnClickListener(this);
        phoneEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the number clears the code field, because a code typed earlier
                // belongs to the previous number.
                codeEdit.setText("");
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.btn_next_step:
                // Proceeds only when AppUtils.isFastClick() returns true. An empty code, after
                // trimming, stops here with a toast. The code is not checked against the server on
                // this screen.
                if (AppUtils.isFastClick()){
                    verifyCode = codeEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(verifyCode)){
                        ToastUtils.showToast(R.string.null_vertification);
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("verify_code", verifyCode);
                    // Sends the number captured at the last send-code tap, not the current text of
                    // the field.
                    bundle.putString("phone_num", phoneNumber);
                    if(!TextUtils.isEmpty(fromType)){
                        bundle.putString("type_from", fromType);
                    }
                    // Opened with request code 3 for a result, so that onActivityResult can close
                    // this screen when that one returns cancelled.
                    openActivityForResultWithExtras(ResetPasswordActivity.class, 3, bundle);
                }
                break;
            case R.id.img_clean_num:
                phoneEdit.setText("");
                break;
            case R.id.tv_get_identifying_code:
                if (AppUtils.isFastClick()){
                    // The first tick is queued before the request, so the button locks about a
                    // second after the tap. The request's failure paths, and a number that is not
                    // sent, call resetCodeButton, which stops the ticks.
                    countdownHandler.sendEmptyMessageDelayed(18, 1000);
                    requestSmsCode();
                }
                break;
        }
    }

    /**
     * Seconds left in the lockout; it drops by one per tick and goes back to 60 on every reset.
     */
    private int countdownSeconds = 60;

    /**
     * Created while the activity is constructed, so the no-argument constructor ties it to the
     * main thread's Looper and handleMessage can update the view directly.
     */
    private Handler countdownHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                case 18:
                    // Trace for a tap at time 0: the tick at 1 s turns 60 into 59 and shows "59s",
                    // and each tick queues the next. At 60 s the count reaches 0, no further tick
                    // is queued, and message 19 is queued for 61 s, when the control is unlocked.
                    countdownSeconds--;
                    if(countdownSeconds>0){
                        countdownHandler.sendEmptyMessageDelayed(18, 1000);
                        sendCodeButton.setEnabled(false);
                        sendCodeButton.setTextColor(PhoneVerifyActivity.this.getResources().getColor(R.color.text_content_color));
                        sendCodeButton.setText("重新发送"+countdownSeconds+"s");
                    }else{
                        countdownHandler.sendEmptyMessageDelayed(19, 1000);
                    }
                    break;
                case 19:
                    // The count is set back to 60 so that the next tap starts a full countdown.
                    countdownSeconds = 60;
                    resetCodeButton();
                    break;
            }
        }
    };


    private void requestSmsCode() {

        phoneNumber = phoneEdit.getText().toString().trim();
        // Input is checked only for emptiness and for a trimmed length of exactly 11 characters.
        // Either failure resets the control, which also removes the tick queued in onClick before
        // it fires.
        if (TextUtils.isEmpty(phoneNumber)){
            ToastUtils.showToast(R.string.null_phone);
            resetCodeButton();
            return;
        }

        if (phoneNumber.length() != 11){
            ToastUtils.showToast(R.string.error_phone);
            resetCodeButton();
            return;
        }

        // On resultCode "00" only a toast is shown and the countdown keeps running. Every other
        // outcome except a null body shows the generic failure toast and unlocks the control.
        stringRequest = new StringRequest(Request.Method.POST, sendSmsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleSmsResponse(response);
            }

            public void handleSmsResponse(String response) {
                if(response!=null){
                    try {
                        JSONObject result = new JSONObject(response);
                        if(result.optString("resultCode").equals("00")){
                            ToastUtils.showToast(R.string.send_autocode_success);
                        } else {
                            ToastUtils.showToast(R.string.getdata_fail);
                            resetCodeButton();
                        }
                    } catch (JSONException e) {
                        ToastUtils.showToast(R.string.getdata_fail);
                        resetCodeButton();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(R.string.getdata_fail);
                resetCodeButton();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                try {
                    // Posts phoneNumber as captured and validated at the top of this method.
                    params.put("phone", phoneNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        //设置请求超时和最大请求次数
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        // With zero retries, a 10-second timeout goes straight to the error listener, which
        // unlocks the control for another try.
        requestQueue.add(stringRequest);

    }

    private void resetCodeButton() {
        // Each tick queues only the next one, so removing the pending message 18 ends the chain.
        // Without this, a running countdown would disable the control again at the next tick.
        countdownHandler.removeMessages(18);
        countdownSeconds = 60;
        sendCodeButton.setEnabled(true);
        sendCodeButton.setTextColor(getResources().getColor(R.color.common_color));
        sendCodeButton.setText(getString(R.string.get_identifying_code));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // Any cancelled result, whatever the request code, also finishes this screen. Backing out
        // of the next screen therefore leaves this one as well.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }

}
