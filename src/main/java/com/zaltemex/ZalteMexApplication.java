/*
 * Sets up process-wide state when the app starts: onCreate builds the UserPrefs store, publishes
 * this object as the static instance, creates the ActivityCollector, installs a StrictMode VM
 * policy and initialises MobSDK. Other code reaches these through getInstance, which returns null
 * until onCreate has run. The activity methods forward to the collector. hasUserToken is true
 * whenever the stored token is non-null and non-empty.
 */
package com.zaltemex;

import android.app.Activity;
import android.app.Application;
import android.os.StrictMode;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.zaltemex.util.UserPrefs;

public class ZalteMexApplication extends Application {

    private static ZalteMexApplication instance; // 单例

    private static int sessionCount;

    UserPrefs dataManager;
    private ActivityCollector activityCollector;    // 保存活动

    public static ZalteMexApplication getInstance() {
        return instance;
    }

    public static int getSessionCount() {
        return sessionCount;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        dataManager = new UserPrefs(this);

        instance = this;

        activityCollector = new ActivityCollector();

        // 设置空的 VmPolicy，不检测文件 URI 暴露
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        //分享的应用
        MobSDK.init(this, "YOUR_MOB_APP_KEY", "YOUR_MOB_APP_SECRET");
    }


    public void finishAllActivities() {
        activityCollector.finishAll();
    }

    /**
     * Returns the collector's list size after the add, so the first registered activity gets 1.
     */
    public int registerActivity(Activity activity) {
        return activityCollector.addActivity(activity);
    }

    public void unregisterActivity(Activity activity) {
        activityCollector.removeActivity(activity);
    }

    public boolean hasUserToken() {
        return !TextUtils.isEmpty(dataManager.getToken());
    }


    public UserPrefs getDataManager() {
        return dataManager;
    }
}
