/*
 * Manages several USB printers at once, each keyed by vendor id, product id and a serial-like
 * string, and mirrors their attach status into the usb_printer_info table. init registers the
 * receiver, marks every stored row detached, and then connects or requests permission for each
 * attached printer-class device. The receiver connects on a permission grant or on attach, and
 * releases and removes the entry on detach. connectUsbPrinter stores a USBConnectInfo in the
 * shared map before updateDeviceToDb updates or inserts the row and copies purpose and with_cut
 * into that entry. Callers read the live map through getUsbConnections.
 */
package com.zendavo.cateringcashier.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;

import com.zendavo.cateringcashier.BusinessConstants;

import java.util.HashMap;
import java.util.Map;

public class USBPrinterMulti {
    private static final String TAG = "USBPrinterMulti";
    public static final String ACTION_USB_PERMISSION = "com.usb.printer.USB_PERMISSION";
    private Context mContext;
    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    private static USBPrinterMulti mInstance;
    /**
     * Keyed by genDeviceDescKey. Entries are added in connectUsbPrinter and removed in
     * deviceDetached or close, and callers reach the same instance through getUsbConnections.
     */
    private Map<String, USBConnectInfo> usbConnections = new HashMap<>(8);

    public static USBPrinterMulti getInstance() {
        if (mInstance == null) {
            synchronized (USBPrinterMulti.class) {
                if (mInstance == null) {
                    mInstance = new USBPrinterMulti();
                }
            }
        }
        return mInstance;
    }

    public static void initPrinter(Context context) {
        getInstance().init(context);
    }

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

