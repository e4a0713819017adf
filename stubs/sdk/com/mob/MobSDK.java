/*
 * Stand-in for the Mob (ShareSDK) core entry point, which no package registry serves:
 * init accepts the context, key and secret and does nothing with them.
 */
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context ctx, String appKey, String appSecret) {
    }
}
