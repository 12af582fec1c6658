/*
 * Sets up the host side for Example and the tests: printer-class USB devices registered with
 * Robolectric's UsbManager, the printer service for the entry activity's bind, and the app's
 * launch. Before launching, start resets the static state that survives between tests:
 * woyouService, USBPrinterMulti's instance and DBHelper's holder. plugPrinter calls made before
 * start are therefore seen by the start-up scan. The remaining helpers read results back: the live
 * connection by key, the bytes written to a connection, the contents logged by print threads and
 * the columns of usb_printer_info.
 */
package com.zendavo.cateringcashier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Looper;

import com.zendavo.cateringcashier.util.DBHelper;
import com.zendavo.cateringcashier.util.USBPrinterMulti;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import woyou.aidlservice.jiuiv5.DrawerService;

/**
 * The host's part for the example and the tests: USB printers plugged in through Robolectric's
 * UsbManager, the POS device's printer service for the activity's bind, and the app's launch.
 */
public class PosHost {
    /**
     * Every plugged printer shares these ids, so only the serial tells printers apart; key joins
     * all three.
     */
    public static final int VENDOR_ID = 1155;
    public static final int PRODUCT_ID = 22304;

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** A printer-class device (interface 0 of the printer class with a bulk OUT endpoint). */
    public static UsbDevice plugPrinter(final String serial, boolean permission) {
        // Interface 0 of the printer class holds one bulk endpoint at address 0x01, an OUT
        // endpoint since bit 7 is clear, with 64-byte packets.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(0, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        // The serial also forms the device path, so each serial gives a distinct device name.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + serial, VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "POS", "Printer " + serial, "1.0", new UsbConfiguration[]{configuration}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        // The permission flag decides whether the app can connect at once or must ask.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Sets the printer service for the bind, then launches the app's launcher activity. */
    public static ActivityController<? extends Activity> start(DrawerService printerService) throws Exception {
        MyPandoraEntryActivity.woyouService = null;
        // Clearing the singleton drops the connections left from an earlier launch.
        setStatic(USBPrinterMulti.class, "mInstance", null);
        // DBHelper keeps its instance in the nested DbHolder's HELPER field; a new instance built
        // through the private constructor with app.db and version 4 replaces it.
        Class<?> holder = Class.forName(DBHelper.class.getName() + "$DbHolder");
        Constructor<DBHelper> constructor = DBHelper.class.getDeclaredConstructor(Context.class, String.class,
                android.database.sqlite.SQLiteDatabase.CursorFactory.class, int.class);
        constructor.setAccessible(true);
        setStatic(holder, "HELPER", constructor.newInstance(RuntimeEnvironment.getApplication(), "app.db", null, 4));

        Application app = RuntimeEnvironment.getApplication();
        // Without a service no bind target is registered, so the bind finds nothing and
        // woyouService stays null.
        if (printerService != null) {
            Intent bind = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("woyou.aidlservice.jiuiv5", "PrinterService"), printerService);
        }
        // The activity to launch is read from the manifest's launcher entry rather than named
        // here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        // Idling delivers the pending service connection callback and any queued work before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static String key(String serial) {
        return VENDOR_ID + "_" + PRODUCT_ID + "_" + serial;
    }

    public static UsbDeviceConnection connection(String serial) {
        return USBPrinterMulti.getInstance().getUsbConnections().get(key(serial)).getConnection();
    }

    /** Waits for the print threads that AndroidTool started (5 s at most each). */
    public static void awaitPrintThreads() throws InterruptedException {
        // getAllStackTraces lists only live threads, and print threads are those whose class is
        // nested in AndroidTool.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == AndroidTool.class) {
                thread.join(5000);
            }
        }
    }

    /** The bytes that reached the printer so far. */
    public static byte[] printed(UsbDeviceConnection connection) throws Exception {
        // available() is taken as the size of everything written so far, which is then read in one
        // call.
        InputStream in = shadowOf(connection).getOutgoingDataStream();
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return bytes;
    }

    /** The contents that the PrintThreads chose, as they logged them. */
    public static List<String> printThreadContents() {
        // Log entries accumulate over the test, so the list follows the order in which the threads
        // logged, across all print calls.
        List<String> contents = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidTool")) {
            if (item.msg.startsWith("PrintThread print content:")) {
                contents.add(item.msg.substring("PrintThread print content:".length()));
            }
        }
        return contents;
    }

    /** A column of the printer's row in usb_printer_info. */
    public static String column(String serial, String column) {
        // column is put into the SQL text, so callers may pass expressions such as a || ' ' || b;
        // the result is null when no row has the serial.
        Cursor cursor = DBHelper.getInstance().getReadableDatabase().rawQuery("select " + column
                + " from usb_printer_info where serial_number = ?", new String[]{serial});
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }
}
