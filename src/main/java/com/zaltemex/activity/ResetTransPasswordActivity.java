/*
 * Lets the user change either the trade password or the login password, chosen by the "type_from"
 * extra. Only the value "trans" selects the trade-password mode; any other value, or none, selects
 * login. initViews reads the extras and sets the title and tip, and the submit listener checks the
 * three fields in order. It copies the inputs into fields that getParams reads later, and one of
 * two POST requests sends the token with the old and new password. A "00" result shows a success
 * toast and closes the screen; any other code shows the server's description.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class ResetTransPasswordActivity extends BaseFragmentActivity {

    /**
     * Input boxes for the current password, the new password and its repeat.
     */
    EditText oldPasswordEdit;
    EditText newPasswordEdit;
    EditText confirmPasswordEdit;

    TextView goPhoneVerifyView;
    TextView passwordTipView;
    Button submitButton;

    /**
     * Trimmed copies of the inputs, written by the submit click and read later by getParams when
     * Volley builds the body, so they must be set before a request is queued.
     */
    String oldPassword;
    String newPassword;
    String confirmPassword;
    /**
     * Filled from the "verify_code" and "phone_num" extras in initViews; null when the caller
     * omits them.
     */
    String verifyCode;
    String phoneNumber;
    /**
     * Mode from the "type_from" extra. Every use checks for empty before calling equals, so a
     * missing extra falls to the login branch instead of throwing.
     */
    private String typeFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_reset_trans_password);

        initViews();
        initListeners();
    }


    @Override
    protected void initViews() {
        verifyCode = getIntent().getStringExtra("verify_code");
        phoneNumber = getIntent().getStringExtra("phone_num");
        typeFrom = getIntent().getStringExtra("type_from");
        headerView = (ActivityHeaderView) findViewById(R.id.headview_title);

        oldPasswordEdit = (EditText) findViewById(R.id.et_password_old);
        newPasswordEdit = (EditText) findViewById(R.id.et_password_first);
        confirmPasswordEdit = (EditText) findViewById(R.id.et_password_second);

        submitButton = (Button) findViewById(R.id.btn_regist_now);

        goPhoneVerifyView = (TextView) findViewById(R.id.tv_go_phone_verify);
        passwordTipView = (TextView) findViewById(R.id.tv_password_tip);

        // Title and tip text both follow the mode; e.g. type_from "trans" gives the
        // reset-trade-password title and trade tip, while null gives the login versions.
        if (!TextUtils.isEmpty(typeFrom) && typeFrom.equals("trans")) {
            headerView.setTitle(getString(R.string.reset_trans_password));
            passwordTipView.setText("忘记交易密码，");
        } else {
            headerView.setTitle(getString(R.string.reset_password));
            passwordTipView.setText("忘记登录密码，");
        }

    }

    @Override
    protected void initListeners() {

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inputs are read and checked only when AppUtils.isFastClick returns true;
                // otherwise the tap does nothing.
                if (AppUtils.isFastClick()) {
                    oldPassword = oldPasswordEdit.getText().toString().trim();
                    newPassword = newPasswordEdit.getText().toString().trim();
                    confirmPassword = confirmPasswordEdit.getText().toString().trim();
                    // Checks run in order and stop at the first failure: empty old password, then
                    // either new field empty, then a mismatch. For example, old "a1", new "b2" and
                    // repeat "b3" pass the first two checks and show the mismatch toast. Only
                    // input that passes all three reaches a request.
                    if (TextUtils.isEmpty(oldPassword)) {
                        ToastUtils.showToast(getString(R.string.enter_password_old));
                    } else if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
                        ToastUtils.showToast(getString(R.string.enter_password_first));
                    } else if (!newPassword.equals(confirmPassword)) {
                        ToastUtils.showToast("两次输入的密码不一致");
                    } else {
                        // Same mode test as in initViews picks the endpoint; both requests send
                        // the same three parameters.
                        if (!TextUtils.isEmpty(typeFrom) && typeFrom.equals("trans")) {
                            requestUpdateTransPassword();
                        } else {
                            requestUpdatePassword();
                        }
                    }
                }

            }
        });

        goPhoneVerifyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current mode is forwarded to the verify screen, and finish() closes this
                // screen so that Back does not return to it.
                Bundle bundle = new Bundle();
                bundle.putString("type_from", typeFrom);
                openActivity(bundle, PhoneVerifyActivity.class);
                finish();
            }
        });
    }

    /**
     * 重置登录密码
     */
    private void requestUpdatePassword() {
        String url = "https://www.loanservice.example/android/user/updateDlPwd.html";
        // Stored in the inherited stringRequest field and queued on the shared requestQueue;
        // Volley delivers the listeners on the main thread, so they can show toasts and finish
        // directly.
        stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    public void handleResponse(String response) {
                        // A null body does nothing, and a body that is not JSON shows the generic
                        // failure toast. optString returns "" for a missing key, so a reply
                        // without resultCode takes the error branch and shows resultDesc, which
                        // may itself be empty.
                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.optString("resultCode").equals("00")) {

                                    ToastUtils.showToast(R.string.reset_success);
                                    // On success the caller receives RESULT_CANCELED, then the
                                    // screen closes.
                                    setResult(RESULT_CANCELED);
                                    ResetTransPasswordActivity.this.finish();

                                } else {
                                    ToastUtils.showToast(jsonObject.optString("resultDesc"));
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(R.string.getdata_fail);
                            }
                        }

                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors show the same generic failure toast as
                        // unparsable bodies.
                        ToastUtils.showToast(R.string.getdata_fail);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it encodes the body, so the map holds the field
                // values at that moment. If filling throws, the entries added so far are still
                // returned.
                Map<String, String> map = new HashMap<String, String>();
                try {
                    map.put("token", session.getToken());
                    map.put("password", oldPassword);
                    map.put("newpassword", newPassword);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * 重置交易密码
     */
    private void requestUpdateTransPassword() {
        // Same flow as requestUpdatePassword, sent to the trade-password endpoint with identical
        // parameters and result handling.
        String url = "https://www.loanservice.example/android/user/updatejyPwd.html";
        stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    public void handleResponse(String response) {
                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.optString("resultCode").equals("00")) {

                                    ToastUtils.showToast(R.string.reset_success);
                                    setResult(RESULT_CANCELED);
                                    ResetTransPasswordActivity.this.finish();

                                } else {
                                    ToastUtils.showToast(jsonObject.optString("resultDesc"));
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(R.string.getdata_fail);
                            }
                        }

                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtils.showToast(R.string.getdata_fail);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                try {
                    map.put("token", session.getToken());
                    map.put("password", oldPassword);
                    map.put("newpassword", newPassword);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }
}
