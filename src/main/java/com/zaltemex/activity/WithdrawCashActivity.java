/*
 * Sends a cash withdrawal to the user's bound bank card. onCreate first fills bankList from the
 * bank.json asset, then asks the server for the bound card, and matches the card's bank code
 * against that list to show its name, tail digits and icon. Tapping the next-step button checks
 * the typed amount locally. An amount that passes is posted with the session token, and a
 * successful reply's URL opens in WebActivity. Each request method reassigns the inherited
 * requestUrl and stringRequest fields before queueing.
 */
package com.zaltemex.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.model.Profile;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.ToastUtils;
import com.zaltemex.widget.ActivityHeaderView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提现
 */
public class WithdrawCashActivity extends BaseFragmentActivity implements View.OnClickListener {

    // 提现金额
    EditText moneyInput;
    // 下一步
    Button nextButton;
    // 截取尾号
    String accountTail = "";
    // Json数组，用于读取银行信息
    private JSONArray bankArray;
    // 银行列表
    List<Profile> bankList;
    // 提现金额
    private String withdrawMoney;
    // 银行信息
    TextView bankNameView;
    TextView quotaView;
    TextView counterFeeView;
    TextView arrivalView;
    // 银行卡图标
    ImageView bankIconView;

    // 银行名称
    String bankName;
    // 银行Logo地址
    String bankImage;


    /**
     * The order matters. Views are bound before listeners attach. The asset list is read
     * synchronously before the bound-card request is queued, so by the time showBankInfo handles
     * the reply, bankList already holds the asset entries.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_cash);
        initViews();
        initListeners();
        // 读取银行列表数据
        loadBankList();
        // 读取已绑定的银行卡信息
        loadUserBank();

    }

    /**
     * bankList is created here, before loadBankList adds to it and showBankInfo loops over it, so
     * both can rely on it being non-null.
     */
    @Override
    protected void initViews() {
        bankList = new ArrayList<Profile>();
        headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
        bankNameView = (TextView) findViewById(R.id.tv_bank_name);
        quotaView = (TextView) findViewById(R.id.tv_quota);
        counterFeeView = (TextView) findViewById(R.id.tv_counter_fee);
        arrivalView = (TextView) findViewById(R.id.tv_estimated_arrival);
        moneyInput = (EditText) findViewById(R.id.et_money);
        nextButton = (Button) findViewById(R.id.btn_next_step);
        bankIconView = (ImageView) findViewById(R.id.img_bank_icon);
    }

