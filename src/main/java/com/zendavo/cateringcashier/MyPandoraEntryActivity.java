/*
 * Startup activity that records itself as the current activity, lets USBPrinterMulti scan and
 * connect USB printers, and binds the device's printer service. The service binder is published
 * through the static woyouService, which the connection callbacks set and clear. onDestroy undoes
 * both the bind and the USB setup.
 */
package com.zendavo.cateringcashier;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.zendavo.cateringcashier.util.USBPrinterMulti;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * 启动页：扫描USB打印机，绑定收银机的打印服务（钱箱）
 */
public class MyPandoraEntryActivity extends Activity {
    /**
     * Null until the bind completes, when no such service exists, or after a disconnect;
     * openDrawer then reports an error, as DeviceTest checks.
     */
    public static IWoyouService woyouService;

    private final ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyActivityManager.getInstance().setCurrentActivity(this);
        USBPrinterMulti.initPrinter(this);
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connService);
        USBPrinterMulti.getInstance().close();
        super.onDestroy();
    }
}
