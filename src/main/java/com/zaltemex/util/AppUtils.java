/*
 * Static helpers shared across screens: a global click debounce, number formatting that does not
 * depend on locale, screen and density conversions, soft keyboard control, Base64 encoding and the
 * version name. Helpers without a Context parameter use the ZalteMexApplication instance, so they
 * need the application to exist first.
 */
package com.zaltemex.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zaltemex.ZalteMexApplication;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AppUtils {

    private static final long MIN_CLICK_INTERVAL = 500;
    /**
     * One static value shared by every caller, so a click on one button also blocks a click on
     * another within the interval.
     */
    private static long lastClickTime;

    /** 返回 true 表示可以处理本次点击；距上次放行不足 500 ms 的重复点击返回 false */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        // Example: a call accepted at 1000 ms makes a call at 1300 return false without moving
        // lastClickTime, so a call at 1550 is accepted.
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /** 两位小数，无分组，小数点为 '.'；整数部分为 0 时省略（0.5 -> ".50"），调用处会补 "0" */
    public static String formatDecimal(double value) {
        // US symbols keep the decimal point a '.' on any device locale, so the text can be parsed
        // back.
        return new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /** 利率：至多两位小数，不补 0（12 -> "12"，9.5 -> "9.5"） */
    public static String formatRate(double value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** [0] 宽，[1] 高，单位 px */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static int pxToDp(Context context, int px) {
        // Adding 0.5 before the int cast rounds to nearest: 45 px at density 2.0 gives 22.5 + 0.5,
        // so 23 dp.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float dpToPx(int dp) {
        // Returns a float without rounding; callers cast when they need whole pixels.
        return dp * ZalteMexApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    private static InputMethodManager inputMethodManager() {
        return (InputMethodManager) ZalteMexApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static boolean isKeyboardActive() {
        return inputMethodManager().isActive();
    }

    public static void setKeyboardVisible(View view, boolean visible) {
        if (visible) {
            inputMethodManager().showSoftInput(view, 0);
        } else {
            inputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static String encodeBase64(String text) {
        // NO_WRAP keeps the output on one line, with no newline characters.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string, not null, when the package lookup fails.
            return "";
        }
    }
}
