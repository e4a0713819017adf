/*
 * Lets the user set a gesture lock by drawing the same pattern twice. The GestureContentView
 * callback handles each finished pattern. The first valid pattern is stored in firstGesture and
 * shown on the LockIndicator. A matching second pattern triggers saveGesture, which posts it to
 * the server and saves it in the session on success. loadUserInfo runs once on create to refresh
 * the session user, or sends the user to login if the token has expired.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.GestureContentView;
import com.zaltemex.widget.GestureDrawline;
import com.zaltemex.widget.LockIndicator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GestureEditActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	private TextView resetText;

	// 提示文本框
	private TextView tipText;

	private FrameLayout gestureContainer;

	private GestureContentView gestureContentView;

	private LockIndicator lockIndicator;

	// 是否第一次输入标记
	private boolean isFirstInput = true;

	// 首次输入的密码
	private String firstGesture = null;

	// 手势验证失败动画
	Animation shakeAnimation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_edit);
		initViews();
		initListeners();
		loadUserInfo();
	}

	/**
	 * 初始化界面
	 */
	@Override
	protected void initViews() {
		// 初始化动画
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

		// 初始化重接按钮
		resetText = (TextView) findViewById(R.id.text_reset);
		// Reset stays inactive until a first valid pattern exists.
		resetText.setClickable(false);

		// 初始化LockIndicator
		lockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);

		tipText = (TextView) findViewById(R.id.text_tip);

		gestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
		gestureContentView = new GestureContentView(this, false, "",
				new GestureDrawline.GestureCallback() {

					@Override
					public void onSequence(String sequence) {
						// Patterns that fail isValidGesture change neither isFirstInput nor
						// firstGesture. They only show a red, shaking tip and clear the drawing.
						if (!isValidGesture(sequence)) {
							tipText.setText("至少需连接4个点，请重试");
							tipText.setTextColor(getResources().getColor(
									R.color.red));
							tipText.startAnimation(shakeAnimation);
							gestureContentView.resetDelayed(0L);
						} else {
							if (isFirstInput) {
								firstGesture = sequence;
								setGesturePath(sequence);
								gestureContentView.resetDelayed(0L);
								resetText.setClickable(true);
								resetText.setText(getString(R.string.reset_gesture_code));
							} else {
								if (sequence.equals(firstGesture)) {
									saveGesture();
									gestureContentView.resetDelayed(0L);
								} else {
									tipText.setText("与上一次绘制不一致，请重新绘制");
									tipText.setTextColor(getResources()
											.getColor(R.color.red));
									tipText.startAnimation(shakeAnimation);
									gestureContentView.resetDelayed(0L);
								}
							}
							// Reached after both valid branches, so a match, a mismatch or a first
							// entry all leave the activity in confirm mode.
							isFirstInput = false;
						}
					}

					@Override
					public void onVerified() {

					}

					@Override
					public void onMismatch() {

					}
				});
		// 设置手势解锁显示到哪个布局里面
		gestureContentView.setParentView(gestureContainer);

		int[] screenSize = AppUtils.getScreenSize(GestureEditActivity.this);
		// The container's left margin is the first element of AppUtils.getScreenSize divided by
		// 14, in integer arithmetic; 1080 gives 77.
		int margin = screenSize[0] / 14;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gestureContainer
				.getLayoutParams();
		layoutParams.setMargins(margin, 0, 0, 0);
		gestureContainer.setLayoutParams(layoutParams);
		setGesturePath("");
	}

	@Override
	protected void initListeners() {
		resetText.setOnClickListener(this);

	}

	/**
	 * 设置手势的轨迹
	 * 
	 * @param gesturePath
	 *            表示手势轨迹的字符串
	 */
	private void setGesturePath(String gesturePath) {
		lockIndicator.setPath(gesturePath);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 重新绘制
		case R.id.text_reset:
			// Returns to first-entry mode and clears the indicator. firstGesture keeps its old
			// value until the next valid pattern overwrites it.
			isFirstInput = true;
			// 提示文本回到初始状态
			setGesturePath("");
			tipText.setText(getString(R.string.set_gesture_pattern));
			break;

		default:
			break;
		}
	}

	/**
	 * Counts characters in the sequence. Null or empty fails, "012" fails and "0123" passes.
	 */
	private boolean isValidGesture(String gesture) {
		return !TextUtils.isEmpty(gesture) && gesture.length() >= 4;
	}

	/**
	 * Sends the token and firstGesture. On "00" it stores the gesture locally, selects main tab 4,
	 * opens MainActivity and closes this screen. On "04" it clears the login and opens
	 * LoginActivity with type_from "gesture_edit" without finishing. Other codes show resultDesc,
	 * and network errors show a generic failure toast.
	 */
	private void saveGesture() {
		stringRequest = new StringRequest(Request.Method.POST,
				"https://www.lender.example/android/user/setGestureLock.html",
				new Response.Listener<String>() {
					public void onResponse(String response) {
						if (response != null) {
							JSONObject data = null;
							try {
								data = new JSONObject(response);
								if (data.optString("resultCode").equals("00")) {
									ToastUtils.showToast(R.string.set_success);
									session.saveGestureLock(firstGesture);
									session.setMainTab(4);
									openActivity(MainActivity.class);
									finish();
								} else if (data.optString("resultCode").equals(
										"04")) {
									ToastUtils
											.showToast(R.string.please_login_again);
									session.clearLoginInfo();
									Bundle bundle = new Bundle();
									bundle.putString("type_from",
											"gesture_edit");
									openActivity(bundle, LoginActivity.class);
								} else {
									ToastUtils.showToast(data.optString("resultDesc"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError arg0) {
						ToastUtils.showToast(R.string.getdata_fail);
					}
				}) {
			// Built when Volley prepares the body, so it carries the token and firstGesture as
			// they are at send time.
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				try {
					map.put("token", session.getToken());
					map.put("gesture_lock", firstGesture);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return map;
			}
		};
		requestQueue.add(stringRequest);
	}

	/**
	 * Refreshes the stored user from the token. Unlike saveGesture, an expired login ("04") also
	 * finishes this screen after opening login. Network errors are ignored silently.
	 */
	private void loadUserInfo() {
		stringRequest = new StringRequest(Request.Method.POST,
				"https://www.lender.example/android/user/getUserByToken.html",
				new Response.Listener<String>() {
					public void onResponse(String response) {
						if (response != null) {
							JSONObject data = null;
							try {
								data = new JSONObject(response);
								if (data.optString("resultCode").equals("00")) {
									session.saveUser(data.optJSONObject("user"));
								} else if (data.optString("resultCode").equals(
										"04")) {
									ToastUtils
											.showToast(R.string.please_login_again);
									session.clearLoginInfo();
									Bundle bundle = new Bundle();
									bundle.putString("type_from",
											"gesture_edit");
									openActivity(bundle, LoginActivity.class);
									finish();
								} else {
									ToastUtils.showToast(data.optString("resultDesc"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError arg0) {
					}
				}) {
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				try {
					map.put("token", session.getToken());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return map;
			}
		};
		requestQueue.add(stringRequest);

	}
}
