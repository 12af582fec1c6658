/*
 * Bridges calls from the app's front end to USB printers, the printer settings table,
 * text-to-speech, a cash drawer service and other installed apps, returning plain codes or JSON
 * strings. Printer settings are read from and written to the usb_printer_info table through
 * DBHelper. Changes are also applied to the live USBConnectInfo entries held by USBPrinterMulti,
 * which are keyed as vendorId_productId_serialNumber. The print methods pick connections by
 * purpose, choose the content for each printer, and hand each job to a thread that holds that
 * connection's lock while writing. A return of 0 from a print method means the jobs were
 * dispatched, not that paper came out.
 */
package com.zendavo.cateringcashier;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.idst.nui.NativeNui;
import com.zendavo.cateringcashier.bean.UsbDeviceBean;
import com.zendavo.cateringcashier.util.DBHelper;
import com.zendavo.cateringcashier.util.USBConnectInfo;
import com.zendavo.cateringcashier.util.USBContentWriter;
import com.zendavo.cateringcashier.util.USBPrinterMulti;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Each public method is a standalone entry point; the only instance state is the connection
 * manager below.
 */
public class AndroidTool {
    private static final String TAG = "AndroidTool";
    /**
     * Supplies the live connection map walked by all three print methods; it is fetched once, at
     * construction.
     */
    private USBPrinterMulti usbPrinter;

    public AndroidTool() {
        this.usbPrinter = USBPrinterMulti.getInstance();
    }

    /**
     * Echo call that logs its argument and returns it wrapped, e.g. "pos" gives "hello,pos!".
     */
    public String hello(String str){
        Log.i(TAG, "hello:" + str);
        return "hello," + str + "!";
    }

    /**
     * 获取打印机列表
     */
    public String getUsbPrinters() {
        // Lists only printers whose stored status is attached, so a row marked detached is left
        // out; the result is a JSON array of UsbDeviceBean, or "[]" when no row matches.
        DBHelper dbHelper = DBHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from usb_printer_info where device_status = ?", new String[]{String.valueOf(BusinessConstants.USB_DEVICE_ATTACHED)});
        List<UsbDeviceBean> printers = new ArrayList<>();
        while (cursor.moveToNext()) {
            UsbDeviceBean deviceBean = new UsbDeviceBean();
            deviceBean.setVendorId(cursor.getString(cursor.getColumnIndex("vendor_id")));
            deviceBean.setProductId(cursor.getString(cursor.getColumnIndex("product_id")));
            deviceBean.setSerialNumber(cursor.getString(cursor.getColumnIndex("serial_number")));
            deviceBean.setProductName(cursor.getString(cursor.getColumnIndex("product_name")));
            deviceBean.setPurpose(cursor.getInt(cursor.getColumnIndex("purpose")));
            // Status is set from the constant because the query already limited rows to attached
            // devices.
            deviceBean.setDeviceStatus(BusinessConstants.USB_DEVICE_ATTACHED);
            deviceBean.setPaperWidth(cursor.getInt(cursor.getColumnIndex("paper_width")));
            deviceBean.setPrintType(cursor.getInt(cursor.getColumnIndex("print_type")));
            deviceBean.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")));
            deviceBean.setWithCut(cursor.getInt(cursor.getColumnIndex("with_cut")));
            printers.add(deviceBean);
        }
        cursor.close();
        db.close();// 释放数据库资源
        String printersStr = JSON.toJSONString(printers);
        Log.i(TAG, "打印机数据：" + printersStr);
        return printersStr;
    }

    /**
     * 设置打印机用途
     */
    public int setUsbPrinterPurpose(String vendorId, String productId, String serialNumber, int purpose) {
        // Uses the same key format as the connection map, e.g. vendor 1234, product 5678 and
        // serial AB1 give "1234_5678_AB1".
        String desc = vendorId + "_" + productId + "_" + serialNumber;// 设备描述
        Map<String, USBConnectInfo> usbConnections = USBPrinterMulti.getInstance().getUsbConnections();
        USBConnectInfo connectInfo = usbConnections.get(desc);
        // A printer with no live connection is still updated in the table below.
        if (connectInfo != null) {
            connectInfo.setPurpose(purpose);
            Log.i(TAG, "usbConnections" + usbConnections);
        }
        DBHelper dbHelper = DBHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("purpose", purpose);
        db.update("usb_printer_info", values, "vendor_id = ? and product_id = ? and serial_number = ?", new String[]{vendorId, productId, serialNumber});
        // Returns 0 whether or not any row matched.
        return 0;
    }

