/*
 * Keeps one process-wide weak reference to the activity in front, so helpers such as ToastUtil can
 * reach it without keeping it alive.
 */
package com.zendavo.cateringcashier;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 记录前台Activity
 */
public class MyActivityManager {
    private static final MyActivityManager instance = new MyActivityManager();
    private WeakReference<Activity> currentActivity;

    public static MyActivityManager getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        // Null before any set call and after the activity has been collected.
        return currentActivity == null ? null : currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }
}
