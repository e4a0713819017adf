/*
 * Starts UpdateService with the APK URL under the "apkUrl" extra; startService returns at once, so
 * the caller never waits for the download.
 */
package com.zaltemex.util;

import android.content.Context;
import android.content.Intent;

import com.zaltemex.service.UpdateService;

public class UpdateDownloader {

    /** 交给 UpdateService 下载并安装 */
    public static void downloadApk(Context context, String url) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra("apkUrl", url);
        context.startService(intent);
    }
}
