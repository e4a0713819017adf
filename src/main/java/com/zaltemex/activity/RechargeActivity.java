/*
 * Top-up screen: a valid amount is posted with the session token to appRecharge, and the raw reply
 * is opened in WebActivity as a URL. On creation it loads a local bank table from the bank.json
 * asset into bankList. It then asks the server for the user's bound card and, when the card's bank
 * code matches a table entry, shows that bank's name, icon and the last four characters of the
 * account. Profile objects carry the table's id, name and image in their nickname, avatar and
 * location fields, and showBank relies on that mapping.
 */
package com.zaltemex.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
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
 * @Description: 充值
 */
public class RechargeActivity extends BaseFragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recharge);

        initViews();

        initListeners();

        // Runs synchronously before loadUserBank queues its request, so the table is complete by
        // the time the card reply is handled.
        loadBankList();

        loadUserBank();

    }

    private EditText moneyEdit;

    private ImageView bankIconView;
    private TextView bankNameView;
    private TextView quotaView;
    private TextView illustrateView;

    private Button nextButton;

    @Override
    protected void initViews() {

        // Created before loadBankList fills it, so a failed asset read leaves an empty list rather
        // than null.
        bankList = new ArrayList<>();

        headerView = (ActivityHeaderView)findViewById(R.id.headview_title);
        moneyEdit = (EditText)findViewById(R.id.et_money);
        bankIconView = (ImageView)findViewById(R.id.img_bank_icon);
        bankNameView = (TextView)findViewById(R.id.tv_bank_name);
        quotaView = (TextView)findViewById(R.id.tv_quota);
        illustrateView = (TextView)findViewById(R.id.tv_illustrate);
        nextButton = (Button)findViewById(R.id.btn_next_step);

    }

    @Override
    protected void initListeners() {

        illustrateView.setOnClickListener(this);
        nextButton.setOnClickListener(this);

    }

    /**
     * Holds the trimmed amount from the last Next tap; getParams reads it when the recharge
     * request is sent.
     */
    private String moneyText;

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.tv_illustrate:
                // The illustrate link only shows the account_tip2 text as a toast.
                ToastUtils.showToast(getResources().getString(R.string.account_tip2));
                break;
            case R.id.btn_next_step:
                if (AppUtils.isFastClick()){
                    moneyText = moneyEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(moneyText)){
                        ToastUtils.showToast(getResources().getString(R.string.enter_money));
                        return;
                    }
                    // Amounts under 100 are rejected: "99.5" is refused and "100" is accepted. No
                    // upper limit or decimal-place check is made here.
                    if(Double.parseDouble(moneyText) < 100 ){
                        ToastUtils.showToast(getResources().getString(R.string.account_tip1));
                        return;
                    }
                    requestRecharge();
                }

        }

    }

    private void requestRecharge() {

        requestUrl = "https://www.lender.example/android/account/appRecharge.html";
        stringRequest = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleRechargeResponse(response);
            }

            // The body is not parsed. The whole response string goes to WebActivity as its "url"
            // extra, with "type_from" set to "recharge". A null body opens nothing.
            public void handleRechargeResponse(String response) {
                if(response!=null){
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", response);
                        bundle.putString("type_from", "recharge");
                        openActivity(bundle, WebActivity.class);

                    }  catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network or server error shows only the generic toast, and no page is opened.
                ToastUtils.showToast(R.string.getdata_fail);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("token", session.getToken());
                    // Sent as the trimmed text the user typed, not as the parsed number.
                    params.put("money", moneyText);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        requestQueue.add(stringRequest);

    }

    /**
     * Filled by showBank from the matching table entry. accountTail keeps the last four characters
     * of the account and stays empty if the reply has no account.
     */
    String bankName;
    String bankIconName;
    List<Profile> bankList;
    String accountTail = "";


    private void loadUserBank() {

        // Expects resultCode "00" with the card under "bank", whose "account" and "bank" fields
        // showBank reads. Other codes show resultDesc as a toast.
        requestUrl = "https://www.lender.example/android/user/getUserBank.html";
        stringRequest = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleBankResponse(response);
            }

            public void handleBankResponse(String response) {
                if(response!=null){
                    try {
                        JSONObject result = new JSONObject(response);
                        if(result.optString("resultCode").equals("00")){
                            showBank(result.optJSONObject("bank"));
                        } else {
                            ToastUtils.showToast(result.optString("resultDesc"));
                        }
                    }  catch (Exception e) {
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
     * All exceptions are swallowed. A null card object ends the method at once. An account shorter
     * than four characters fails after the session is updated, and a missing icon fails before the
     * name is set.
     */
    private void  showBank(JSONObject bank){
        try {
            if(!TextUtils.isEmpty(bank.optString("account"))){
                session.setBankAccount(bank.optString("account"));
                // Example: account "6222000011112222" gives accountTail "2222". The full account
                // is also stored in the session.
                accountTail = bank.optString("account").substring((bank.optString("account").length()-4));
            }
            if(!TextUtils.isEmpty(bank.optString("bank"))){
                for(int i=0;i<bankList.size();i++){
                    // Linear search for the first entry whose id equals the card's bank code. With
                    // no match, the bank views keep their layout content.
                    if(bank.optString("bank").equals(bankList.get(i).getNickname())){
                        bankName = bankList.get(i).getAvatar();
                        bankIconName = bankList.get(i).getLocation();
                        // Looks the icon up by name among the mipmap resources of package
                        // com.zaltemex. An unknown name gives 0, and getDrawable then throws,
                        // which the catch absorbs before any text is set.
                        int resourceId = getResources().getIdentifier(bankIconName, "mipmap", "com.zaltemex");
                        Drawable img = getResources().getDrawable(resourceId);
                        // bank_info is a format string filled with the bank name and then the
                        // four-character account tail.
                        bankNameView.setText(String.format(getString(R.string.bank_info),bankName,accountTail));
                        bankIconView.setImageDrawable(img);
                        break;
                    }
                }

            }

        } catch (Exception e){

        }

    }

    private JSONArray bankArray;

    /**
     * Reads bank.json from assets, decoding its bytes as GB2312, and turns each array element into
     * a Profile. On any failure the stack trace is printed and the list keeps whatever was added
     * so far.
     */
    private void loadBankList() {
        try {
            StringBuffer sb = new StringBuffer();
            InputStream in = this.getAssets().open("bank.json");
            // The buffer is sized from available(). The loop keeps appending decoded chunks until
            // read returns -1.
            byte[] buffer = new byte[in.available()];
            int byteCount = 0;
            while((byteCount = in.read(buffer)) != -1) {
                sb.append(new String(buffer,0, byteCount, "gb2312"));
            }
            in.close();

            // The whole file must be one JSON array; a parse error skips the loop and leaves
            // bankList empty.
            bankArray = new JSONArray(sb.toString());

            for (int i = 0; i < bankArray.length(); i++){
                Profile model = new Profile();
                JSONObject object = bankArray.optJSONObject(i);
                // The id is what showBank compares with the card's bank code; the name is shown as
                // text and the image is a mipmap resource name.
                model.setNickname(object.optString("id"));
                model.setAvatar(object.optString("name"));
                model.setLocation(object.optString("image"));

                bankList.add(model);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
