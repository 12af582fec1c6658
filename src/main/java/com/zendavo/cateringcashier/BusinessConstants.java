/*
 * Shared numeric codes for USB device status, printer purpose and response results, plus the
 * marker that joins alternative print contents.
 */
package com.zendavo.cateringcashier;

public class BusinessConstants {

    public static final String DEBUG_TAG = "debug";

    /**
     * USB Device Status
     * 1 - attached
     * 2 - detached
     */
    public static final int USB_DEVICE_ATTACHED = 1;
    public static final int USB_DEVICE_DETACHED = 2;

    public static final int PRINTER_PURPOSE_KITCHEN = 3;
    public static final int PRINTER_PURPOSE_LABEL = 2;

    /**
     * Passed to String.split as a regex, which matches it literally because it contains no special
     * characters.
     */
    public static final String KITCHEN_PRINT_CONTENT_SPLIT = "AaaaA";

    public interface PrinterPurpose {
        public static final int CASH      = 1;// 收银
        public static final int LABEL     = 2;// 标签
        public static final int KITCHEN   = 3;// 厨房
    }

    public interface ResponseCode {
        public static final int OK        = 0;// 正常
        public static final int FAIL      = 1;// 失败
    }

}
