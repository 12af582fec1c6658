/*
 * Robolectric tests of AndroidTool, the methods the web page calls, run against a launched app
 * with one plugged printer SN01 and a bound printer service. Each test starts from
 * startWithPrinter, then changes the printer through updateUsbPrinter. It checks the live
 * connection in USBPrinterMulti, the usb_printer_info row through PosHost.column, or what the
 * print threads logged and sent. Printing runs on threads, so each print check waits with
 * awaitPrintThreads before reading results.
 */
package com.zendavo.cateringcashier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.idst.nui.NativeNui;
import com.zendavo.cateringcashier.util.USBConnectInfo;
import com.zendavo.cateringcashier.util.USBPrinterMulti;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.Collections;

import woyou.aidlservice.jiuiv5.DrawerService;
import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

@RunWith(RobolectricTestRunner.class)
public class AndroidToolTest {
    /** Two Base64 chunks of a label, bytes 0, 1, 2 and 3, 4. */
    private static final String LABEL = "AAEC" + "AaaaA" + "AwQ=";
    /**
     * Counts openDrawer calls; the launched activity binds to it through PosHost.start.
     */
    private final DrawerService printerService = new DrawerService();
    private ActivityController<? extends Activity> app;
    private AndroidTool tool;

    @Before
    public void startWithPrinter() throws Exception {
        // Plugged with permission before launch, so the start-up scan connects it without a
        // permission broadcast.
        PosHost.plugPrinter("SN01", true);
        app = PosHost.start(printerService);
        tool = new AndroidTool();
    }

    /**
     * Sends the vendor, product and serial that identify SN01, plus the given settings, as one
     * JSON object.
     */
    private void setPrinter(String settings) {
        tool.updateUsbPrinter("{\"vendorId\":\"1155\",\"productId\":\"22304\",\"serialNumber\":\"SN01\"," + settings + "}");
    }

    /**
     * The live connection, keyed by vendor_product_serial.
     */
    private USBConnectInfo printer() {
        return USBPrinterMulti.getInstance().getUsbConnections().get(PosHost.key("SN01"));
    }

