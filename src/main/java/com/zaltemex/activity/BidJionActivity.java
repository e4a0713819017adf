/*
 * Runs one investment from amount entry to submission. The loan id and an entry mode come from the
 * launching intent; the mode "auto", "4" or anything else picks the submit URL, which fields show
 * and which parameter names are posted. The balance and the red packet list load in parallel, and
 * the form appears only after both report through messageHandler. The main button works in two
 * taps: validateInvestMoney checks the agreement and the amount, shows the expected return and
 * marks the amount confirmed; the next tap goes through confirmTradePassword to submitBid. Any
 * edit to the amount clears the confirmation, so the check runs again.
 */
package com.zaltemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.NetworkUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;
import com.zaltemex.widget.ErrorView;
import com.zaltemex.widget.ErrorView.Mode;
import com.zaltemex.widget.MessageDialog;
import com.zaltemex.widget.PasswordInputDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 竞标界面
 */
public class BidJionActivity extends BaseFragmentActivity implements OnClickListener
{

	EditText investMoneyEdit;
	TextView usableMoney, rechargeText, moneyLeaveText, expectedReturnText, protocolText;
	TextView investMoneyText, redPocketStatus;
	LinearLayout privilegeLayout;
	LinearLayout activityShowLayout;
	CheckBox agreeProtocolBox;
	Button registNowButton;
	/**
	 * Mirrors the checkbox state through its change listener; validateInvestMoney refuses to
	 * continue while it is false.
	 */
	private boolean agreed = false;// 判断是否同意协议
	/**
	 * Set only by a passing validateInvestMoney and cleared by every edit of the amount field;
	 * onClick uses it to choose between validating and submitting.
	 */
	private boolean moneyConfirmed = false;// 判断金额是否确认
	/**
	 * inputMoney is captured at validation and reused by the interest and submit requests;
	 * payPassword and tenderPwdValue are filled from the password dialog before submitBid runs.
	 */
	private String inputMoney, borrowId, redPocketUserId, tenderPwd, tenderPwdValue, payPassword, redPocketMoney;
	/**
	 * Holds the type_from extra: "auto" and "4" are the special modes, and null, empty or any
	 * other value counts as a normal loan.
	 */
	private String fromType;// 从哪里进入此界面
	String token;
	private String submitUrl;
	/**
	 * bidMoney and sellFee are read only in mode "4", where they give the expected return;
	 * moneyLeave is read only in normal mode for display.
	 */
	private double sellFee, bidMoney, moneyLeave;
	/**
	 * The two load callbacks each set one flag, so the reveal in messageHandler waits for both
	 * whichever order they finish in.
	 */
	private boolean userInfoLoaded = false, redPocketLoaded = false;// 账户余额已加载完毕，红包已加载完毕
	LinearLayout moneyLeaveLayout;
	View privilegeLine;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bid_join);
		initViews();
		initListeners();
		loadAccountInfo();
		loadRedPockets();
	}

	@Override
	protected void initViews()
	{
		borrowId = getIntent().getStringExtra("id");
		fromType = getIntent().getStringExtra("type_from");
		moneyLeaveLayout = (LinearLayout) findViewById(R.id.ll_money_leave);
		errorView = (ErrorView) findViewById(R.id.error_view);
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		investMoneyEdit = (EditText) findViewById(R.id.et_invest_money);
		privilegeLine = findViewById(R.id.line_my_privilege);
		redPocketStatus = (TextView) findViewById(R.id.tv_my_privilege);
		usableMoney = (TextView) findViewById(R.id.tv_money_can_use);
		rechargeText = (TextView) findViewById(R.id.tv_recharge);
		moneyLeaveText = (TextView) findViewById(R.id.tv_money_leave);
		expectedReturnText = (TextView) findViewById(R.id.tv_expected_return);
		protocolText = (TextView) findViewById(R.id.tv_zaltemex_protocol);
		investMoneyText = (TextView) findViewById(R.id.tv_invest_money);
		privilegeLayout = (LinearLayout) findViewById(R.id.ll_my_privilege);
		activityShowLayout = (LinearLayout) findViewById(R.id.ll_activity_show);
		agreeProtocolBox = (CheckBox) findViewById(R.id.cb_agree_protocol);
		registNowButton = (Button) findViewById(R.id.btn_regist_now);

		// Each branch sets submitUrl, and submitBid posts there with the parameter set of the same
		// branch in getParams, so a new mode needs both places changed together.
		if (!TextUtils.isEmpty(fromType) && fromType.equals("auto"))// 来自定投界面
		{
			moneyLeaveLayout.setVisibility(View.GONE);
			submitUrl = "https://www.lender.example/android/borrow/autoPlan.html";
		} else if (!TextUtils.isEmpty(fromType) && fromType.equals(String.valueOf(4)))// 来自债权转让
		{
			// Both extras default to 0 when missing and later feed the expected return formula in
			// validateInvestMoney.
			bidMoney = getIntent().getDoubleExtra("bid_money", 0);
			sellFee = getIntent().getDoubleExtra("sell_fee", 0);
			submitUrl = "https://www.lender.example/android/borrow/buy.html";
			privilegeLayout.setVisibility(View.GONE);
			moneyLeaveText.setVisibility(View.GONE);
			privilegeLine.setVisibility(View.GONE);
			moneyLeaveLayout.setVisibility(View.VISIBLE);
		} else// 来自普通借款界面
		{
			submitUrl = "https://www.lender.example/android/borrow/tender.html";
			// A non-empty pwd extra makes the password dialog ask for a second password and adds
			// dxpwd to the submit.
			tenderPwd = getIntent().getStringExtra("pwd");
			moneyLeave = getIntent().getDoubleExtra("money_leave", 0);
			moneyLeaveText.setText(String.format(getResources().getString(R.string.money_leave), moneyLeave + ""));
		}
	}

	@Override
	protected void initListeners()
	{
		registNowButton.setOnClickListener(this);
		rechargeText.setOnClickListener(this);
		privilegeLayout.setOnClickListener(this);
		protocolText.setOnClickListener(this);
		// Keeps agreed in step with the checkbox, since validateInvestMoney checks the field and
		// not the view.
		agreeProtocolBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				agreed = isChecked;
			}
		});
		investMoneyEdit.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Any edit after a confirmed amount forces the next tap to validate again instead
				// of submitting the old figure.
				moneyConfirmed = false;
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_regist_now:// 马上投标
				// Proceeds only when AppUtils.isFastClick() returns true; otherwise the tap does
				// nothing.
				if (AppUtils.isFastClick())
				{
					if (app.hasUserToken())
					{
						// The first tap with a new amount validates and confirms it; only a later
						// tap, with the amount unchanged, reaches the password and submit path.
						if (moneyConfirmed)// 确认投资金额
						{
							confirmTradePassword();
						} else// 验证投资金额
						{
							validateInvestMoney();
						}
					} else
					{
						openActivity(LoginActivity.class);
					}
				}
				break;
			case R.id.ll_my_privilege:// 我的优惠
				if (TextUtils.isEmpty(session.getToken()))
				{
					openActivity(LoginActivity.class);
				} else
				{
					// An account status of "0", or an empty one, sends the user to open an account
					// instead of choosing a red packet.
					if (!TextUtils.isEmpty(session.getAccountStatus()) && !session.getAccountStatus().equals("0"))
					{
						Bundle extras = new Bundle();
						extras.putString("type_from", "bidjoin");
						extras.putString("hongbaouser_id", redPocketUserId);
						// Request code 3; the chosen id and money come back in onActivityResult
						// with result code 0.
						openActivityForResultWithExtras(RedPocketActivity.class, 3, extras);
					} else
					{
						openActivity(OpenAccountActivity.class);
					}
				}
				break;
			case R.id.tv_recharge:// 充值
				if (app.hasUserToken())
				{
					openActivity(RechargeActivity.class);
				} else
				{
					openActivity(LoginActivity.class);
				}
				break;
			case R.id.tv_zaltemex_protocol:// 借款协议
				openActivity(PdfViewActivity.class);
				break;
			default:
				break;
		}
	}

	/**
	 * 验证投资金额
	 */
	private void validateInvestMoney()
	{
		// The agreement is checked before the amount, so an unticked box hides amount errors.
		if (!agreed)// 未同意协议
		{
			ToastUtils.showToast("请先同意示例金融协议");
			return;
		}
		inputMoney = investMoneyEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(inputMoney))
		{
			double amount = Double.parseDouble(inputMoney);
			// Zero and non-multiples of 100 are rejected: 250 gives 250 % 100 = 50 and fails,
			// while 300 gives 0 and passes.
			if (amount == 0 || amount % 100 != 0)
			{
				ToastUtils.showToast(R.string.money_100_multiple);
				return;
			}

			// The button text now shows the amount to be paid and the flag is set before the
			// return is fetched, so a failed interest request still leaves the amount confirmed.
			registNowButton.setText(String.format(getResources().getString(R.string.confirm_pay_money), inputMoney));
			moneyConfirmed = true;

			if (!TextUtils.isEmpty(fromType) && fromType.equals(String.valueOf(4)))// 如果是债权转让
			{
				// The expected return is scaled by the share of the transfer bought: 500 of a
				// bidMoney of 1000 with sellFee 12 gives 500 / 1000 * 12 = 6.0.
				String interest = (amount / bidMoney * sellFee) + "";
				expectedReturnText.setText(String.format(getResources().getString(R.string.expected_return), interest));
			}
			else
				requestExpectedInterest();
		} else
		{
			ToastUtils.showToast(R.string.please_enter_money);
			return;
		}
	}

	/**
	 * 请求预期收益
	 */
	private void requestExpectedInterest()
	{
		// A network type of 0 only shows the offline toast and sends nothing.
		if (NetworkUtils.getNetworkType(this) == 0)
		{
			ToastUtils.showToast(R.string.offline_warn);
		} else
		{
			token = session.getToken();
			requestUrl = "https://www.lender.example/android/borrow/getInterest.html";
			stringRequest = new StringRequest(Method.POST, requestUrl, new Listener<String>()
			{

				@Override
				public void onResponse(String response)
				{
					if (response != null)
					{
						try
						{
							JSONObject jsonObject = new JSONObject(response);
							// The expected return text changes only when resultCode is "00"; any
							// other code leaves the previous text.
							if (jsonObject.optString("resultCode").equals("00"))
							{
								expectedReturnText.setText(String.format(getResources().getString(R.string.expected_return),
										jsonObject.optString("interest")));
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			}, new ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					ToastUtils.showToast(R.string.getdata_fail);
				}
			})
			{
				@Override
				protected Map<String, String> getParams() throws AuthFailureError
				{
					Map<String, String> params = new HashMap<String, String>();
					try
					{
						// The interest is asked for the inputMoney captured in
						// validateInvestMoney.
						params.put("account", inputMoney);
						params.put("borrow_id", borrowId);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					return params;
				}
			};
			requestQueue.add(stringRequest);
		}

	}

	/**
	 * 请求账户信息
	 */
	private void loadAccountInfo()
	{
		if (NetworkUtils.getNetworkType(this) == 0)
		{
			ToastUtils.showToast(R.string.offline_warn);
		} else
		{
			token = session.getToken();
			requestUrl = "https://www.lender.example/android/account/myAccount.html";
			stringRequest = new StringRequest(Method.POST, requestUrl, new Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					if (response != null)
					{
						try
						{
							JSONObject jsonObject = new JSONObject(response);
							// Only a "00" response sets userInfoLoaded and notifies
							// messageHandler; any other code leaves the form hidden.
							if (jsonObject.optString("resultCode").equals("00"))
							{
								showUseMoney(jsonObject);
								messageHandler.sendEmptyMessage(0);
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			}, new ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					ToastUtils.showToast(R.string.getdata_fail);
				}
			})
			{
				@Override
				protected Map<String, String> getParams() throws AuthFailureError
				{
					Map<String, String> params = new HashMap<String, String>();
					try
					{
						params.put("token", token);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					return params;
				}
			};
			requestQueue.add(stringRequest);
		}
	}

	/**
	 * 显示用户关于账户的信息
	 */
	private void showUseMoney(JSONObject jsonObject)
	{
		try
		{
			// The flag is set before the text, so the reveal check in messageHandler sees it as
			// soon as this returns.
			userInfoLoaded = true;
			usableMoney.setText(jsonObject.optString("use_money"));
		} catch (Exception e)
		{
			ToastUtils.showToast(R.string.getdata_fail);
		}
	}

	/**
	 * 提交投标信息
	 */
	private void submitBid()
	{
		// The button is disabled for the whole request, and each path that allows a new try
		// enables it again.
		registNowButton.setEnabled(false);
		if (NetworkUtils.getNetworkType(this) == 0)
		{
			ToastUtils.showToast(R.string.offline_warn);
			registNowButton.setEnabled(true);
		} else
		{
			token = session.getToken();
			showRequestingDialog(R.string.requesting);
			stringRequest = new StringRequest(Method.POST, submitUrl, new Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					if (response != null)
					{
						try
						{
							hideRequestingDialog();
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.optString("resultCode").equals("00"))
							{
								// Request code 3; BidJoinSuccessActivity returns result 1, which
								// makes onActivityResult finish this screen as well.
								openActivityForResult(BidJoinSuccessActivity.class, 3);
							} else
							{
								registNowButton.setEnabled(true);
								// The server's resultDesc is shown as is on rejection.
								ToastUtils.showToast(jsonObject.optString("resultDesc"));
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
							registNowButton.setEnabled(true);
							ToastUtils.showToast(R.string.getdata_fail);
						}
					}
				}
			}, new ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					String message = error.toString();
					registNowButton.setEnabled(true);
					hideRequestingDialog();
					// The error's string form is compared against the TimeoutError class name; on
					// a match the button is disabled again and the timeout dialog is shown.
					if (message.equals("com.android.volley.TimeoutError"))
					{
						registNowButton.setEnabled(false);
						showTimeoutDialog();
					}
				}
			})
			{
				@Override
				protected Map<String, String> getParams() throws AuthFailureError
				{
					Map<String, String> params = new HashMap<String, String>();
					try
					{
						// The three branches mirror initViews: auto plans send plan_id and
						// borrow_money, mode "4" sends caId, buyAccount and paypassword, and a
						// normal loan sends borrow_id and money.
						if (!TextUtils.isEmpty(fromType) && fromType.equals("auto"))
						{
							params.put("token", token);
							params.put("borrow_money", inputMoney);
							params.put("plan_id", borrowId);
							if (!TextUtils.isEmpty(payPassword))
								params.put("password", payPassword);
							if (!TextUtils.isEmpty(redPocketUserId))
								params.put("hongbaouser_id", redPocketUserId);
						} else if (!TextUtils.isEmpty(fromType) && fromType.equals(String.valueOf(4))) // 如果是债权转让
						{
							params.put("token", token);
							params.put("buyAccount", inputMoney);
							params.put("caId", borrowId);
							if (!TextUtils.isEmpty(payPassword))
								params.put("paypassword", payPassword);
						}
						else
						// 如果是普通借款
						{
							params.put("token", token);
							params.put("money", inputMoney);
							params.put("borrow_id", borrowId);
							if (!TextUtils.isEmpty(payPassword))
								params.put("password", payPassword);
							// The directed loan password goes out only for loans that required one
							// in the intent.
							if (!TextUtils.isEmpty(tenderPwd))
								params.put("dxpwd", tenderPwdValue);
							if (!TextUtils.isEmpty(redPocketUserId))
								params.put("hongbaouser_id", redPocketUserId);
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					return params;
				}
			};
			// A 10 second timeout with zero retries, so Volley posts the bid once and a timeout
			// goes to the error listener.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
			requestQueue.add(stringRequest);
		}
	}

	/**
	 * 加载红包信息
	 */
	private void loadRedPockets()
	{
		// With interactive set, the form is hidden and the loading view shown until messageHandler
		// sees both loads done.
		if (interactive)
		{
			activityShowLayout.setVisibility(View.GONE);
			errorView.setMode(Mode.MODE_LOADING);
		}
		requestUrl = "https://www.lender.example/android/borrow/getHongbaoList.html";
		stringRequest = new StringRequest(Method.POST, requestUrl, new Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				if (response != null)
				{
					try
					{
						JSONObject jsonObject = new JSONObject(response);
						if (jsonObject.optString("resultCode").equals("00"))
						{
							showRedPocketInfo(jsonObject);
							redPocketLoaded = true;
							messageHandler.sendEmptyMessage(0);
						} else
						{
							// A non-"00" code still counts as loaded, with the picker disabled, so
							// a missing list does not keep the form hidden.
							redPocketStatus.setText("无可用红包");
							privilegeLayout.setEnabled(false);
							redPocketLoaded = true;
							messageHandler.sendEmptyMessage(0);
						}
					} catch (JSONException e)
					{
						errorView.setMode(Mode.MODE_ERROR);
					}
				}
			}
		}, new ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				errorView.setMode(Mode.MODE_ERROR);
			}
		})
		{
			@Override
			protected Map<String, String> getParams() throws AuthFailureError
			{
				Map<String, String> params = new HashMap<String, String>();
				try
				{
					// Asks for page 1 of type "0" red packets with the current session token.
					params.put("token", session.getToken());
					params.put("page", "1");
					params.put("hongbao_type", "0");
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				return params;
			}
		};
		requestQueue.add(stringRequest);
	}

	/**
	 * 展示我的优惠信息
	 */
	private void showRedPocketInfo(JSONObject jsonObject)
	{
		try
		{
			// A missing hongbaoList or list throws here, and the catch switches to the error view.
			JSONArray jsonArray = jsonObject.optJSONObject("hongbaoList").optJSONArray("list");
			int length = jsonArray.length();
			if (length > 10)
				length = 10;
			// Only emptiness decides the result: an empty list disables the picker, and one or
			// more entries enable it.
			if (length < 1)
			{
				redPocketStatus.setText("无可用红包");
				privilegeLayout.setEnabled(false);
			} else
			{
				redPocketStatus.setText("请选择可用红包");
				privilegeLayout.setEnabled(true);
			}
		} catch (Exception e)
		{
			activityShowLayout.setVisibility(View.GONE);
			errorView.setMode(Mode.MODE_ERROR);
		}
	}

	/**
	 * 确认交易密码
	 */
	private void confirmTradePassword()
	{
		String payPasswordState = session.getTradePwdStatus();
		// With trade password status "1" and no directed password, submitBid runs at once; all
		// other cases go through the dialog.
		if (!TextUtils.isEmpty(payPasswordState) && payPasswordState.equals("1") && TextUtils.isEmpty(tenderPwd))
		{
			submitBid();
		} else
		{
			final PasswordInputDialog passwordDialog = new PasswordInputDialog(this, payPasswordState, tenderPwd);
			passwordDialog.setCanceledOnTouchOutside(true);
			passwordDialog.setConfirmButton(R.string.confirm, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A status of "0" requires the trade password field; otherwise an empty field
					// is accepted.
					if (!TextUtils.isEmpty(session.getTradePwdStatus()) && session.getTradePwdStatus().equals("0")
							&& TextUtils.isEmpty(passwordDialog.getTransPassword()))
					{
						ToastUtils.showToast("请输入交易密码");
					} else
					{
						// payPassword is stored before the directed password check, so a return
						// there keeps the dialog open while the trade password is already saved.
						payPassword = passwordDialog.getTransPassword();
						if (!TextUtils.isEmpty(tenderPwd))
						{
							if (TextUtils.isEmpty(passwordDialog.getPassword()))
							{
								ToastUtils.showToast("请输入定向标密码");
								return;
							}
							tenderPwdValue = passwordDialog.getPassword();
						}
						passwordDialog.dismiss();
						submitBid();
					}
				}
			});
			passwordDialog.setCancelButton(R.string.cancle, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					passwordDialog.dismiss();
				}
			});
			passwordDialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1 comes from BidJoinSuccessActivity's finish button and closes this screen too.
		if (resultCode == 1)
		{
			finish();
		} else if (resultCode == 0 && data != null)
		{
			// A result of 0 with data is the red packet choice; its id goes into the submit
			// parameters.
			redPocketUserId = data.getStringExtra("id");
			redPocketMoney = data.getStringExtra("money");
			// An empty money value or the text "null" means no packet is shown as chosen.
			if (TextUtils.isEmpty(redPocketMoney) || redPocketMoney.equals("null"))
				redPocketStatus.setText("请选择可用红包");
			else
				redPocketStatus.setText("使用" + redPocketMoney + "元红包");
		}
	}

	Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 0:
					// Message 0 is sent by both load callbacks; the first to arrive finds one flag
					// false and does nothing, and the second reveals the form.
					if (redPocketLoaded && userInfoLoaded)
					{
						activityShowLayout.setVisibility(View.VISIBLE);
						errorView.setMode(Mode.MODE_NORMAL);
					}
					break;

				default:
					break;
			}
		}
	};

	/**
	 * 显示超时确认对话框
	 */
	private void showTimeoutDialog()
	{
		// Both buttons only dismiss the dialog; the submit button stays disabled after a timeout.
		final MessageDialog messageDialog = new MessageDialog(this);
		messageDialog.setTitle(getString(R.string.reminder));
		messageDialog.setMessage(R.string.time_out_error);
		messageDialog.setCanceledOnTouchOutside(true);
		messageDialog.setConfirmButton(R.string.yes, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				messageDialog.dismiss();
			}
		});
		messageDialog.setCancelButton(R.string.no, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				messageDialog.dismiss();
			}
		});
		messageDialog.show();
	}
}
