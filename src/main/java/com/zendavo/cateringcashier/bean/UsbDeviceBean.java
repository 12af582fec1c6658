/*
 * Plain holder for one usb_printer_info row; fastjson turns its getters into the camel-case keys
 * the page reads, as the getUsbPrinters test shows.
 */
package com.zendavo.cateringcashier.bean;

/**
 * usb_printer_info的一行，转成JSON给页面
 */
public class UsbDeviceBean {
    private String vendorId;
    private String productId;
    private String serialNumber;
    private String productName;
    /**
     * 0 until set; the tests use 2 for printers fed Base64 label bytes and 3 for printers whose
     * part of split content is picked by printType.
     */
    private int purpose;
    /**
     * 1 while the device is attached, 2 after it is detached.
     */
    private int deviceStatus;
    /**
     * 58 by default, including rows carried over from a version-one database.
     */
    private int paperWidth;
    private int printType;
    /**
     * 0 or 1; as the updateUsbPrinter test shows, only updates that carry enabled change the live
     * connection's settings.
     */
    private int enabled;
    private int withCut;

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getPurpose() {
        return purpose;
    }

    public void setPurpose(int purpose) {
        this.purpose = purpose;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public int getPaperWidth() {
        return paperWidth;
    }

    public void setPaperWidth(int paperWidth) {
        this.paperWidth = paperWidth;
    }

    public int getPrintType() {
        return printType;
    }

    public void setPrintType(int printType) {
        this.printType = printType;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public int getWithCut() {
        return withCut;
    }

    public void setWithCut(int withCut) {
        this.withCut = withCut;
    }
}
