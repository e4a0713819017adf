/*
 * Shows a confirmation screen for exiting a holding and submits the exit request to the server.
 * initViews reads the amounts and identifiers from the launching Intent, fills four text views and
 * derives the estimated amount due. The exit button opens a confirm dialog, and confirming calls
 * submitExit, which posts the stored values as form fields through the base class's Volley queue.
 * A success code sets result 0 and closes the screen; any other code shows the server's
 * description in a toast.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.NetworkUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.MessageDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyExitActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	/**
	 * Filled once from Intent extras in initViews and reused unchanged in getParams, so the values
	 * shown match the values sent.
	 */
	double capitalTotal;
	double exitFee;

	double feeRate;

	String caValue;
	String loanId;

	long repayTime;

	String timeLimit;

	TextView canExitMoney;
	TextView accruedProfit;
	TextView serviceCharge;
	TextView estimatedAmountDue;

	Button exitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_apply_exit);

		initViews();
		initListeners();
	}

	@Override
	protected void initViews() {
		try {
			// A missing double or long extra reads as -1 rather than failing.
			capitalTotal = getIntent().getDoubleExtra("capitalTotal", -1);
			exitFee = getIntent().getDoubleExtra("exitFee", -1);
			feeRate = getIntent().getDoubleExtra("feelv", -1);
			repayTime = getIntent().getLongExtra("repayTime", -1);
			caValue = getIntent().getStringExtra("caValue");
			loanId = getIntent().getStringExtra("id");
			timeLimit = getIntent().getStringExtra("time_limit");
		} catch (Exception e) {

		}

		canExitMoney = (TextView) findViewById(R.id.can_exit_money_);
		accruedProfit = (TextView) findViewById(R.id.tv_accrued_profit);
		serviceCharge = (TextView) findViewById(R.id.tv_service_charge);
		estimatedAmountDue = (TextView) findViewById(R.id.tv_estimated_amount_due);
		exitButton = (Button) findViewById(R.id.btn_exit_now);

		// caValue arrives as a string and is parsed to a double both here and for the amount due.
		canExitMoney.setText(String.format(
				getString(R.string.can_exit_money_),
				AppUtils.formatDecimal(Double.parseDouble(caValue))));
		accruedProfit.setText(String.valueOf(AppUtils.formatDecimal(capitalTotal)));
		serviceCharge.setText("" + AppUtils.formatDecimal(exitFee));
		// Amount due is the parsed caValue minus exitFee, e.g. "1000" and 12.5 give 987.5 before
		// formatting.
		estimatedAmountDue
				.setText(String.valueOf(AppUtils.formatDecimal(Double
						.parseDouble(caValue) - exitFee)));

	}

	@Override
	protected void initListeners() {
		exitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_exit_now:
			MessageDialog dialog = new MessageDialog(ApplyExitActivity.this);
			dialog.setTitle(R.string.reminder);
			dialog.setMessage(R.string.transfer_subscription_tip);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setConfirmButton(R.string.confirm, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The request is sent before the dialog is dismissed; submitExit shows its own
					// requesting dialog.
					submitExit();
					dialog.dismiss();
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
		}
	}

	private void submitExit() {

		// When the network type reads 0, only a toast is shown and no request is queued.
		if (NetworkUtils.getNetworkType(ApplyExitActivity.this) == 0) {
			ToastUtils.showToast("网络请求失败，请重新连接...");
		} else {
			// Stored in the inherited stringRequest field so the base class's cancelRequests can
			// cancel it.
			showRequestingDialog(R.string.requesting);
			stringRequest = new StringRequest(Request.Method.POST, "https://www.loanapp.example/android/borrow/add.html", new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {

					if (response != null) {

						hideRequestingDialog();
						JSONObject responseObj;
						try {
							responseObj = new JSONObject(response);
							// Only the exact resultCode "00" counts as success; a missing code
							// reads as an empty string and goes to the toast branch.
							if (responseObj.optString("resultCode").equals("00")) {
								setResult(0);
								finish();
							} else {
								ToastUtils.showToast(responseObj.optString("resultDesc"));
							}
						} catch (JSONException e) {
							// A malformed body is only logged; the requesting dialog has already
							// been hidden above.
							e.printStackTrace();
						}
					}

				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					hideRequestingDialog();
					ToastUtils.showToast(R.string.getdata_fail);
				}
			}) {

				@Override
				protected Map<String, String> getParams() {
					Map<String, String> map = new HashMap<String, String>();
					try {
						map.put("token", session.getToken());
						map.put("fkId", loanId);
						// Numbers are sent via string concatenation, e.g. repayTime 1500 becomes
						// "1500" and exitFee 12.5 becomes "12.5".
						map.put("repayTime", repayTime + "");
						map.put("type", "2");
						map.put("exitFee", exitFee+"");
						map.put("time_limit", timeLimit);
						map.put("creditPrice", capitalTotal + "");
						map.put("caPrice", caValue);

					} catch (Exception e) {

						e.printStackTrace();
					}

					return map;
				}
			};

			requestQueue.add(stringRequest);
		}
	}

}
