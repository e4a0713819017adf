/*
 * Runs a nine-dot gesture lock screen that either checks a stored gesture or has the user set a
 * new one by drawing it twice. initViews loads the stored gesture and retry count from the session
 * and picks a mode through hasGesture. A non-empty reset_gesture extra forces set mode; otherwise,
 * for a logged-in user, the server copy is fetched and can switch the mode when it arrives. Match
 * results from GestureLockViewGroup drive the retry countdown, and completed drawings go to
 * onGestureDrawn for the set-and-confirm flow that ends in requestSetGesture. Running out of
 * tries, tapping forget, or a "04" server reply clears the session and opens LoginActivity for a
 * result.
 */
package com.zaltemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.GestureLockViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 九宫格手势解锁
 */
public class GestureLockActivity extends BaseFragmentActivity {

    private TextView tipText;
    private GestureLockViewGroup gestureLockGroup;
    private TextView forgetText;
    private ImageView gestureImage;
    private boolean typeFrom = true;
    /**
     * True in verify mode, where the stored gesture is the view's answer and match events are
     * acted on; false in set mode, where only onGestureDrawn advances the flow.
     */
    private boolean hasGesture = false;
    /**
     * In set mode, true when the next drawing is the first of the two; cleared after the first
     * drawing and set again after a mismatch or after result code 1 from login.
     */
    private boolean firstInput = true;
    /**
     * Replaced from the session in initViews so the count persists across launches. Starting at 4,
     * the first four misses show 4, 3, 2, 1 and the fifth miss logs out.
     */
    private int remainingTries = 4;//剩余输入机会
    /**
     * Any non-empty value forces set mode and skips the server fetch.
     */
    private String resetGesture;
    /**
     * Gesture as a digit string: in verify mode the stored answer; in set mode it holds the first
     * drawing until confirmed, and it is then sent to the server and saved.
     */
    String gesturePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gesture_lock);
        initViews();
        initListeners();
    }

    @Override
    protected void initViews() {
        typeFrom = getIntent().getBooleanExtra("type_from", true);
        resetGesture = getIntent().getStringExtra("reset_gesture");
        gestureLockGroup = (GestureLockViewGroup) findViewById(R.id.id_gestureLockViewGroup);
        tipText = (TextView) findViewById(R.id.tv_gesture_tip);
        gestureImage = (ImageView) findViewById(R.id.iv_gesture);
        forgetText = (TextView) findViewById(R.id.tv_forget_gesture);
        gesturePassword = session.getGesturePassword();
        remainingTries = session.getRemainingTries();
        if (!TextUtils.isEmpty(gesturePassword)) {
            hasGesture = true;
            tipText.setText("请验证手势密码");
            tipText.setTextColor(getResources().getColor(R.color.text_content_color));
            // answerToArray splits the stored string into one digit per point for the view to
            // compare against.
            gestureLockGroup.setAnswer(answerToArray());//设置密码
            gestureImage.setVisibility(View.GONE);
        } else {
            tipText.setText("请设置手势密码，最少连接5个点");
            tipText.setTextColor(getResources().getColor(R.color.text_content_color));
            //设置当前模式为设置密码状态
            hasGesture = false;
            gestureImage.setVisibility(View.GONE);
        }
        // This check runs after the one above, so a reset request switches to set mode even when a
        // gesture is stored.
        if (!TextUtils.isEmpty(resetGesture)) {
            tipText.setText("请设置手势密码，最少连接5个点");
            tipText.setTextColor(getResources().getColor(R.color.text_content_color));
            hasGesture = false;
            gestureImage.setVisibility(View.GONE);
        } else {
            // The fetch is asynchronous; its reply can later replace gesturePassword, the view's
            // answer and hasGesture.
            if (app.hasUserToken()) {
                //请求服务器获取手势密码
                requestUserGesture();
            }
        }

    }

    @Override
    protected void initListeners() {
        gestureLockGroup.setOnGestureLockViewListener(new GestureLockViewGroup.OnGestureLockViewListener() {
            @Override
            public void onUnmatchedExceedBoundary() {
                gestureLockGroup.setUnMatchExceedBoundary(5);
            }

            @Override
            public void onGestureEvent(boolean isMatched) {
                // Match events only act in verify mode; in set mode they fall through both
                // branches and onGestureComplete drives the flow.
                if (hasGesture && isMatched) {
                    // A correct gesture restores the full count so the next launch starts at 4
                    // again.
                    session.setRemainingTries(4);
                    openActivity(MainActivity.class);
                    finish();
                } else if (hasGesture && !isMatched) {
                    if (remainingTries > 0) {
                        tipText.setText("密码错误，还可以再输入" + remainingTries + "次");
                        tipText.setTextColor(getResources().getColor(R.color.red));
                        // The session is written along with the field so the reduced count
                        // survives if the screen is closed and reopened.
                        session.setRemainingTries(remainingTries - 1);
                        remainingTries--;
                    } else {
                        // With no tries left, the count is restored for the next user, the session
                        // is cleared, and login opens with request code 3; its reply reaches
                        // onActivityResult.
                        session.setRemainingTries(4);
                        session.logout();
                        hasGesture = false;
                        Bundle values = new Bundle();
                        values.putBoolean("type_from", true);
                        openActivityForResultWithExtras(LoginActivity.class, 3, values);
                    }
                }
            }

            @Override
            public void onGestureComplete(List<Integer> ids) {
                // Every completed drawing is forwarded, including in verify mode, where only the
                // minimum-length hint in onGestureDrawn takes effect.
                onGestureDrawn(ids);
            }
        });
        forgetText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same path as running out of tries, but the retry count is left as it is.
                session.logout();
                hasGesture = false;
                Bundle values = new Bundle();
                values.putBoolean("type_from", true);
                openActivityForResultWithExtras(LoginActivity.class, 3, values);

            }
        });
    }

    /**
     * Concatenates the point ids with no separator, for example [1, 2, 3, 6, 9] becomes "12369";
     * answerToArray reads this back one character per point, so it round-trips only while each id
     * is a single digit.
     */
    private String gestureToString(List<Integer> ids) {
        StringBuffer gesture = new StringBuffer();
        for (int i = 0; i < ids.size(); i++) {
            gesture.append(ids.get(i));
        }
        return gesture.toString().trim();
    }

    /**
     * Turns each character of gesturePassword into one int, so "12369" becomes {1, 2, 3, 6, 9};
     * gesturePassword must be non-null, and a non-digit character throws NumberFormatException.
     */
    private int[] answerToArray() {
        int[] result = new int[gesturePassword.length()];
        for (int i = 0; i < gesturePassword.length(); i++) {
            result[i] = Integer.parseInt(String.valueOf(gesturePassword.charAt(i)));
        }
        return result;
    }

    private void onGestureDrawn(List<Integer> ids) {
        // Checked before the mode test, so in either mode a drawing of fewer than five points is
        // rejected and never counts as a first entry.
        if (ids.size() < 5) {
            tipText.setText("至少需连接5个点，请重试");
            tipText.setTextColor(getResources().getColor(R.color.red));
            return;
        }
        if (!hasGesture) {
            if (firstInput) {
                tipText.setText("请再次输入手势密码");
                tipText.setTextColor(getResources().getColor(R.color.text_content_color));
                // The first drawing is kept in gesturePassword, and the view is cleared for the
                // confirmation drawing.
                gesturePassword = gestureToString(ids);
                gestureLockGroup.reset();
                firstInput = false;//将首次输入手势密码的标志置为false
            } else {
                String newPassword = gestureToString(ids);
                // On a match, gesturePassword still holds the first drawing, and that is the value
                // getParams sends.
                if (gesturePassword.equals(newPassword)) {
                    //提交密码到服务端，然后返回主页面
                    requestSetGesture();
                } else {
                    tipText.setText("两次手势密码不一致，请您重新设置");
                    tipText.setTextColor(getResources().getColor(R.color.red));
                    gestureLockGroup.reset();
                    // A mismatch restarts from the first drawing; the next drawing overwrites
                    // gesturePassword.
                    firstInput = true;
                }
            }
        }
    }

    /**
     * 设置手势密码
     */
    private void requestSetGesture() {
        // Posts the token and the confirmed gesture. Result code "00" saves the gesture locally,
        // restores the retry count and opens MainActivity; "04" clears the session and opens
        // login; any other code shows resultDesc. Parse failures are only printed, and a network
        // error shows a toast.
        stringRequest = new StringRequest(Request.Method.POST,
                "https://www.loanapp.example/android/user/setGestureLock.html",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.optString("resultCode").equals("00")) {
                                    // The gesture is saved locally only after the server accepts
                                    // it, so the local and server copies match.
                                    session.saveGesturePassword(gesturePassword);
                                    session.setRemainingTries(4);
                                    openActivity(MainActivity.class);
                                    finish();
                                } else if (jsonObject.optString("resultCode").equals("04")) {
                                    ToastUtils.showToast(R.string.please_login_again);
                                    session.logout();
                                    hasGesture = false;
                                    Bundle values = new Bundle();
                                    values.putBoolean("type_from", true);
                                    openActivityForResultWithExtras(LoginActivity.class, 3, values);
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
                ToastUtils.showToast(R.string.getdata_fail);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it sends the request, so gesturePassword is read at that
                // moment.
                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("token", session.getToken());
                    params.put("gesture_lock", gesturePassword);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * 获取手势密码
     */
    private void requestUserGesture() {
        // Refreshes the user from the server. On "00" it saves the user object, and the
        // gesture_lock field then decides the mode. Network errors are ignored, which leaves the
        // mode chosen in initViews.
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
                                    // An empty value or a numeric 0 both mean no gesture is set on
                                    // the server, so the screen stays in set mode.
                                    if (TextUtils.isEmpty(jsonObject.optJSONObject("user").optString("gesture_lock")) || jsonObject.optJSONObject("user").optInt("gesture_lock") == 0) {
                                        tipText.setText("请设置手势密码，最少连接5个点");
                                        gestureImage.setVisibility(View.GONE);
                                        hasGesture = false;
                                    } else {
                                        // A gesture from the server overwrites the session copy
                                        // and becomes the view's answer, switching to verify mode.
                                        gesturePassword = jsonObject.optJSONObject("user").optString("gesture_lock");
                                        session.saveGesturePassword(gesturePassword);
                                        hasGesture = true;
                                        tipText.setText("请验证手势密码");
                                        gestureLockGroup.setAnswer(answerToArray());
                                    }
                                } else if (jsonObject.optString("resultCode").equals("04")) {
                                    ToastUtils.showToast(R.string.please_login_again);
                                    session.logout();
                                    hasGesture = false;
                                    Bundle values = new Bundle();
                                    values.putBoolean("type_from", true);
                                    openActivityForResultWithExtras(LoginActivity.class, 3, values);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 is handled. It restarts set mode from the first drawing and shows the
        // gesture image; hasGesture was already cleared before login was opened.
        switch (resultCode) {
            case 1:
                tipText.setText("请设置手势密码，最少连接5个点");
                gestureLockGroup.reset();
                gestureImage.setVisibility(View.VISIBLE);
                firstInput = true;
                break;
        }
    }
}