    @Test
    public void startMirrorsPrinterBindsServiceAndCloses() {
        assertEquals("1", PosHost.column("SN01", "device_status"));
        assertNotNull(MyPandoraEntryActivity.woyouService);
        assertSame(app.get(), MyActivityManager.getInstance().getCurrentActivity());
        // Destroying the activity must close every connection and unbind the one service
        // connection.
        app.destroy();
        assertTrue(USBPrinterMulti.getInstance().getUsbConnections().isEmpty());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void hello() {
        assertEquals("hello,web!", tool.hello("web"));
    }

    @Test
    public void getUsbPrintersListsAttachedRows() {
        // Compared as parsed arrays so key order does not matter; the values show the defaults of
        // a new row: status 1, paper 58, printType 2, and purpose, enabled and withCut all 0.
        assertEquals(JSON.parseArray("[{\"deviceStatus\":1,\"enabled\":0,\"paperWidth\":58,\"printType\":2,\"productId\":\"22304\","
                + "\"productName\":\"Printer SN01\",\"purpose\":0,\"serialNumber\":\"SN01\",\"vendorId\":\"1155\","
                + "\"withCut\":0}]"), JSON.parseArray(tool.getUsbPrinters()));
    }

    @Test
    public void setUsbPrinterPurposeSetsConnectionAndRow() {
        // 0 means success; both the connection and the row must change.
        assertEquals(0, tool.setUsbPrinterPurpose("1155", "22304", "SN01", 3));
        assertEquals(3, printer().getPurpose());
        assertEquals("3", PosHost.column("SN01", "purpose"));
    }

    @Test
    public void updateUsbPrinterTouchesConnectionOnlyWithEnabled() {
        // With enabled present, the settings reach the connection and all five columns.
        setPrinter("\"enabled\":1,\"purpose\":3,\"withCut\":1,\"printType\":1,\"paperWidth\":80");
        assertEquals("1 3 1", printer().getEnabled() + " " + printer().getPurpose() + " " + printer().getWithCut());
        assertEquals("1 3 1 1 80", PosHost.column("SN01", "enabled || ' ' || purpose || ' ' || with_cut || ' ' || print_type || ' ' || paper_width"));

        // Without enabled only the row changes: the connection keeps purpose 3 while the row holds
        // 1.
        setPrinter("\"purpose\":1");
        assertEquals(3, printer().getPurpose());
        assertEquals("1", PosHost.column("SN01", "purpose"));
    }

    @Test
    public void printContentSendsLabelBytesAndRejectsEmptyContent() throws Exception {
        setPrinter("\"enabled\":1,\"purpose\":2");
        // Purpose 2 decodes each Base64 chunk between "AaaaA" separators and sends the results
        // back to back, giving bytes 0 to 4.
        assertEquals(0, tool.printContent(LABEL, 2));
        PosHost.awaitPrintThreads();
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4}, PosHost.printed(printer().getConnection()));
        // Empty content returns 1.
        assertEquals(1, tool.printContent("", 2));
    }

    @Test
    public void printContentGivesKitchenPartByPrintType() throws Exception {
        setPrinter("\"enabled\":1,\"purpose\":3,\"printType\":1");
        // printType 1 picks the part before "AaaaA" and printType 2 the part after, so the log
        // reads A then B.
        tool.printContent("A" + "AaaaA" + "B", 3);
        PosHost.awaitPrintThreads();
        setPrinter("\"printType\":2");
        tool.printContent("A" + "AaaaA" + "B", 3);
        PosHost.awaitPrintThreads();
        assertEquals(Arrays.asList("A", "B"), PosHost.printThreadContents());

        // With the only purpose-3 printer disabled, printContent returns 1.
        setPrinter("\"enabled\":0");
        assertEquals(1, tool.printContent("A" + "AaaaA" + "B", 3));
    }

    @Test
    public void printContentWithCutMarkerReachesPrinters() throws Exception {
        setPrinter("\"enabled\":1,\"purpose\":1");
        // The <CUT> marker is passed to the thread unchanged.
        assertEquals(0, tool.printContent("receipt<CUT>", 1));
        PosHost.awaitPrintThreads();
        assertEquals(Collections.singletonList("receipt<CUT>"), PosHost.printThreadContents());
    }

    @Test
    public void printContentWithCutFilterSkipsOtherPrintersButNotLabels() throws Exception {
        setPrinter("\"enabled\":1,\"purpose\":1,\"withCut\":0");
        // The third argument is a cut flag: a printer with withCut 0 takes only the job flagged 0.
        tool.printContent("R1", 1, 1);
        tool.printContent("R0", 1, 0);
        PosHost.awaitPrintThreads();
        assertEquals(Collections.singletonList("R0"), PosHost.printThreadContents());

        setPrinter("\"enabled\":1,\"purpose\":2");
        // Label printers ignore the flag: the flagged label is still sent.
        tool.printContent(LABEL, 2, 1);
        PosHost.awaitPrintThreads();
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4}, PosHost.printed(printer().getConnection()));
    }

    @Test
    public void printContentWithCutGivesCutVariantAndKitchenPartByPrintType() throws Exception {
        setPrinter("\"enabled\":1,\"purpose\":3,\"printType\":1,\"withCut\":1");
        // A withCut printer gets the second content and a printer without cut gets the first, each
        // split by printType; here both calls print the part before the separator.
        assertEquals(0, tool.printContentWithCut("P1" + "AaaaA" + "P2", "C1" + "AaaaA" + "C2", 3));
        PosHost.awaitPrintThreads();
        setPrinter("\"enabled\":1,\"withCut\":0");
        tool.printContentWithCut("P1" + "AaaaA" + "P2", "C1" + "AaaaA" + "C2", 3);
        PosHost.awaitPrintThreads();
        assertEquals(Arrays.asList("C1", "P1"), PosHost.printThreadContents());
    }

    @Test
    public void callAdminAppLaunchesInstalledApps() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo admin = new PackageInfo();
        admin.packageName = "com.example.admin";
        packages.installPackage(admin);
        ComponentName main = new ComponentName("com.example.admin", "com.example.admin.Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.service";
        packages.installPackage(service);

        // An app with a launcher activity is started in a new task and gives "ok"; an app without
        // a launcher and one not installed each return their own message.
        assertEquals("ok", tool.callAdminApp("com.example.admin"));
        Intent started = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertEquals("不能跳转应用，请手动开启", tool.callAdminApp("com.example.service"));
        assertEquals("应用未安装", tool.callAdminApp("com.example.none"));
    }

    @Test
    public void aliTtsHandsTextToSpeechSdk() {
        // The text goes to the speech SDK's startTts unchanged and 0 is returned.
        assertEquals(0, tool.aliTts("请取餐"));
        assertEquals("请取餐", NativeNui.GetInstance().spokenText);
    }

    @Test
    public void openDrawerThroughBoundService() {
        // Success is errorCode 0 alone; the service counted one opening.
        assertEquals("{\"errorCode\":0}", tool.openDrawer());
        assertEquals(1, printerService.drawerOpenings);

        // Replacing the static binder makes the callback report failure with the message jammed,
        // which AndroidTool wraps in errorMsg with errorCode 1.
        MyPandoraEntryActivity.woyouService = new IWoyouService.Stub() {
            @Override
            public void openDrawer(ICallback callback) throws android.os.RemoteException {
                callback.onRunResult(false, 1, "jammed");
            }
        };
        assertEquals("{\"errorCode\":1,\"errorMsg\":\"操作失败：jammed\"}", tool.openDrawer());
    }
}
