/*
 * Robolectric tests of the device-facing parts when the app starts with no printer and no printer
 * service. They cover USB hot-plug and permission handling in USBPrinterMulti, the byte streams of
 * USBPrinter and USBContentWriter, ToastUtil's toast and alert, the DBHelper upgrade, and
 * openDrawer without a bound service. Printers are plugged through PosHost and announced with
 * broadcasts. Results are read back from the connection map, the usb_printer_info table and
 * Robolectric's shadows.
 */
package com.zendavo.cateringcashier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.zendavo.cateringcashier.util.DBHelper;
import com.zendavo.cateringcashier.util.ToastUtil;
import com.zendavo.cateringcashier.util.USBConnectInfo;
import com.zendavo.cateringcashier.util.USBContentWriter;
import com.zendavo.cateringcashier.util.USBPrinter;
import com.zendavo.cateringcashier.util.USBPrinterMulti;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/** The app started with no printer attached and no POS printer service. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startWithoutDevices() throws Exception {
        // Passing null leaves the printer service unregistered, so woyouService stays null.
        PosHost.start(null);
    }

    /**
     * Sends a USB broadcast carrying the device and the permission extra, then idles the main
     * looper so the registered receivers run before the caller asserts.
     */
    private void broadcast(String action, UsbDevice device, boolean granted) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hotPlugConnectsAsksPermissionAndMarksDetachedRows() {
        Map<String, USBConnectInfo> connections = USBPrinterMulti.getInstance().getUsbConnections();
        UsbDevice granted = PosHost.plugPrinter("SN02", true);
        // SN02 already has permission, so the attach alone connects it and marks its row 1.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, granted, false);
        assertTrue(connections.containsKey(PosHost.key("SN02")));
        assertEquals("1", PosHost.column("SN02", "device_status"));

        UsbDevice asking = PosHost.plugPrinter("SN03", false);
        // SN03 lacks permission, so the attach only asks; a denied answer shows a toast and
        // connects nothing until a granted answer arrives.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, asking, false);
        broadcast(USBPrinterMulti.ACTION_USB_PERMISSION, asking, false);
        assertEquals("USB设备请求被拒绝", ShadowToast.getTextOfLatestToast());
        assertFalse(connections.containsKey(PosHost.key("SN03")));
        broadcast(USBPrinterMulti.ACTION_USB_PERMISSION, asking, true);
        assertTrue(connections.containsKey(PosHost.key("SN03")));

        // Detach drops the connection and sets the row to 2, which getUsbPrinters leaves out.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, granted, false);
        assertFalse(connections.containsKey(PosHost.key("SN02")));
        assertEquals("2", PosHost.column("SN02", "device_status"));
        assertFalse(new AndroidTool().getUsbPrinters().contains("SN02"));
    }

    @Test
    public void usbPrinterPluggedAfterStartSendsGbkTextAndEscPosCommands() throws Exception {
        // USBPrinter is set up before the printer appears; the granted permission broadcast is
        // what connects it.
        USBPrinter.initPrinter(app);
        broadcast(USBPrinter.ACTION_USB_PERMISSION, PosHost.plugPrinter("SN04", false), true);
        USBPrinter printer = USBPrinter.getInstance();
        printer.printText("收银");
        printer.printTextNewLine("A");
        printer.printLine(1);
        printer.setTextSize(3);
        printer.bold(true);
        printer.setAlign(1);
        printer.printBarCode("12");
        printer.printQrCode("Q");
        printer.cutPager();
        // The connection is private, so reflection fetches it to read what was written.
        Field field = USBPrinter.class.getDeclaredField("mUsbDeviceConnection");
        field.setAccessible(true);
        // The text bytes from the three text calls come first. Then follow GS ! 0x11 for size 3,
        // bold on, centre, bar width 2 with CODE128 "{B12", the QR blocks with module 6, level
        // byte 0x32 and "Q", and finally the cut.
        byte[] expected = {(byte) 0xCA, (byte) 0xD5, (byte) 0xD2, (byte) 0xF8, '\n', 'A', '\n',
                0x1D, 0x21, 0x11, 0x1B, 0x45, 0x01, 0x1B, 0x61, 0x01,
                0x1D, 0x77, 0x02, 0x1D, 0x6B, 73, 4, '{', 'B', '1', '2',
                0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00, 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 6,
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x32, 0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x50, 0x30, 'Q',
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30, 0x1D, 0x56, 0x42, 0x00};
        assertArrayEquals(expected, PosHost.printed((UsbDeviceConnection) field.get(printer)));
        printer.close();
    }

    @Test
    public void usbContentWriterSendsCommandsButNoHiddenCharsetText() throws Exception {
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, PosHost.plugPrinter("SN05", true), false);
        USBConnectInfo info = USBPrinterMulti.getInstance().getUsbConnections().get(PosHost.key("SN05"));
        USBContentWriter writer = new USBContentWriter(info.getConnection(), info.getEndpoint());
        // Commands go straight to the endpoint; print("text") adds only ESC @ and no text bytes,
        // which the test name pins as expected.
        writer.setTextSize(1);
        writer.bold(false);
        writer.setAlign(2);
        writer.cutPager();
        writer.print("text");
        byte[] expected = {0x1D, 0x21, 0x01, 0x1B, 0x45, 0x00, 0x1B, 0x61, 0x02, 0x1D, 0x56, 0x42, 0x00, 0x1B, 0x40};
        assertArrayEquals(expected, PosHost.printed(info.getConnection()));
    }

    @Test
    public void toastsAndAlertShowOnTheActivityInFront() {
        // Both need the activity set by the entry activity.
        ToastUtil.showShort("已打印");
        assertEquals("已打印", ShadowToast.getTextOfLatestToast());
        ToastUtil.showAlert("缺纸");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(R.drawable.icon, shadowOf(alert).getIconId());
        assertEquals("缺纸", shadowOf(alert).getMessage());
        // With no activity in front, showAlert shows nothing, so the latest dialog is still the
        // first one.
        MyActivityManager.getInstance().setCurrentActivity(null);
        ToastUtil.showAlert("后台");
        assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void dbHelperUpgradesVersionOneDatabase() throws Exception {
        // Builds a version-1 table without the later columns and with one row, so the next open
        // must upgrade it.
        app.deleteDatabase("app.db");
        SQLiteDatabase old = app.openOrCreateDatabase("app.db", Context.MODE_PRIVATE, null);
        old.execSQL("create table usb_printer_info(id INTEGER primary key autoincrement, vendor_id TEXT, "
                + "product_id TEXT, serial_number TEXT, product_name TEXT, purpose INTEGER, device_status INTEGER)");
        old.execSQL("insert into usb_printer_info(serial_number, purpose) values ('OLD', 1)");
        old.setVersion(1);
        old.close();
        // The restart installs a fresh DBHelper at version 4; opening it runs the upgrade.
        PosHost.start(null);
        assertEquals(4, DBHelper.getInstance().getReadableDatabase().getVersion());
        // The old purpose survives and the added columns take the defaults 58, 2, 0, 0.
        assertEquals("1 58 2 0 0", PosHost.column("OLD", "purpose || ' ' || paper_width || ' ' || print_type || ' ' || enabled || ' ' || with_cut"));
    }

    @Test
    public void openDrawerWithoutService() {
        // Without a bound service openDrawer returns errorCode 1 and a message.
        assertEquals("{\"errorCode\":1,\"errorMsg\":\"钱箱连接初始化未完成\"}", new AndroidTool().openDrawer());
    }
}
