/*
 * Short toasts built on the application context, so no Activity is needed; call them from a thread
 * with a Looper, normally the main one.
 */
package com.zaltemex.util;

import android.widget.Toast;

import com.zaltemex.ZalteMexApplication;

public class ToastUtils {

    public static void showToast(int resId) {
        Toast.makeText(ZalteMexApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String text) {
        Toast.makeText(ZalteMexApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
