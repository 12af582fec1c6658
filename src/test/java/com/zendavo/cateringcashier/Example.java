/*
 * Launches the app with printer SN01 plugged in and a printer service bound, then makes the web
 * page's calls in order and prints each result. It sets the printer as an enabled label printer,
 * lists printers, prints a two-part label, shows the bytes that reached the device, opens the
 * drawer and speaks a text.
 */
package com.zendavo.cateringcashier;

import android.util.Base64;

import com.alibaba.idst.nui.NativeNui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import woyou.aidlservice.jiuiv5.DrawerService;

/**
 * Starts the app on Robolectric with a stand-in USB printer and printer service, then makes the
 * web page's calls. Run by the README's start command, not among the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        PosHost.plugPrinter("SN01", true);
        DrawerService printerService = new DrawerService();
        PosHost.start(printerService);
        AndroidTool tool = new AndroidTool();

        System.out.println("hello: " + tool.hello("cashier"));
        System.out.println("updateUsbPrinter: " + tool.updateUsbPrinter("{\"vendorId\":\"1155\",\"productId\":\"22304\","
                + "\"serialNumber\":\"SN01\",\"enabled\":1,\"purpose\":2}"));
        System.out.println("getUsbPrinters: " + tool.getUsbPrinters());
        // Two Base64 chunks joined by "AaaaA"; NO_WRAP keeps line breaks out of each chunk.
        String label = Base64.encodeToString("SIZE 40 mm,30 mm\r\n".getBytes(), Base64.NO_WRAP)
                + "AaaaA" + Base64.encodeToString("PRINT 1\r\n".getBytes(), Base64.NO_WRAP);
        System.out.println("printContent (label): " + tool.printContent(label, 2));
        // Printing runs on a thread, so the bytes are read only after it finishes.
        PosHost.awaitPrintThreads();
        System.out.println("bytes at the printer: " + Arrays.toString(PosHost.printed(PosHost.connection("SN01"))));
        System.out.println("openDrawer: " + tool.openDrawer() + ", drawer openings: " + printerService.drawerOpenings);
        System.out.println("aliTts: " + tool.aliTts("欢迎光临") + ", spoken: " + NativeNui.GetInstance().spokenText);
    }
}