    /**
     * 更新打印机设置
     */
    public int updateUsbPrinter(String params) {
        Log.i(TAG, "updateUsbPrinter json:" + params);
        // A null parse result returns 0 with nothing changed.
        JSONObject paramsJson = JSON.parseObject(params);
        if (paramsJson == null) {
            return 0;
        }
        String vendorId = paramsJson.getString("vendorId");
        String productId = paramsJson.getString("productId");
        String serialNumber = paramsJson.getString("serialNumber");
        Integer enabled = paramsJson.getInteger("enabled");
        Integer purpose = paramsJson.getInteger("purpose");
        Integer withCut = paramsJson.getInteger("withCut");

        String desc = vendorId + "_" + productId + "_" + serialNumber;// 设备描述
        Map<String, USBConnectInfo> usbConnections = USBPrinterMulti.getInstance().getUsbConnections();
        USBConnectInfo connectInfo = usbConnections.get(desc);
        // The live connection is changed only when enabled is supplied, so a request carrying only
        // purpose or withCut updates the table but not the running connection.
        if (connectInfo != null && enabled != null) {
            connectInfo.setEnabled(enabled);
            if (purpose != null) {
                connectInfo.setPurpose(purpose);
            }
            if (withCut != null) {
                connectInfo.setWithCut(withCut);
            }
            Log.i(TAG, "usbConnections" + usbConnections);
        }
        DBHelper dbHelper = DBHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Each field is written only when present, so omitted keys leave their columns unchanged,
        // and with none present the row is not touched.
        // printType and paperWidth are only stored, never applied to the live connection.
        if (enabled != null) {
            values.put("enabled", enabled);
        }
        if (purpose != null) {
            values.put("purpose", purpose);
        }
        Integer printType = paramsJson.getInteger("printType");
        if (printType != null) {
            values.put("print_type", printType);
        }
        Integer paperWidth = paramsJson.getInteger("paperWidth");
        if (paperWidth != null) {
            values.put("paper_width", paperWidth);
        }
        if (withCut != null) {
            values.put("with_cut", withCut);
        }
        if (values.size() > 0) {
            db.update("usb_printer_info", values, "vendor_id = ? and product_id = ? and serial_number = ?", new String[]{vendorId, productId, serialNumber});
        }
        // Always 0, even when no field was given or no row matched.
        return 0;
    }


    /**
     * 指定用途打印
     */
    public int printContent(String content, int purpose) {
        Log.i(TAG, "printContent content:" + content + ",purpose:" + purpose);
        // Null or empty content returns 1 and prints nothing.
        if (TextUtils.isEmpty(content)) {
            return 1;
        }
        // Content with a cut marker goes through the cut-aware method, with the whole text passed
        // as both the plain content and the cut variant.
        if (content.contains("<CUT>")) {
            // Because both arguments are the same text, every printer of this purpose gets it,
            // whatever its withCut setting.
            return printContentWithCut(content, content, purpose);
        } else {
            // Each live connection whose purpose equals the argument gets its own thread, so
            // several printers sharing a purpose all print the job; with none matching, nothing
            // prints and 0 is still returned.
            for (Map.Entry<String, USBConnectInfo> entry : usbPrinter.getUsbConnections().entrySet()) {
                USBConnectInfo connectInfo = entry.getValue();
                if (connectInfo.getPurpose() != purpose) {
                    continue;
                }
                // 每台打印机单独选取内容
                String printerContent = content;
                if (purpose == BusinessConstants.PRINTER_PURPOSE_KITCHEN) {
                    // Kitchen content may hold two versions joined by the split marker: a printer
                    // whose stored print type is 1 gets the part before it, and any other type
                    // gets the part after, e.g. "XAaaaAY" gives X or Y.
                    if (printerContent.contains(BusinessConstants.KITCHEN_PRINT_CONTENT_SPLIT)) {
                        String[] contentArr = printerContent.split(BusinessConstants.KITCHEN_PRINT_CONTENT_SPLIT);
                        String usbDeviceDesc = entry.getKey();
                        UsbDeviceBean usbDeviceBean = getUsbDeviceByDesc(usbDeviceDesc);
                        if (usbDeviceBean == null) {
                            Log.i(TAG, "没有找到厨房打印机,desc=" + usbDeviceDesc);
                            // A kitchen printer missing from the attached-and-enabled rows ends
                            // the loop with 1, though threads already started for earlier printers
                            // keep running.
                            return 1;
                        } else {
                            if (usbDeviceBean.getPrintType() == 1) {
                                printerContent = contentArr[0];
                            } else {
                                printerContent = contentArr[1];
                            }
                        }
                    }
                    PrintThread printThread = new PrintThread(connectInfo, printerContent);
                    printThread.start();
                } else if (purpose == BusinessConstants.PRINTER_PURPOSE_LABEL) {
                    // Label content is passed on untouched; the label thread Base64-decodes it.
                    LabelPrintThread labelPrintThread = new LabelPrintThread(connectInfo, printerContent);
                    labelPrintThread.start();
                } else {
                    PrintThread printThread = new PrintThread(connectInfo, printerContent);
                    printThread.start();
                }
            }
            return 0;
        }
    }

