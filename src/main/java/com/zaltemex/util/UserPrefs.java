/*
 * Wraps one private SharedPreferences file. Every string getter returns "" for a missing key, and
 * every write uses apply, which is asynchronous on disk but visible at once to later reads.
 * saveUser copies the LOGIN_KEYS group from the login JSON, logout removes that group, and clear
 * wipes everything but the first-launch flag. Several public methods are aliases over a single
 * key.
 */
package com.zaltemex.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * 登录会话与应用设置，存于一个 SharedPreferences 文件。键名与登录返回的 user 对象一致。
 */
public class UserPrefs {
    private static final String FILE = "user_prefs";
    private static final String TOKEN = "token";
    private static final String USER_ID = "user_id";
    private static final String USERNAME = "username";
    private static final String PHONE = "phone";
    private static final String REALNAME = "realname";
    private static final String NICKNAME = "nickname";
    private static final String CARD_ID = "card_id";
    private static final String GESTURE = "gesture_lock";
    private static final String OPEN_ACCOUNT = "fuiou_status"; // 开户状态，空或 "0" 为未开户
    private static final String TRADE_PWD = "paypwd_status"; // "1" 为不需交易密码
    private static final String INVITE_CODE = "invite_code";
    private static final String FIRST_LAUNCH = "first_launch";

    // 登录信息：saveUser 写入、logout 清除
    private static final String[] LOGIN_KEYS = {TOKEN, USER_ID, USERNAME, PHONE, REALNAME, NICKNAME,
            CARD_ID, GESTURE, OPEN_ACCOUNT, TRADE_PWD, INVITE_CODE};

    private SharedPreferences prefs;

    public UserPrefs(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private String get(String key) {
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void saveUser(JSONObject user) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : LOGIN_KEYS) {
            // optString gives "" for a key the JSON lacks, so a response without a field
            // overwrites the stored value with "".
            editor.putString(key, user.optString(key));
        }
        editor.apply();
    }

    public void saveToken(String token) {
        put(TOKEN, token);
    }

    public String getToken() {
        return get(TOKEN);
    }

    public String getUserId() {
        return get(USER_ID);
    }

    public String getUserName() {
        return get(USERNAME);
    }

    public String getPhone() {
        return get(PHONE);
    }

    public String getRealName() {
        return get(REALNAME);
    }

    public String getNickname() {
        return get(NICKNAME);
    }

    public String getIdCard() {
        return get(CARD_ID);
    }

    public String getReferralCode() {
        return get(INVITE_CODE);
    }

    /**
     * getOpenAccountStatus, getAccountStatus and getFuiouStatus all read this one key, and
     * setRealnameState writes it.
     */
    public String getOpenAccountStatus() {
        return get(OPEN_ACCOUNT);
    }

    public String getAccountStatus() {
        return get(OPEN_ACCOUNT);
    }

    public String getFuiouStatus() {
        return get(OPEN_ACCOUNT);
    }

    public void setRealnameState(String state) {
        put(OPEN_ACCOUNT, state);
    }

    public String getTradePwdStatus() {
        return get(TRADE_PWD);
    }

    public String getGesturePassword() {
        return get(GESTURE);
    }

    /**
     * All three gesture setters write the key getGesturePassword reads; it is also in LOGIN_KEYS,
     * so saveUser and logout replace or remove it.
     */
    public void setGestureLock(String gesture) {
        put(GESTURE, gesture);
    }

    public void saveGestureLock(String gesture) {
        put(GESTURE, gesture);
    }

    public void saveGesturePassword(String gesture) {
        put(GESTURE, gesture);
    }

    public void setRemainingTries(int tries) {
        prefs.edit().putInt("remaining_tries", tries).apply();
    }

    public int getRemainingTries() {
        // 4 until setRemainingTries has stored a value.
        return prefs.getInt("remaining_tries", 4);
    }

    public void setMainTab(int tab) {
        prefs.edit().putInt("main_tab", tab).apply();
    }

    public void setBankAccount(String account) {
        put("bank_account", account);
    }

    public void setBankcardId(String id) {
        put("bankcard_id", id);
    }

    public boolean isFirstLaunch() {
        return prefs.getBoolean(FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean first) {
        prefs.edit().putBoolean(FIRST_LAUNCH, first).apply();
    }

    /** 退出登录：清除登录信息与手势，保留首次启动等应用标记 */
    public void logout() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : LOGIN_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    public void clearLoginInfo() {
        logout();
    }

    /** 清除全部数据，只保留首次启动标记 */
    public void clear() {
        boolean first = isFirstLaunch();
        // SharedPreferences runs an editor's clear before its puts whatever the call order, so the
        // flag read beforehand survives.
        prefs.edit().clear().putBoolean(FIRST_LAUNCH, first).apply();
    }
}
