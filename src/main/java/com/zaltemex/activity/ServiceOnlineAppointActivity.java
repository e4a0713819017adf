/*
 * Collects a loan amount and a term, confirms them in a dialog, and posts an appointment request.
 * The submit click validates the input and stores the trimmed text in money and deadline, and
 * showConfirmDialog echoes both back. Only the dialog's confirm button calls requestAppoint, whose
 * getParams reads the same fields. A "00" result shows a toast and closes the screen; any other
 * result leaves it open with no message.
 */
package com.zaltemex.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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

public class ServiceOnlineAppointActivity extends BaseFragmentActivity{

    Button submitButton;
    EditText moneyEdit;
    EditText deadlineEdit;

    /**
     * Trimmed inputs saved at submit time. getParams reads these fields, not the dialog's
     * arguments, so they must stay unchanged until the request body is built.
     */
    String money;
    String deadline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_service_online_appoint);
        initViews();
        initListeners();
    }

    @Override
    protected void initViews() {
        headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
        submitButton = (Button) findViewById(R.id.btn_commit);

        moneyEdit = (EditText) findViewById(R.id.et_appoint_money);
        deadlineEdit = (EditText) findViewById(R.id.et_appoint_deadline);
    }

    @Override
    protected void initListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isFastClick()) {
                    money = moneyEdit.getText().toString().trim();
                    deadline = deadlineEdit.getText().toString().trim();
                    // Emptiness is checked before parsing, and the amount is checked before the
                    // term. For example, "25000" with an empty term shows only the amount tip,
                    // while "30000" moves on to the term check.
                    if (TextUtils.isEmpty(money)) {
                        ToastUtils.showToast(R.string.enter_money);
                    } else if (Double.parseDouble(money) < 30000) {
                        ToastUtils.showToast(R.string.product_tip12);
                    } else if (TextUtils.isEmpty(deadline)) {
                        ToastUtils.showToast(R.string.enter_bid_deadline);
                    } else {
                        showConfirmDialog(money,deadline);
                    }
                }
            }
        });
    }

    private void showConfirmDialog(String money, String deadline) {
        // show() runs before the window's content is replaced, so the custom layout supplies the
        // dialog's whole body, including both buttons.
        final android.app.AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        View linearLayout = LayoutInflater.from(this).inflate(R.layout.layout_service_dialog, null);

        TextView moneyView = (TextView) linearLayout.findViewById(R.id.tv_bid_money);
        TextView deadlineView = (TextView) linearLayout.findViewById(R.id.tv_bid_deadline);

        // Each string resource is a format pattern that receives the raw input text; e.g. money
        // "50000" is inserted as typed, with no number formatting.
        moneyView.setText(String.format(getString(R.string.how_much_money), money));
        deadlineView.setText(String.format(getString(R.string.how_much_day),deadline));

        dialog.getWindow().setContentView(linearLayout);

        /** Cancel*/
        View cancelView = dialog.getWindow().findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        /** Confirm */
        View confirmView = dialog.getWindow().findViewById(R.id.tv_confirm);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is queued and the dialog dismissed only when isFastClick returns
                // true; otherwise the dialog stays open.
                if (AppUtils.isFastClick()){
                    requestAppoint();
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * 约标
     */
    private void requestAppoint() {
        // Uses the inherited requestUrl and stringRequest fields and the shared requestQueue.
        requestUrl = "https://www.loanservice.example/android/borrow/appointmentBorrow.html";
        stringRequest = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    public void handleResponse(String response) {
                        try {
                            // Only resultCode "00" has an effect. Any other code, or a null body,
                            // is ignored silently, while malformed JSON shows the generic failure
                            // toast.
                            if (response != null) {

                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.optString("resultCode").equals("00")) {
                                    ToastUtils.showToast("恭喜约标成功，请等待客服与您联系");
                                    ServiceOnlineAppointActivity.this.finish();

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.showToast(R.string.getdata_fail);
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
                // Sends the token, the stored money and deadline (as "day"), and a fixed "time"
                // value of "3".
                Map<String, String> map = new HashMap<String, String>();
                try {
                    map.put("token", session.getToken());
                    map.put("money", money);
                    map.put("day", deadline);
                    map.put("time", "3");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }


}