    /**
     * Dispatches like the two-argument version, but non-label printers are also filtered by their
     * withCut setting, and a cut marker gets no special routing.
     */
    public int printContent(String content, int purpose, int withCut) {
        Log.i(TAG, "printContent content:" + content + ",purpose:" + purpose + ",withCut:" + withCut);
        if (TextUtils.isEmpty(content)) {
            return 1;
        }
        for (Map.Entry<String, USBConnectInfo> entry : usbPrinter.getUsbConnections().entrySet()) {
            USBConnectInfo connectInfo = entry.getValue();
            if (connectInfo.getPurpose() != purpose) {
                continue;
            }
            // Label printers ignore withCut; e.g. withCut 1 with purpose 3 skips kitchen printers
            // whose withCut is 0, while a label job reaches every label printer.
            if (purpose != BusinessConstants.PRINTER_PURPOSE_LABEL) {
                if (withCut != connectInfo.getWithCut()) {
                    continue;
                }
            }
            // 每台打印机单独选取内容
            String printerContent = content;
            if (purpose == BusinessConstants.PRINTER_PURPOSE_KITCHEN) {
                // Uses the same kitchen split and print-type choice as the two-argument version.
                if (printerContent.contains(BusinessConstants.KITCHEN_PRINT_CONTENT_SPLIT)) {
                    String[] contentArr = printerContent.split(BusinessConstants.KITCHEN_PRINT_CONTENT_SPLIT);
                    String usbDeviceDesc = entry.getKey();
                    UsbDeviceBean usbDeviceBean = getUsbDeviceByDesc(usbDeviceDesc);
                    if (usbDeviceBean == null) {
                        Log.i(TAG, "没有找到厨房打印机,desc=" + usbDeviceDesc);
                        return 1;
                    } else {
                        if (usbDeviceBean.getPrintType() == 1) {
                            printerContent = contentArr[0];
                        } else {
                            printerContent = contentArr[1];
                        }
                    }
                }
                PrintThread printThread = new PrintThread(connectInfo, printerContent);
                printThread.start();
            } else if (purpose == BusinessConstants.PRINTER_PURPOSE_LABEL) {
                LabelPrintThread labelPrintThread = new LabelPrintThread(connectInfo, printerContent);
                labelPrintThread.start();
            } else {
                PrintThread printThread = new PrintThread(connectInfo, printerContent);
                printThread.start();
            }
        }
        return 0;
    }

