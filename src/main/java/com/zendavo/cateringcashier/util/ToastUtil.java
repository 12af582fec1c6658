/*
 * Shows short toasts and alert dialogs on whatever activity MyActivityManager reports as current,
 * and both methods do nothing when there is none.
 */
package com.zendavo.cateringcashier.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.zendavo.cateringcashier.MyActivityManager;
import com.zendavo.cateringcashier.R;

/**
 * 与Toast相关工具类
 */
public class ToastUtil {

    public static void showShort(String msg) {
        Activity activity = MyActivityManager.getInstance().getCurrentActivity();
        // With no current activity the message is dropped, not queued for later.
        if (activity != null) {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showAlert(String msg) {
        Activity activity = MyActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("")
                .setIcon(R.drawable.icon)
                .setMessage(msg)
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }
}
