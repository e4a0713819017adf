/*
 * Shows the signed-in user's account page. On creation it binds the views, wires click handlers,
 * then posts the session token to getUserByToken and fills in the nickname, the masked phone and
 * the masked real name with ID number from the reply. Row taps open the nickname, password and
 * gesture screens, and a "type_from" extra lets one reset screen serve both passwords. The
 * nickname can be set once: its row is disabled when the server or a returning child screen
 * supplies one, and the click handler also refuses when the session already holds one. Views must
 * be bound before loadUserInfo runs, because its callback writes into them.
 */
package com.zaltemex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 个人信息
 */
public class PersonalInfoActivity extends BaseFragmentActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_info);

        initViews();

        initListeners();

        // Called last because the response callback writes into the views bound by initViews. The
        // request is asynchronous, so the layout's own texts show until the reply arrives.
        loadUserInfo();
    }

    LinearLayout setNicknameRow;
    TextView nicknameText;
    TextView phoneText;
    TextView realnameText;

    LinearLayout personalInfoRow;
    LinearLayout nicknameRow;
    LinearLayout headPortraitRow;
    LinearLayout realnameRow; //实名认证


    LinearLayout phoneVerifyRow;
    LinearLayout loginPasswordRow;
    LinearLayout transactionPasswordRow;
    LinearLayout noInputTransactionPasswordRow; //免密交易
    LinearLayout gestureLockRow;

    @Override
    protected void initViews() {

        headerView = (ActivityHeaderView)findViewById(R.id.headview_title);

        nicknameRow = (LinearLayout)findViewById(R.id.ll_nickname);
        personalInfoRow = (LinearLayout)findViewById(R.id.ll_person_info_set);
        setNicknameRow= (LinearLayout)findViewById(R.id.ll_set_nickname);
        headPortraitRow= (LinearLayout)findViewById(R.id.ll_head_portrait);
        realnameRow= (LinearLayout)findViewById(R.id.ll_realname_authentication);
        phoneVerifyRow= (LinearLayout)findViewById(R.id.ll_phone_verification);

        loginPasswordRow= (LinearLayout)findViewById(R.id.ll_login_password);
        transactionPasswordRow= (LinearLayout)findViewById(R.id.ll_transaction_password);
        gestureLockRow= (LinearLayout)findViewById(R.id.ll_change_gesture_lock);
        noInputTransactionPasswordRow= (LinearLayout)findViewById(R.id.ll_no_input_transaction_password);

        nicknameText = (TextView)findViewById(R.id.tv_nickname);
        phoneText = (TextView)findViewById(R.id.tv_phone_verification);
        realnameText = (TextView)findViewById(R.id.tv_realname_authentication);
    }

    @Override
    protected void initListeners() {

        // Only these five rows get this activity as listener; the other bound rows get no listener
        // here.
        setNicknameRow.setOnClickListener(this);

        phoneVerifyRow.setOnClickListener(this);

        loginPasswordRow.setOnClickListener(this);

        gestureLockRow.setOnClickListener(this);

        transactionPasswordRow.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // A single Bundle is created per click and is filled only by the branches that pass
        // extras.
        Bundle bundle = new Bundle();
        switch (view.getId()){
            case R.id.ll_set_nickname:
                // The check reads the session's nickname, not the text on screen. The screen is
                // opened for a result so that onActivityResult can show the new name.
                if(TextUtils.isEmpty(session.getNickname())){
                    openActivityForResult(SetNicknameActivity.class, 3);
                } else {
                    ToastUtils.showToast("昵称只能设置一次");
                }
                break;
            case R.id.ll_login_password:
                // Both password rows open the same screen and differ only in the "type_from"
                // extra: "login" here, "trans" below.
                bundle.putString("type_from", "login");
                openActivity(bundle, ResetTransPasswordActivity.class);
                break;
            case R.id.ll_transaction_password:
                bundle.putString("type_from", "trans");
                openActivity(bundle, ResetTransPasswordActivity.class);
                break;
            case R.id.ll_change_gesture_lock:
                // With no gesture stored in the session, GestureEditActivity opens directly.
                // Otherwise GestureVerifyActivity opens with "type_from" set to "reset_gesture".
                if(TextUtils.isEmpty(session.getGesturePassword())){
                    openActivity(GestureEditActivity.class);
                } else {
                    bundle.putString("type_from", "reset_gesture");
                    openActivity(bundle, GestureVerifyActivity.class);
                }
                break;

        }
    }


    private void loadUserInfo() {
        // Posts the session token and expects JSON with resultCode "00" and the profile under
        // "user". Any other code shows resultDesc as a toast.
        requestUrl = "https://www.lender.example/android/user/getUserByToken.html";
        stringRequest = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleUserResponse(response);
            }

            public void handleUserResponse(String response) {
                // A null body is ignored, and a body that is not JSON only prints a stack trace.
                // In both cases the views keep their layout text.
                if (response != null) {
                    try {
                        JSONObject result = new JSONObject(response);
                        if (result.optString("resultCode").equals("00")) {
                            showUserInfo(result.optJSONObject("user"));
                        } else {
                            ToastUtils.showToast(result.optString("resultDesc"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure shows only the generic toast; nothing is retried.
                ToastUtils.showToast(R.string.getdata_fail);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                try {
                    // Any exception while reading the token is caught, and the request is still
                    // sent with whatever the map holds.
                    params.put("token", session.getToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        requestQueue.add(stringRequest);

    }

    /**
     * Every exception is swallowed. A missing "user" object, for which optJSONObject returns null,
     * stops the method at the first optString and leaves all three views unchanged.
     */
    private void showUserInfo(JSONObject user) {
        try {
            String maskedRealname = maskRealName(user.optString("realname"));
            String nickname = user.optString("nickname");
            // Masks the middle four digits of the first run of eleven digits, so "12345678901"
            // becomes "123****8901". A value with no such run is shown as is.
            String phoneShow = user.optString("phone").replaceAll("(\\d{3})\\d{4}(\\d{4})","$1****$2");
            // Keeps the first six and last four characters of an 18-character ID and writes five
            // stars for the middle eight. For example, "123456789012345678" becomes
            // "123456*****5678", 15 characters long.
            String idCardShow = user.optString("card_id").replaceAll("(\\d{6})\\d{8}(\\w{4})","$1*****$2");

            // A disabled row ignores taps, which keeps the set-once rule. With no nickname the row
            // shows the account_tip6 hint in the hint colour.
            if(!TextUtils.isEmpty(nickname)){
                nicknameText.setText(nickname);
                setNicknameRow.setEnabled(false);
            } else {
                nicknameText.setText(getString(R.string.account_tip6));
                nicknameText.setTextColor(getResources().getColor(R.color.et_hint_common_color));
                setNicknameRow.setEnabled(true);
            }

            phoneText.setText(phoneShow);
            // Shows the masked name followed by the masked ID in parentheses; if both are empty
            // the text is just "()".
            realnameText.setText(maskedRealname+"("+idCardShow+")");
        }catch (Exception e){

        }
    }

    /**
     * Keeps the first character in the CJK range U+4E00–U+9FA5 and replaces the rest with length −
     * 1 stars, counted over the whole name. A three-character Chinese name becomes its first
     * character plus "**". Text before that character is kept, a name with no such character is
     * returned unchanged, and null or empty input is returned as is.
     */
    private String maskRealName(String realname){
        if(!TextUtils.isEmpty(realname)){
            realname = realname.replaceAll("([\\u4e00-\\u9fa5]{1})(.*)","$1"+repeatStars(realname.length()-1));
        }
        return realname;
    }

    /**
     * Builds num stars; zero or a negative count gives an empty string.
     */
    public String repeatStars(int num){
        StringBuffer s = new StringBuffer();
        for(int i=0;i<num;i++){
            s.append("*");
        }
        return s.toString();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // The new nickname arrives in the "nickname" extra with result code RESULT_CANCELED.
        // requestCode is not checked, so this runs for any screen that returns that code with an
        // Intent. A result with no Intent changes nothing.
        if (resultCode == Activity.RESULT_CANCELED && returnIntent != null){
            nicknameText.setText(returnIntent.getStringExtra("nickname"));
            // Replaces the hint colour that showUserInfo sets for an empty nickname with the
            // normal content colour.
            nicknameText.setTextColor(getResources().getColor(R.color.text_content_color));
            setNicknameRow.setEnabled(false);
        }
    }
}