    /**
     * 指定用途打印，支持不支持切纸
     *
     * @param content        不支持切纸或者不确定
     * @param contentWithCut 支持切纸
     * @param purpose        打印机用途
     */
    public int printContentWithCut(String content, String contentWithCut, int purpose) {
        Log.i(TAG, "printContentWithCut content:" + content + ",purpose:" + purpose);
        Log.i(TAG, "printContentWithCut contentWitcut:" + contentWithCut + ",purpose:" + purpose);
        // An empty cut variant falls back to the plain content. The reverse does not hold: empty
        // content returns 1 even when contentWithCut is set.
        if (TextUtils.isEmpty(contentWithCut)) {
            contentWithCut = content;
        }
        if (TextUtils.isEmpty(content)) {
            return 1;
        }
        for (Map.Entry<String, USBConnectInfo> entry : usbPrinter.getUsbConnections().entrySet()) {
            USBConnectInfo connectInfo = entry.getValue();
            if (connectInfo.getPurpose() != purpose) {
                continue;
            }
            // 每台打印机单独选取内容
            String printerContent = content;
            // Only printers whose withCut is exactly 1 get the cut variant, and every other value
            // gets the plain content; the kitchen split then applies to whichever text was chosen.
            if (connectInfo.getWithCut() == 1) {
                printerContent = contentWithCut;
            }
            if (purpose == BusinessConstants.PRINTER_PURPOSE_KITCHEN) {
                if (printerContent.contains(BusinessConstants.KITCHEN_PRINT_CONTENT_SPLIT)) {
                    String[] contentArr = printerContent.split(BusinessConstants.KITCHEN_PRINT_CONTENT_SPLIT);
                    String usbDeviceDesc = entry.getKey();
                    UsbDeviceBean usbDeviceBean = getUsbDeviceByDesc(usbDeviceDesc);
                    if (usbDeviceBean == null) {
                        Log.i(TAG, "没有找到厨房打印机,desc=" + usbDeviceDesc);
                        return 1;
                    } else {
                        if (usbDeviceBean.getPrintType() == 1) {
                            printerContent = contentArr[0];
                        } else {
                            printerContent = contentArr[1];
                        }
                    }
                }
                PrintThread printThread = new PrintThread(connectInfo, printerContent);
                printThread.start();
            } else if (purpose == BusinessConstants.PRINTER_PURPOSE_LABEL) {
                LabelPrintThread labelPrintThread = new LabelPrintThread(connectInfo, printerContent);
                labelPrintThread.start();
            } else {
                PrintThread printThread = new PrintThread(connectInfo, printerContent);
                printThread.start();
            }

        }
        return 0;
    }


    /**
     * Writes raw printer bytes. The content is Base64, or several Base64 blocks joined by the
     * split marker, each decoded and written in order.
     */
    private class LabelPrintThread extends Thread {
        private USBConnectInfo connectInfo;
        private String content;

        public LabelPrintThread(USBConnectInfo connectInfo, String content) {
            this.connectInfo = connectInfo;
            this.content = content;
        }

        @Override
        public void run() {
            // Holding the connection's lock for the whole job stops jobs for the same printer from
            // interleaving, whichever method or thread type started them.
            ReentrantLock lock = connectInfo.getLock();
            lock.lock();
            try {
                Log.i(TAG, "LabelPrintThread print content:" + this.content);

                USBContentWriter writer = new USBContentWriter(connectInfo.getConnection(), connectInfo.getEndpoint());
                if (this.content.contains(BusinessConstants.KITCHEN_PRINT_CONTENT_SPLIT)) {
                    String[] split = this.content.split(BusinessConstants.KITCHEN_PRINT_CONTENT_SPLIT);
                    for (String item : split) {
                        writer.write(Base64.decode(item, Base64.DEFAULT));
                    }
                } else {
                    writer.write(Base64.decode(this.content, Base64.DEFAULT));
                }
            } catch (Exception e) {
                Log.i(TAG, "LabelPrintThread exception:" + e.getMessage());
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Sends markup content by passing the text to the writer's parseXml and then calling
     * printLine(3), both under the connection lock.
     */
    private class PrintThread extends Thread {
        private USBConnectInfo connectInfo;
        private String content;

        public PrintThread(USBConnectInfo connectInfo, String content) {
            this.connectInfo = connectInfo;
            this.content = content;
        }

        @Override
        public void run() {
            ReentrantLock lock = connectInfo.getLock();
            lock.lock();
            try {
                Log.i(TAG, "PrintThread print content:" + this.content);

                USBContentWriter writer = new USBContentWriter(connectInfo.getConnection(), connectInfo.getEndpoint());
                writer.parseXml(this.content);
                writer.printLine(3);
            } catch (Exception e) {
                Log.i(TAG, "PrintThread exception:" + e.getMessage());
                e.printStackTrace();
            } finally {
                // Unlocking in finally frees the printer for the next waiting job even when
                // writing throws.
                lock.unlock();
            }
        }
    }

    /**
     * 根据desc获取打印机
     */
    private UsbDeviceBean getUsbDeviceByDesc(String desc) {
        // Looks up stored settings for one live connection key, searching only attached and
        // enabled rows, and returns null when none match.
        DBHelper dbHelper = DBHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select id,vendor_id,product_id,serial_number,purpose,paper_width,print_type,enabled from " +
                "usb_printer_info where device_status = ? and enabled = ?", new String[]{String.valueOf(BusinessConstants.USB_DEVICE_ATTACHED), String.valueOf(1)});
        UsbDeviceBean deviceBean = null;
        while (cursor.moveToNext()) {
            // Vendor and product ids are read as integers here, so the rebuilt key uses their
            // decimal text and is compared case-insensitively with the connection key.
            int vendorId = cursor.getInt(cursor.getColumnIndex("vendor_id"));
            int productId = cursor.getInt(cursor.getColumnIndex("product_id"));
            String serialNumber = cursor.getString(cursor.getColumnIndex("serial_number"));
            String usbDeviceDesc = vendorId + "_" + productId + "_" + serialNumber;
            if (usbDeviceDesc.equalsIgnoreCase(desc)) {
                deviceBean = new UsbDeviceBean();
                deviceBean.setVendorId(String.valueOf(vendorId));
                deviceBean.setProductId(String.valueOf(productId));
                deviceBean.setSerialNumber(serialNumber);
                deviceBean.setPurpose(cursor.getInt(cursor.getColumnIndex("purpose")));
                deviceBean.setPaperWidth(cursor.getInt(cursor.getColumnIndex("paper_width")));
                deviceBean.setPrintType(cursor.getInt(cursor.getColumnIndex("print_type")));
                // Stops at the first match; enabled and withCut are not copied onto the bean.
                break;
            }
        }
        cursor.close();
        db.close();// 释放数据库资源

        return deviceBean;
    }

    /**
     * 呼叫别的APP
     */
    public String callAdminApp(String appPackage) {
        // Returns "ok" once launched, or a message for an app that is not installed or has no
        // launch intent.
        Intent intent = MyApplication.getApplication().getPackageManager().getLaunchIntentForPackage(appPackage);
        Activity activity = MyActivityManager.getInstance().getCurrentActivity();
        // The current activity serves as the context for the install check, and the launch goes
        // through that activity with FLAG_ACTIVITY_NEW_TASK so the app opens in its own task.
        if (isApkInstalled(activity, appPackage)) {
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);

                return "ok";
            } else {
                return "不能跳转应用，请手动开启";
            }
        } else {
            return "应用未安装";
        }
    }