        // Every row is reset to detached before the scan, so printers removed while the app was
        // not running read as detached; connected printers are marked attached again by
        // updateDeviceToDb.
        clearDeviceState();
        Log.i(TAG, "清空已有USB设备");
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            Log.i(TAG, "发现USB设备:" + device.getSerialNumber());
            UsbInterface usbInterface = device.getInterface(0);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                continue;
            }

            Log.i(TAG, "发现打印机interface:" + device.getDeviceName() + "," + usbInterface.getInterfaceClass());
            //如果没权限，就去获取权限
            if (!mUsbManager.hasPermission(device)) {
                ToastUtil.showShort("USB打印机需要授权");
                mUsbManager.requestPermission(device, mPermissionIntent);
            } else {
                connectUsbPrinter(device);
            }
        }
    }

    /**
     * With a null where clause the update reaches every row in usb_printer_info.
     */
    private void clearDeviceState() {
        SQLiteDatabase writableDatabase = DBHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("device_status", BusinessConstants.USB_DEVICE_DETACHED);
        writableDatabase.update("usb_printer_info", values, null, null);
        writableDatabase.close();
        Log.i(TAG, "clearDeviceState");
    }

    /**
     * Looks up the entry with the same key used when connecting. When none exists, only a toast is
     * shown and the database row keeps its status.
     */
    private void deviceDetached(UsbDevice usbDevice) {
        String key = genDeviceDescKey(usbDevice);
        USBConnectInfo usbConnectInfo = usbConnections.get(key);
        if (usbConnectInfo != null) {
            UsbDeviceConnection connection = usbConnectInfo.getConnection();
            UsbInterface usbInterface = usbDevice.getInterface(0);
            connection.releaseInterface(usbInterface);
            connection.close();
            usbConnections.remove(key);
            Log.i(TAG, "deviceDetached usbConnections:" + usbConnections);
            updateDeviceToDb(usbDevice, BusinessConstants.USB_DEVICE_DETACHED);
        } else {
            ToastUtil.showShort("数据连接自动解除");
        }
    }

    /**
     * Connections are closed without releasing their interfaces, and database rows keep their last
     * status. mContext is dereferenced, so init must have run first.
     */
    public void close() {
        if (usbConnections == null) return;
        for (Map.Entry<String, USBConnectInfo> entry : usbConnections.entrySet()) {
            UsbDeviceConnection connection = entry.getValue().getConnection();
            if (null != connection) {
                connection.close();
            }
        }
        usbConnections.clear();

        mContext.unregisterReceiver(mUsbDeviceReceiver);
        mContext = null;
        mUsbManager = null;
    }

    private final BroadcastReceiver mUsbDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("action", action);
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Any intent naming a non-printer device returns here, whatever its action; intents
            // with no device pass on to each branch's own null handling.
            if (usbDevice != null && usbDevice.getInterface(0).getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                Log.i(TAG, "设备[" + genDeviceDescKey(usbDevice) + "]不是打印设备");
                return;
            }
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permissionGranted && usbDevice != null) {
                        Log.d(TAG, "BroadcastReceiver action:" + action);

                        connectUsbPrinter(usbDevice);
                    } else {
                        // Both toasts can show when permission is denied and the device is also
                        // missing.
                        if (!permissionGranted) {
                            ToastUtil.showShort("USB设备请求被拒绝");
                        }
                        if (usbDevice == null) {
                            ToastUtil.showShort("USB设备信息为空");
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (usbDevice != null) {
                    // Any exception from the key lookup, release or database update becomes a
                    // toast holding its message.
                    try {
                        deviceDetached(usbDevice);
                        ToastUtil.showShort("USB设备移除");
                    } catch (Exception e) {
                        ToastUtil.showShort(e.getMessage());
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                ToastUtil.showShort("USB设备接入");
                if (usbDevice == null) return;
                // Unlike the single-printer receiver, an attached device that already has
                // permission connects at once.
                if (mUsbManager.hasPermission(usbDevice)) {
                    connectUsbPrinter(usbDevice);
                } else {
                    mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                }
            }
        }
    };

    /**
     * Each bulk OUT endpoint opens a new connection and replaces the map entry, closing the one
     * before, so the last one wins. Failures show up only as a toast.
     */
    private void connectUsbPrinter(UsbDevice device) {
        if (device == null) {
            ToastUtil.showShort("未发现可用的打印机");
            return;
        }
        try {
            UsbInterface usbInterface = device.getInterface(0);
            // found only feeds the log line after the loop; it does not change control flow.
            boolean found = false;
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                Log.i(TAG, "第" + i + "个EndPiont搜索");
                UsbEndpoint ep = usbInterface.getEndpoint(i);
                //如果是OUT方向则设置printerEp，允许数据写入端点
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    found = true;
                    // Each matching endpoint opens its own connection; a null result is only
                    // logged, and the loop moves on.
                    UsbDeviceConnection usbDeviceConnection = mUsbManager.openDevice(device);
                    if (null != usbDeviceConnection) {
                        // A connection whose interface can't be claimed is closed and not stored.
                        if (!usbDeviceConnection.claimInterface(usbInterface, true)) {
                            usbDeviceConnection.close();
                            continue;
                        }
                        ToastUtil.showShort("USB打印机已连接");
                        // The entry must be in the map before updateDeviceToDb runs, because that
                        // method copies purpose and with_cut into it. A connection it replaces is
                        // closed.
                        USBConnectInfo replaced = usbConnections.put(genDeviceDescKey(device), new USBConnectInfo(usbDeviceConnection, ep, true));
                        if (replaced != null) {
                            replaced.getConnection().close();
                        }
                        Log.i(TAG, "connectUsbPrinter usbConnections:" + usbConnections);
                        updateDeviceToDb(device, BusinessConstants.USB_DEVICE_ATTACHED);
                    } else {
                        Log.i(TAG, "mUsbDeviceConnection is null");
                    }
                }
            }
            Log.i(TAG, "EndPiont搜索结果：" + found);
        } catch (Exception e) {
            ToastUtil.showShort(e.getMessage());
        }
    }


    /**
     * Reads purpose and with_cut from the newest matching row (id desc limit 1), but the status
     * update applies to every row with the same vendor, product and serial. The insert branch
     * copies nothing into the map entry, so a new printer keeps the values USBConnectInfo was
     * built with. A purpose of 0 or less, or a with_cut below 0, is not copied.
     */
    private void updateDeviceToDb(UsbDevice device, int deviceState) {
        SQLiteDatabase writableDatabase = DBHelper.getInstance().getWritableDatabase();
        String vendorId = String.valueOf(device.getVendorId());
        String productId = String.valueOf(device.getProductId());
        String serialNumber = getUsbSerialNumber(device);
        Cursor cursor = writableDatabase.rawQuery("select id,purpose,with_cut from usb_printer_info where vendor_id = ? and product_id = ? and serial_number = ? order by id desc limit 1", new String[]{vendorId, productId, serialNumber});
        if (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("device_status", deviceState);
            writableDatabase.update("usb_printer_info", values, "vendor_id = ? and product_id = ? and serial_number = ?", new String[]{vendorId, productId, serialNumber});
            USBConnectInfo usbConnectInfo = usbConnections.get(genDeviceDescKey(device));
            if (usbConnectInfo != null) {
                int purpose = cursor.getInt(cursor.getColumnIndex("purpose"));
                if (purpose > 0) usbConnectInfo.setPurpose(purpose);
                int withCut = cursor.getInt(cursor.getColumnIndex("with_cut"));
                if (withCut >= 0) usbConnectInfo.setWithCut(withCut);
            }
            Log.i(TAG, "updateDeviceToDb key:" + genDeviceDescKey(device) + ",state:" + deviceState);
        } else {
            ContentValues values = new ContentValues();
            values.put("vendor_id", vendorId);
            values.put("product_id", productId);
            values.put("serial_number", serialNumber);
            values.put("product_name", device.getProductName());
            values.put("device_status", deviceState);
            writableDatabase.insert("usb_printer_info", null, values);
            Log.i(TAG, "insertDeviceToDb key:" + genDeviceDescKey(device) + ",state:" + deviceState);
        }
        cursor.close();
        writableDatabase.close();
    }

    /**
     * Removes every row matching the device's vendor, product and serial triple and leaves the
     * connection map untouched.
     */
    private void deleteDevice(UsbDevice device) {
        SQLiteDatabase writableDatabase = DBHelper.getInstance().getWritableDatabase();
        writableDatabase.delete("usb_printer_info", "vendor_id = ? and product_id = ? and serial_number = ?", new String[]{String.valueOf(device.getVendorId()), String.valueOf(device.getProductId()), getUsbSerialNumber(device)});
        Log.i(TAG, "deleteDevice key:" + genDeviceDescKey(device));
    }

    /**
     * For example, vendor 1155, product 22304 and serial "A1" give the key "1155_22304_A1".
     */
    private String genDeviceDescKey(UsbDevice usbDevice) {
        return usbDevice.getVendorId() + "_" + usbDevice.getProductId() + "_" + getUsbSerialNumber(usbDevice);
    }

    /**
     * With no serial, the device id is used, and String.valueOf of an int is never empty. Device
     * ids are not kept across reconnects, so a serial-less printer can get a new key and a new
     * database row after each replug.
     */
    private String getUsbSerialNumber(UsbDevice usbDevice) {
        String serialNumber = usbDevice.getSerialNumber();
        if (TextUtils.isEmpty(serialNumber)) {
            serialNumber = String.valueOf(usbDevice.getDeviceId());
        }
        if (TextUtils.isEmpty(serialNumber)) {
            serialNumber = usbDevice.getProductName();
        }
        if (TextUtils.isEmpty(serialNumber)) {
            serialNumber = "0001";
        }
        return serialNumber;
    }

    /**
     * Returns the live map, not a copy, so callers see connects and detaches as they happen and
     * any change they make alters this state.
     */
    public Map<String, USBConnectInfo> getUsbConnections() {
        return usbConnections;
    }
}
