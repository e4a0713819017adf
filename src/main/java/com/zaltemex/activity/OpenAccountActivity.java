/*
 * Collects what is needed to open a bank depository account: card number, holder name and ID,
 * login and transaction passwords, and a province, city and bank picked from spinners. Provinces
 * and banks come from bundled JSON assets read at creation, while picking a province sends a POST
 * for that province's cities, whose answer is applied only if the province is still selected. The
 * three selected ids live in fields that the spinner listeners update and the submit request
 * reads. Submitting validates the inputs, disables the button and POSTs them; success records the
 * real-name state and closes the screen, and each failure path re-enables the button.
 */
package com.zaltemex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltemex.R;
import com.zaltemex.adapter.TemplateAdapter;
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
import org.json.JSONException;
import org.json.JSONObject;

public class OpenAccountActivity extends BaseFragmentActivity implements View.OnClickListener {

    private EditText etCardNum;
    private EditText etCardHolderName;
    private EditText etCardHolderId;
    private EditText etLoginPassword;
    private EditText etTransactionPassword;
    private Button btnOpenAccount;
    /**
     * Filled from the inputs when the open button is tapped, then read by getParams when the
     * request body is built.
     */
    private String cardNum;
    private String realName;
    private String cardId;
    private String loginPassword;
    private String transactionPassword;

