/*
 * Drives one USB receipt printer held in a lazily created singleton. init registers a broadcast
 * receiver and scans attached devices, stopping at the first whose interface 0 has the printer
 * class, and then either connects or asks for permission. The receiver finishes the connection
 * when permission is granted and drops it when that same device is detached. Connection,
 * interface, device and endpoint live in shared fields that init, the receiver and the print
 * methods all use. Each print method sends GBK text or ESCUtil command bytes through write, so
 * initPrinter must run before printing and before close.
 */
package com.zendavo.cateringcashier.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class USBPrinter {
    private static final String TAG = "USBPrinter";
    public static final String ACTION_USB_PERMISSION = "com.usb.printer.USB_PERMISSION";
    private Context mContext;
    private UsbManager mUsbManager;
    private UsbInterface usbInterface;
    private PendingIntent mPermissionIntent;
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbDevice mUsbDevice;
    private UsbEndpoint ep;
    private UsbEndpoint printerEp;
    /**
     * Timeout for each bulk transfer in milliseconds, so 100000 lets one write block for up to 100
     * seconds.
     */
    private final static int TIME_OUT = 100000;
    private static USBPrinter mInstance;

    /**
     * write posts here with a 3 second delay when no connection exists, and each message only logs
     * that no printer was found; the print data itself is not kept.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Log.e(TAG, "未发现可用的打印机");
        }
    };

    /**
     * The class lock is taken only while the instance is still null, so later calls return the
     * existing object without locking.
     */
    public static USBPrinter getInstance() {
        if (mInstance == null) {
            synchronized (USBPrinter.class) {
                if (mInstance == null) {
                    mInstance = new USBPrinter();
                }
            }
        }
        return mInstance;
    }

    public static void initPrinter(Context context) {
        getInstance().init(context);
    }

    /**
     * The receiver is registered before the scan so that the permission result for a request made
     * inside the loop reaches mUsbDeviceReceiver.
     */
    private void init(Context context) {
        mContext = context;
        //获取USB设备
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        //设置USB广播
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mContext.registerReceiver(mUsbDeviceReceiver, filter);

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            Log.d(TAG, "USB设备信息：" + JSON.toJSONString(device, SerializerFeature.PrettyFormat));
            // The usbInterface field is overwritten for every scanned device, so when no printer
            // is found it ends up holding interface 0 of the last device examined.
            usbInterface = device.getInterface(0);
            Log.d(TAG, "usb interface：" + JSON.toJSONString(usbInterface, SerializerFeature.PrettyFormat));
            // Only interface 0 of each device is checked.
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                continue;
            }

            Log.i(TAG, "发现打印机interface:" + device.getDeviceName() + "," + usbInterface.getName());
            //如果没权限，就去获取权限
            if (!mUsbManager.hasPermission(device))
                mUsbManager.requestPermission(device, mPermissionIntent);
            else
                connectUsbPrinter(device);

            // Only the first printer-class device is handled, even when it is still waiting for
            // permission, so any other printer is never connected by this scan.
            break;
        }
    }

    /**
     * mContext is dereferenced to unregister the receiver, so init must have run first; the
     * context and manager are then cleared, and a new initPrinter call is needed before reuse.
     */
    public void close() {
        if (mUsbDeviceConnection != null) {
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }

        mContext.unregisterReceiver(mUsbDeviceReceiver);
        mContext = null;
        mUsbManager = null;
    }

    /**
     * Handles the permission result, detach and attach broadcasts registered in init, and mutates
     * the same connection fields that write reads.
     */
    private final BroadcastReceiver mUsbDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("action", action);
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && usbDevice != null) {
                        Log.d(TAG, "BroadcastReceiver action:" + action);

                        // A granted permission connects whatever device the intent names, with no
                        // printer-class check here.
                        connectUsbPrinter(usbDevice);
                    } else {
                        ToastUtil.showShort("USB设备请求被拒绝");
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (usbDevice != null) {
                    // Only the printer's own removal releases and closes its connection.
                    if (mUsbDeviceConnection != null && usbDevice.equals(mUsbDevice)) {
                        mUsbDeviceConnection.releaseInterface(usbInterface);
                        mUsbDeviceConnection.close();
                        mUsbDeviceConnection = null;
                    }
                    ToastUtil.showShort("USB设备移除");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                ToastUtil.showShort("USB设备接入");
                // On attach, a missing permission is requested and the grant broadcast then
                // connects; when permission is already held, nothing connects until another
                // permission result or init.
                if (usbDevice != null) {
                    if (!mUsbManager.hasPermission(usbDevice))
                        mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                }
            }
        }
    };

    /**
     * Uses the given device's interface 0. For every bulk OUT endpoint it closes the previous
     * connection and opens the device again, so the last matching endpoint and connection win.
     */
    private void connectUsbPrinter(UsbDevice device) {
        if (device == null) {
            ToastUtil.showShort("未发现可用的打印机");
            return;
        }

        // The device and interface fields are set before the endpoint search, so the detach branch
        // compares against this device and releases this interface.
        usbInterface = device.getInterface(0);
        mUsbDevice = device;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            ep = usbInterface.getEndpoint(i);
            //如果是OUT方向则设置printerEp，允许数据写入端点
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (mUsbDeviceConnection != null) {
                    mUsbDeviceConnection.close();
                }
                // openDevice can return null; printerEp is still set, but write then finds no
                // connection and falls back to the delayed log.
                mUsbDeviceConnection = mUsbManager.openDevice(device);
                printerEp = ep;
                if (null != mUsbDeviceConnection) {
                    Log.i(TAG, "USB打印机已连接");
                    ToastUtil.showShort("USB打印机已连接");
                    // Passing true lets the claim force any kernel driver off the interface.
                    mUsbDeviceConnection.claimInterface(usbInterface, true);

                }
            }
        }
    }

    /**
     * Sends the whole array as one bulk transfer on printerEp; with no open connection the bytes
     * are dropped.
     */
    private void write(byte[] bytes) {
        if (null != mUsbDeviceConnection) {
            mUsbDeviceConnection.bulkTransfer(printerEp, bytes, bytes.length, TIME_OUT);
        } else {
            handler.sendEmptyMessageDelayed(0, 3000L);
        }
    }

    /**
     * If GBK is unsupported, the empty array stays and a zero-length transfer is sent.
     */
    public void printText(String text) {
        byte[] bytes = new byte[]{};
        try {
            bytes = text.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        write(bytes);
    }

    public void printTextNewLine(String text) {
        byte[] bytes = new byte[]{};
        try {
            bytes = text.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The newline goes out before the text as its own transfer, using the platform default
        // charset.
        write("\n".getBytes());
        write(bytes);
    }

    /**
     * Each newline is a separate transfer, so num lines mean num writes; zero or a negative num
     * sends nothing.
     */
    public void printLine(int num) {
        for (int i = 0; i < num; i++) {
            printText("\n");
        }
    }

    public void setTextSize(int fontZoom) {
        write(ESCUtil.setTextSize(fontZoom));
    }

    public void bold(boolean isDark) {
        if (isDark) {
            write(ESCUtil.boldOn());
        } else {
            write(ESCUtil.boldOff());
        }
    }

    /**
     * The width command goes out first so that it applies to the Code 128 barcode written next.
     */
    public void printBarCode(String code) {
        write(ESCUtil.set_bar_code_width(2));
        write(ESCUtil.print_bar_code128((byte) 73, code));
    }

    public void printQrCode(String code) {
        write(ESCUtil.getPrintQRCode(code, 6, 2));
    }

    /**
     * Maps 0 to left, 1 to center and 2 to right alignment.
     */
    public void setAlign(int align) {
        byte[] bytes = null;
        switch (align) {
            case 0:
                bytes = ESCUtil.alignLeft();
                break;
            case 1:
                bytes = ESCUtil.alignCenter();
                break;
            case 2:
                bytes = ESCUtil.alignRight();
                break;
        }
        write(bytes);
    }

    public void cutPager() {
        write(ESCUtil.cutter());
    }
}