    private boolean isApkInstalled(Context context, String appPackage) {
        // An empty package name counts as not installed. Otherwise a NameNotFoundException from
        // the lookup means not installed, and MATCH_UNINSTALLED_PACKAGES also lets packages
        // removed with their data kept be found.
        if (TextUtils.isEmpty(appPackage)) {
            return false;
        }
        try {
            context.getPackageManager()
                    .getApplicationInfo(appPackage, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Hands the text straight to the speech engine's startTts and returns 0 regardless.
     */
    public int aliTts(String text) {
        Log.i(TAG, "aliTts content:" + text);
        NativeNui.GetInstance().startTts("1", "", text);
        return 0;
    }

    /**
     * Builds a JSON result with errorCode 0, or 1 with an errorMsg on failure. The drawer service
     * comes from a static field on MyPandoraEntryActivity, and while it is still null the call
     * reports that drawer setup has not finished.
     */
    public String openDrawer() {
        Log.i(TAG, "openDrawer");
        JSONObject json = new JSONObject();
        json.put("errorCode", 0);
        IWoyouService woyouService = MyPandoraEntryActivity.woyouService;
        if (woyouService == null) {
            json.put("errorCode", 1);
            json.put("errorMsg", "钱箱连接初始化未完成");
        } else {
            try {
                // The callback writes its outcome into the same JSON object, setting errorCode 0
                // on success, or 1 with the service's message on failure.
                woyouService.openDrawer(new ICallback.Stub() {
                    @Override
                    public void onRunResult(boolean success, int cmdCode, String msg) {
                        Log.i(TAG, "success:" + success + ",msg:" + msg);
                        if (success) {
                            json.put("errorCode", 0);
                        } else {
                            json.put("errorCode", 1);
                            json.put("errorMsg", "操作失败：" + msg);
                        }
                    }

                    @Override
                    public IBinder asBinder() {
                        return this;
                    }
                });
            } catch (Exception e) {
                // Any exception from the remote call is reported as a generic failure.
                json.put("errorCode", 1);
                json.put("errorMsg", "操作失败");
            }
        }
        String jsonStr = json.toJSONString();
        Log.i(TAG, "openDrawer result:" + jsonStr);
        return jsonStr;
    }

}