    @Override
    protected void initListeners() {
        nextButton.setOnClickListener(this);

        moneyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Only the next-step button is handled, and its body runs only when AppUtils.isFastClick
     * returns true.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next_step:
                if (AppUtils.isFastClick()) {
                    // The amount is kept in a field because getParams reads it later, when Volley
                    // builds the POST body, not at the time of the click.
                    withdrawMoney = moneyInput.getText().toString();
                    // Empty input, or one that is no number such as ".", asks for an amount, and
                    // amounts below 100 are refused before any request. For example, 99.5 shows
                    // account_tip11, while 100 goes on to submitWithdraw.
                    if (TextUtils.isEmpty(withdrawMoney) || !withdrawMoney.matches("\\d+\\.?\\d*|\\.\\d+"))
                        ToastUtils.showToast(getString(R.string.please_enter_money));
                    else if (Double.parseDouble(withdrawMoney) < 100)
                        ToastUtils.showToast(getString(R.string.account_tip11));
                    else {
                        // 服务器提交提现数据
                        submitWithdraw();
                    }
                }
                break;
        }
    }

    /**
     * Posts the token and amount. A "00" result opens returnStr as a URL in WebActivity, tagged
     * with type_from recharge. Any other code toasts resultDesc. A null reply does nothing, while
     * malformed JSON or a network error toasts getdata_fail.
     */
    private void submitWithdraw() {
        // 服务器的URL地址
        requestUrl = "https://www.p2p-lender.example/android/account/accountCash.html";
        // 通过Volley请求服务器
        stringRequest = new StringRequest(Request.Method.POST,
                requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }

            public void parseResponse(String response) {
                if (response != null) {
                    try {
                        // 将URL响应的字符串转换成对象
                        JSONObject responseObject = new JSONObject(response);
                        // 解析返回结果
                        if (responseObject.optString("resultCode").equals("00")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("url", responseObject.optString("returnStr"));
                            bundle.putString("type_from", "recharge");
                            openActivity(bundle, WebActivity.class);
                        } else {
                            ToastUtils.showToast(responseObject.optString("resultDesc"));
                        }
                    } catch (Exception e) {
                        ToastUtils.showToast(R.string.getdata_fail);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(R.string.getdata_fail);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this while building the request body. If reading the token throws,
                // the exception is caught and the map is sent with whatever entries were already
                // put.
                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("token", session.getToken());
                    params.put("money", withdrawMoney);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        // Queueing returns at once, and the listeners above run later when the reply arrives.
        requestQueue.add(stringRequest);
    }

    /**
     * 从服务器获取已绑定的银行卡数据
     */
    private void loadUserBank() {
        // 服务器的URL地址
        requestUrl = "https://www.p2p-lender.example/android/user/getUserBank.html";
        // 通过Volley请求服务器
        stringRequest = new StringRequest(Request.Method.POST,
                requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }

            // On "00" the bank object goes to showBankInfo. Any other code toasts resultDesc, and
            // a reply that fails to parse is only logged, so the card views keep their layout
            // values.
            public void parseResponse(String response) {
                if (response != null) {
                    try {
                        // 将URL响应的字符串转换成对象
                        JSONObject responseObject = new JSONObject(response);
                        // 解析返回结果
                        if (responseObject.optString("resultCode").equals("00")) {
                            // optJSONObject gives null when "bank" is missing or not an object.
                            // showBankInfo's catch then absorbs the resulting exception and
                            // nothing is displayed.
                            JSONObject bankInfo = responseObject.optJSONObject("bank");
                            // 显示已绑定的银行卡信息
                            showBankInfo(bankInfo);
                        } else {
                            ToastUtils.showToast(responseObject.optString("resultDesc"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(R.string.getdata_fail);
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

    /**
     * 显示已绑定的银行卡信息
     */
    private void showBankInfo(JSONObject bank) {
        // The account is stored in the session, and its last four characters are kept for display;
        // for example, 12345678 gives 5678. An account shorter than four characters makes
        // substring throw, and the empty catch then skips the rest of the display.
        try {
            if (!TextUtils.isEmpty(bank.optString("account"))) {
                session.setBankcardId(bank.optString("account"));
                // 截取尾号
                accountTail = bank.optString("account").substring(bank.optString("account").length() - 4);
            }
            if (!TextUtils.isEmpty(bank.optString("bank"))) {
                for (int i = 0; i < bankList.size(); i++) {
                    // The card's bank code is compared with each entry's nickname, which
                    // loadBankList filled from the asset's id field. Avatar holds the display name
                    // and location holds the mipmap name. The first match is shown and ends the
                    // method, and with no match the name and icon views are left unchanged.
                    if (bank.optString("bank").equals(bankList.get(i).getNickname())) {
                        // 银行名称
                        bankName = bankList.get(i).getAvatar();
                        // 银行Logo图标地址
                        bankImage = bankList.get(i).getLocation();
                        // 根据银行图标地址获取图标图像
                        int id = getResources().getIdentifier(bankImage,"mipmap","com.zaltemex");
                        // getIdentifier returns 0 when package com.zaltemex has no mipmap of that
                        // name, and getDrawable(0) then throws into the catch.
                        Drawable drawable = getResources().getDrawable(id);
                        // 显示银行名称和尾号
                        bankNameView.setText(String.format(getString(R.string.bank_info), bankName, accountTail));
                        // 显示银行卡图标
                        bankIconView.setImageDrawable(drawable);
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 从assets文件夹导入银行列表Json文件并解析
     */
    private void loadBankList() {
        // Reads the asset into a buffer sized by available() and decodes each chunk read as
        // GB2312. Each array entry is then mapped to a Profile, storing id, name and image in
        // nickname, avatar and location. A read or parse failure is logged, and bankList keeps
        // only the entries added before it.
        try {
            StringBuffer stringBuffer = new StringBuffer();
            // 打开Json文件
            InputStream inputStream = getAssets().open("bank.json");
            byte[] bytes = new byte[inputStream.available()];
            // 读取Json文件
            int read;
            while ((read = inputStream.read(bytes)) != -1) {
                stringBuffer.append(new String(bytes, 0, read, "gb2312"));
            }
            inputStream.close();
            bankArray = new JSONArray(stringBuffer.toString());
            for (int i = 0; i < bankArray.length(); i++) {
                Profile profile = new Profile();
                JSONObject bank = bankArray.optJSONObject(i);
                profile.setNickname(bank.optString("id"));
                profile.setAvatar(bank.optString("name"));
                profile.setLocation(bank.optString("image"));
                bankList.add(profile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
