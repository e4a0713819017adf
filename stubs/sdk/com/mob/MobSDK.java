/*
 * Stand-in for the Mob (ShareSDK) core entry point, which no package registry serves:
 * init only keeps the application context; key and secret are not used.
 */
package com.mob;

import android.content.Context;

public class MobSDK {

    private static Context context;

    public static void init(Context ctx, String appKey, String appSecret) {
        context = ctx.getApplicationContext();
    }
}