    private JSONArray provincesArray;
    private JSONArray banksArray;
    private Spinner spProvinces;
    private Spinner spCities;
    private Spinner spBank;
    /**
     * Profile is used as a plain pair: for provinces and banks nickname holds the id and avatar
     * the display name; for cities bio holds the id and location the name.
     */
    List<Profile> provinceList;
    List<Profile> cityList;
    List<Profile> bankList;
    /**
     * Each adapter is created on the first fill of its list and later only notified, because it
     * keeps a reference to the same list object.
     */
    TemplateAdapter provinceAdapter;
    TemplateAdapter cityAdapter;
    TemplateAdapter bankAdapter;
    private LinearLayout llHeadPortrait;
    private LinearLayout llOpenAccountInfo;
    private LinearLayout llRealnameAuthentication;
    private LinearLayout llRealnameAuthenticationInfo;
    private LinearLayout llSetTransactionPassword;
    private LinearLayout llSetTransactionPasswordInfo;
    /**
     * Defaults that are sent if no spinner selection has replaced them.
     */
    private String selectedProvinceId = "110";
    private String selectedCityId = "1000";
    // "0000" means no bank has been chosen yet
    private String selectedBankId = "0000";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_account);
        initViews();
        initListeners();
        // Provinces must be loaded before any city request, since the province listener reads
        // provinceList by position; setting the province adapter lets the spinner report its first
        // selection, which starts the first city load.
        loadProvinces();
        loadBanks();

    }

    @Override
    protected void initViews() {
        provinceList = new ArrayList<Profile>();
        cityList = new ArrayList<>();
        bankList = new ArrayList<Profile>();
        headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
        llHeadPortrait = (LinearLayout) findViewById(R.id.ll_head_portrait);
        llOpenAccountInfo = (LinearLayout) findViewById(R.id.ll_open_account_info);
        llRealnameAuthenticationInfo = (LinearLayout) findViewById(R.id.ll_realname_authentication_info);
        llRealnameAuthentication = (LinearLayout) findViewById(R.id.ll_realname_authentication);
        llSetTransactionPassword = (LinearLayout) findViewById(R.id.ll_set_transaction_password);
        llSetTransactionPasswordInfo = (LinearLayout) findViewById(R.id.ll_set_transaction_password_info);

        etCardNum = (EditText) findViewById(R.id.et_card_num);
        etCardHolderName = (EditText) findViewById(R.id.et_card_holder_name);
        etCardHolderId = (EditText) findViewById(R.id.et_card_holder_id);
        etTransactionPassword = (EditText) findViewById(R.id.et_transaction_password);
        etLoginPassword = (EditText) findViewById(R.id.et_login_password);
        btnOpenAccount = (Button) findViewById(R.id.btn_open_account);
        spProvinces = (Spinner) findViewById(R.id.sp_provinces);
        spCities = (Spinner) findViewById(R.id.sp_cities);
        spBank = (Spinner) findViewById(R.id.sp_bank);
        // When the session already knows the real name or ID, the field shows it as a hint and is
        // disabled, and submit takes the session value instead of the field text.
        if (!TextUtils.isEmpty(session.getRealName())) {

            etCardHolderName.setHint(session.getRealName());
            etCardHolderName.setEnabled(false);
        }
        if (!TextUtils.isEmpty(session.getIdCard())) {
            String idcard = session.getIdCard();
            etCardHolderId.setHint(idcard);
            etCardHolderId.setEnabled(false);
        }
        headerView.setTitle("开通银行存管账户");
        btnOpenAccount.setText("立即开通");

    }

    @Override
    protected void initListeners() {
        btnOpenAccount.setOnClickListener(this);
        llHeadPortrait.setOnClickListener(this);
        llRealnameAuthentication.setOnClickListener(this);
        llSetTransactionPassword.setOnClickListener(this);
        spProvinces.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // loadCities gets the id as an argument; the field is assigned right after, before
                // the asynchronous response arrives, so the response's province check compares
                // against this new value.
                loadCities(provinceList.get(position).getNickname());
                selectedProvinceId = provinceList.get(position).getNickname();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // bio holds city_id, filled in updateCityList.
                selectedCityId = cityList.get(position).getBio();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Replaces the "0000" sentinel, which submit checks before sending.
                selectedBankId = bankList.get(position).getNickname();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_realname_authentication:
                if (llRealnameAuthenticationInfo.getVisibility() == View.VISIBLE) {
                    llRealnameAuthenticationInfo.setVisibility(View.GONE);
                } else {
                    llRealnameAuthenticationInfo.setVisibility(View.VISIBLE);

                }
                break;

            case R.id.ll_head_portrait:
                if (llOpenAccountInfo.getVisibility() == View.VISIBLE) {
                    llOpenAccountInfo.setVisibility(View.GONE);
                } else {
                    llOpenAccountInfo.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ll_set_transaction_password:
                if (llSetTransactionPasswordInfo.getVisibility() == View.VISIBLE) {
                    llSetTransactionPasswordInfo.setVisibility(View.GONE);
                } else {
                    llSetTransactionPasswordInfo.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.btn_open_account:
                // The submit proceeds only when AppUtils.isFastClick() returns true; otherwise the
                // tap is ignored.
                if (AppUtils.isFastClick()) {
                    cardNum = etCardNum.getText().toString().trim();
                    transactionPassword = etTransactionPassword.getText().toString().trim();
                    loginPassword = etLoginPassword.getText().toString().trim();

                    if (!TextUtils.isEmpty(session.getRealName())) {
                        realName = session.getRealName();
                    } else {
                        realName = etCardHolderName.getText().toString().trim();
                    }
                    if (!TextUtils.isEmpty(session.getIdCard())) {
                        cardId = session.getIdCard();
                    } else {
                        cardId = etCardHolderId.getText().toString().trim();
                    }
                    // Checks run in the order card number, name, ID, bank; the first failure shows
                    // its toast and returns with the button still enabled.
                    if (TextUtils.isEmpty(cardNum)) {
                        ToastUtils.showToast(R.string.please_enter_card_num);
                        return;
                    }
                    if (TextUtils.isEmpty(realName)) {
                        ToastUtils.showToast(R.string.enter_card_holder_name);
                        return;
                    }
                    if (TextUtils.isEmpty(cardId)) {
                        ToastUtils.showToast(R.string.enter_identification_num);
                        return;
                    }
                    if (selectedBankId.equals("0000")) {
                        ToastUtils.showToast(R.string.choose_deposit_bank);
                        return;
                    }
                    // Disabled before the request so further taps cannot send another one; the
                    // error, non-"00" and parse-error paths re-enable it.
                    btnOpenAccount.setEnabled(false);
                    requestRealnameCertification();
                }
                break;
        }

    }

    private void requestRealnameCertification() {
        // requestUrl and stringRequest are inherited fields shared with loadCities; each new
        // request overwrites them.
        requestUrl = "https://www.lending.example/android/user/realnameCertification.html";
        stringRequest = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                // A null response changes nothing and leaves the button disabled.
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // optString returns an empty string for a missing key, so a response
                        // without resultCode counts as a failure and shows resultDesc, empty if
                        // that is missing too.
                        if (jsonObject.optString("resultCode").equals("00")) {
                            session.setRealnameState("1");
                            finish();


                        } else {
                            btnOpenAccount.setEnabled(true);
                            ToastUtils.showToast(jsonObject.optString("resultDesc"));
                        }

                    } catch (JSONException e) {
                        // A response that is not valid JSON re-enables the button without a toast.
                        e.printStackTrace();
                        btnOpenAccount.setEnabled(true);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                btnOpenAccount.setEnabled(true);
                ToastUtils.showToast(R.string.getdata_fail);
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the body, so it sends the field values captured
                // at the tap, including the currently selected province, city and bank ids.
                Map<String, String> map = new HashMap<String, String>();
                try {
                    map.put("token", session.getToken());
                    map.put("realname", realName);
                    map.put("card_id", cardId);
                    map.put("prov_id", selectedProvinceId);
                    map.put("city_id", selectedCityId);
                    map.put("parent_bank_id", selectedBankId);  //开户银行代码
                    map.put("capAcntNo", cardNum);  //银行卡账号
                    map.put("lpassword", loginPassword);  //登陆密码
                    map.put("password", transactionPassword); //存管交易密码

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Holds the single TextView of R.layout.single_textview; all three spinner adapters bind their
     * rows through it.
     */
    private class SingleTextHolder {
        public TextView titleText;

        public SingleTextHolder(View convertView) {
            titleText = (TextView) convertView.findViewById(R.id.tv_single);
        }
    }


    /**
     * The first call creates the adapter over provinceList and attaches it; later calls only
     * notify it, since it reads the same list.
     */
    private void setupProvinceSpinner() {
        if (provinceAdapter != null) {
            provinceAdapter.notifyDataSetChanged();
        } else {
            provinceAdapter = new TemplateAdapter<Profile, SingleTextHolder>(OpenAccountActivity.this, R.layout.single_textview, provinceList) {
                @Override
                public SingleTextHolder createHolder(View convertView) {

                    return new SingleTextHolder(convertView);
                }

                @Override
                public void bindView(int position, SingleTextHolder holder, Profile data) {
                    // avatar holds the province name set in loadProvinces.
                    holder.titleText.setText(data.getAvatar());
                }
            };
            spProvinces.setAdapter(provinceAdapter);
        }
    }

    /**
     * Same create-once-then-notify pattern as setupProvinceSpinner, over bankList.
     */
    private void setupBankSpinner() {
        if (bankAdapter != null) {
            bankAdapter.notifyDataSetChanged();
        } else {
            bankAdapter = new TemplateAdapter<Profile, SingleTextHolder>(OpenAccountActivity.this, R.layout.single_textview, bankList) {
                @Override
                public SingleTextHolder createHolder(View convertView) {

                    return new SingleTextHolder(convertView);
                }

                @Override
                public void bindView(int position, SingleTextHolder holder, Profile data) {
                    holder.titleText.setText(data.getAvatar());
                }
            };
            spBank.setAdapter(bankAdapter);
        }
    }

    /**
     * The parameter shadows the field: it is the province this request was made for, while the
     * field is the province selected now, and the response check compares the two.
     */
    private void loadCities(final String selectedProvinceId) {
        requestUrl = "https://www.lending.example/android/user/getCity.html";
        stringRequest = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A non-"00" result, or the answer for a province no longer selected,
                        // changes nothing, so the city spinner keeps its previous entries.
                        if (jsonObject.optString("resultCode").equals("00")
                                && selectedProvinceId.equals(OpenAccountActivity.this.selectedProvinceId)) {
                            JSONArray jsArrayCity = jsonObject.optJSONArray("list");
                            updateCityList(jsArrayCity);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not valid JSON shows the same failure toast as a network
                        // error and leaves the city list as it was.
                        ToastUtils.showToast(R.string.getdata_fail);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils.showToast(R.string.getdata_fail);
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                try {
                    // Only the province id is sent; the reply is expected to carry the cities
                    // under "list".
                    map.put("prov", selectedProvinceId);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Rebuilds cityList from the reply, creates or refreshes the city adapter and recomputes
     * selectedCityId from the spinner's position.
     */
    private void updateCityList(JSONArray jsArrayCity) {


        // A null array leaves the old cities in place, but the adapter is still refreshed and
        // selectedCityId still recomputed below.
        if (jsArrayCity != null) {
            cityList.clear();
            for (int i = 0; i < jsArrayCity.length(); i++) {
                Profile profile = new Profile();
                JSONObject cityObj = jsArrayCity.optJSONObject(i);
                profile.setLocation(cityObj.optString("city_name"));
                profile.setBio(cityObj.optString("city_id"));
                cityList.add(profile);
            }

        }
        // The first successful reply creates the adapter; later ones only notify it, because it
        // holds the same cityList object.
        if (cityAdapter != null) {
            cityAdapter.notifyDataSetChanged();
        } else {
            cityAdapter = new TemplateAdapter<Profile, SingleTextHolder>(OpenAccountActivity.this, R.layout.single_textview, cityList) {
                @Override
                public SingleTextHolder createHolder(View convertView) {

                    return new SingleTextHolder(convertView);
                }

                @Override
                public void bindView(int position, SingleTextHolder holder, Profile data) {
                    holder.titleText.setText(data.getLocation());
                }
            };
            spCities.setAdapter(cityAdapter);
        }
        // The spinner may keep its position, so its listener does not fire for the new province's
        // city shown there.
        int shownCity = Math.min(spCities.getSelectedItemPosition(), cityList.size() - 1);
        // Example: the spinner sat at position 5 and the new province has 3 cities, so min(5, 2) =
        // 2 picks the last city. With an empty list, or no selection (position -1), shownCity is
        // -1, nothing is read and selectedCityId keeps its previous value.
        if (shownCity >= 0)
            selectedCityId = cityList.get(shownCity).getBio();
    }


    /**
     * Reads province.json from the assets, builds provinceList from its id and name entries, then
     * attaches the spinner adapter. Any exception is only printed; if it comes before
     * setupProvinceSpinner, the spinner gets no adapter and no city request is ever started.
     */
    private void loadProvinces() {

        try {
            StringBuffer sb = new StringBuffer();
            InputStream in = getAssets().open("province.json");
            int len = -1;
            byte[] buf = new byte[in.available()];
            while ((len = in.read(buf)) != -1) {
                // The asset bytes are decoded as GB2312, so the file must be stored in that
                // encoding for the names to show correctly.
                sb.append(new String(buf, 0, len, "gb2312"));
            }
            in.close();
            provincesArray = new JSONArray(sb.toString());
            for (int i = 0; i < provincesArray.length(); i++) {
                Profile profile = new Profile();
                JSONObject provinceObj = provincesArray.optJSONObject(i);
                profile.setNickname(provinceObj.optString("id"));
                profile.setAvatar(provinceObj.optString("name"));
                provinceList.add(profile);
            }
            setupProvinceSpinner();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same steps as loadProvinces over bank.json; if loading fails, selectedBankId stays "0000"
     * and submit stops at the choose-bank toast.
     */
    private void loadBanks() {

        try {
            StringBuffer sb = new StringBuffer();
            InputStream in = getAssets().open("bank.json");
            int len = -1;
            byte[] buf = new byte[in.available()];
            while ((len = in.read(buf)) != -1) {
                sb.append(new String(buf, 0, len, "gb2312"));
            }
            in.close();
            banksArray = new JSONArray(sb.toString());
            for (int i = 0; i < banksArray.length(); i++) {
                Profile profile = new Profile();
                JSONObject bankObj = banksArray.optJSONObject(i);
                profile.setNickname(bankObj.optString("id"));
                profile.setAvatar(bankObj.optString("name"));
                bankList.add(profile);
            }
            setupBankSpinner();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
