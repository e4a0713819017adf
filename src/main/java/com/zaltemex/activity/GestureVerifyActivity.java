/*
 * Checks the stored gesture with a GestureContentView built from the session's gesture password,
 * then routes on the outcome. When fromType is "reset_gesture", success opens GestureEditActivity
 * to set a new gesture; otherwise success restores the session retry count and opens MainActivity.
 * Misses count down the retry count kept in the session. Running out of tries, tapping forget or
 * other account, or a "04" reply from requestUserInfo all clear the session and open LoginActivity
 * with type_from "gesture_verify".
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GestureVerifyActivity extends BaseFragmentActivity implements View.OnClickListener {
    private FrameLayout gestureContainer;//绘制区域所在容器
    private GestureContentView gestureContent;//绘制区域
    private TextView otherAccountText;//切换账号
    private TextView forgetText;//忘记手势密码
    private TextView tipText;
    private ImageView userLogo;
    private TextView phoneText;
    private String fromType;//进入该页的来源，reset_gesture：手势密码重置时的密码校验，其他情形为常态下的手势密码校验
    /**
     * Replaced from the session in initViews. From 4, the first four misses show 4, 3, 2, 1 and
     * the fifth miss logs out.
     */
    private int remainingTries = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_verify);
        initViews();
        initListeners();
        requestUserInfo();
    }

    @Override
    protected void initViews() {
        fromType = getIntent().getStringExtra("type_from");
        remainingTries = session.getRemainingTries();
        gestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        userLogo = (ImageView) findViewById(R.id.user_logo);
        phoneText = (TextView) findViewById(R.id.text_phone_number);
        tipText = (TextView) findViewById(R.id.text_tip);
        forgetText = (TextView) findViewById(R.id.text_forget_gesture);
        otherAccountText = (TextView) findViewById(R.id.text_other_account);
        if (!TextUtils.isEmpty(session.getPhone())) {
            //隐藏手机号中间四位
            phoneText.setText(session.getPhone().replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
        }
        if (!TextUtils.isEmpty(fromType) && fromType.equals("reset_gesture")) {
            tipText.setText("请验证手势密码");
            tipText.setVisibility(View.VISIBLE);
            tipText.setTextColor(getResources().getColor(R.color.text_content_color));
        }
        // The stored gesture is handed to the view, which compares each drawing and reports the
        // result through onVerified or onMismatch.
        gestureContent = new GestureContentView(this, true, session.getGesturePassword(), new GestureDrawline.GestureCallback() {
            @Override
            public void onSequence(String inputCode) {

            }

            @Override
            public void onVerified() {
                if (!TextUtils.isEmpty(fromType) && fromType.equals("reset_gesture")) {
                    //进入重新设置手势密码
                    Bundle values = new Bundle();
                    values.putString("type_from", "reset_gesture");
                    openActivity(values, GestureEditActivity.class);
                    finish();
                } else {
                    // Only the normal path restores the retry count; the reset path passes on
                    // without touching it.
                    session.setRemainingTries(4);
                    openActivity(MainActivity.class);
                    gestureContent.resetDelayed(0L);
                    finish();
                }
            }

            @Override
            public void onMismatch() {
                // Clears the drawing at once on every miss, and makes the tip visible because it
                // is hidden outside the reset flow.
                gestureContent.resetDelayed(0L);
                tipText.setVisibility(View.VISIBLE);
                if (remainingTries > 0) {
                    tipText.setText("密码错误，还可以再输入" + remainingTries + "次");
                    tipText.setTextColor(getResources().getColor(R.color.red));
                    session.setRemainingTries(remainingTries - 1);
                    remainingTries--;
                } else {
                    // The count is restored so the next login starts at 4, and the screen is
                    // finished so Back does not return to it.
                    session.setRemainingTries(4);
                    session.logout();
                    Bundle values = new Bundle();
                    values.putString("type_from", "gesture_verify");
                    openActivity(values, LoginActivity.class);
                    finish();
                }
                // The shake plays on every miss, including the final one that opens login.
                Animation shake = AnimationUtils.loadAnimation(GestureVerifyActivity.this, R.anim.shake);
                tipText.startAnimation(shake);
            }
        });
        gestureContent.setParentView(gestureContainer);
        // Sets the left margin to one fourteenth of the screen width, for example 1080 / 14 = 77
        // px. The cast requires the container's parent to be a RelativeLayout.
        int screenWidth = AppUtils.getScreenSize(this)[0];
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gestureContainer.getLayoutParams();
        layoutParams.setMargins(screenWidth / 14, 0, 0, 0);
        gestureContainer.setLayoutParams(layoutParams);
    }

    @Override
    protected void initListeners() {
        forgetText.setOnClickListener(this);
        otherAccountText.setOnClickListener(this);
    }

    /**
     * 获取用户信息
     */
    private void requestUserInfo() {
        // Refreshes the stored user only: "00" saves the user object, and it does not change the
        // gesture already given to the view. "04" logs out and opens login, any other code shows
        // resultDesc, and network errors are ignored.
        stringRequest = new StringRequest(Request.Method.POST,
                "https://www.loanapp.example/android/user/getUserByToken.html",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.optString("resultCode").equals("00")) {
                                    session.saveUser(jsonObject.optJSONObject("user"));
                                } else if (jsonObject.optString("resultCode").equals("04")) {
                                    ToastUtils.showToast(R.string.please_login_again);
                                    session.logout();
                                    Bundle values = new Bundle();
                                    values.putString("type_from", "gesture_verify");
                                    openActivity(values, LoginActivity.class);
                                    finish();
                                } else {
                                    ToastUtils.showToast(jsonObject.optString("resultDesc"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                try {
                    // Read when Volley builds the request body, so the current session token is
                    // sent.
                    params.put("token", session.getToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both links fall through to the same logout-and-login path.
            case R.id.text_forget_gesture:
            case R.id.text_other_account:
                session.logout();
                Bundle values = new Bundle();
                values.putString("type_from", "gesture_verify");
                openActivity(values, LoginActivity.class);
                finish();
                break;
        }
    }
}
