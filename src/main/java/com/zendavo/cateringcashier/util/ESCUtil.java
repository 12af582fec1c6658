/*
 * Builds raw ESC/POS command byte arrays that USBPrinter and USBContentWriter send, as
 * DeviceTest's expected bytes show. Every method is static and keeps no state, and multi-byte
 * payloads are assembled in a ByteArrayOutputStream so that header and data form one array.
 */
package com.zendavo.cateringcashier.util;

import java.io.ByteArrayOutputStream;

/**
 * ESC/POS指令
 */
public class ESCUtil {
    /**
     * ASCII ESC and GS control codes that start every command here.
     */
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    /**
     * 初始化打印机 ESC @
     */
    public static byte[] init_printer() {
        return new byte[]{ESC, 0x40};
    }

    /**
     * 字号 GS ! n：0正常、1倍高、2倍宽、3倍宽倍高
     */
    public static byte[] setTextSize(int size) {
        // Bit 1 of size moves to bit 4 (width) and bit 0 stays (height): size 3 gives 0x10|0x01 =
        // 0x11, and size 2 gives 0x10; higher bits are dropped, so 4 gives 0.
        byte n = (byte) (((size & 2) << 3) | (size & 1));
        return new byte[]{GS, 0x21, n};
    }

    /**
     * 加粗 ESC E n
     */
    public static byte[] boldOn() {
        return new byte[]{ESC, 0x45, 0x01};
    }

    public static byte[] boldOff() {
        return new byte[]{ESC, 0x45, 0x00};
    }

    /**
     * 对齐 ESC a n
     */
    public static byte[] alignLeft() {
        return new byte[]{ESC, 0x61, 0x00};
    }

    public static byte[] alignCenter() {
        return new byte[]{ESC, 0x61, 0x01};
    }

    public static byte[] alignRight() {
        return new byte[]{ESC, 0x61, 0x02};
    }

    /**
     * 走纸到切刀位置并半切 GS V 66 0
     */
    public static byte[] cutter() {
        return new byte[]{GS, 0x56, 0x42, 0x00};
    }

    /**
     * 条码模块宽度 GS w n
     */
    public static byte[] set_bar_code_width(int width) {
        return new byte[]{GS, 0x77, (byte) width};
    }

    /**
     * 打印条码 GS k m n d1...dn，m=73为CODE128，数据前加{B选择字符集B
     */
    public static byte[] print_bar_code128(byte type, String code) {
        // getBytes uses the platform default charset; for code "12" the data is "{B12", four
        // bytes, sent as the single length byte after type.
        byte[] data = ("{B" + code).getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{GS, 0x6B, type, (byte) data.length}, 0, 4);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /**
     * 打印二维码 GS ( k：模块大小moduleSize，纠错等级errorLevel（0-3对应L、M、Q、H）
     */
    public static byte[] getPrintQRCode(String code, int moduleSize, int errorLevel) {
        byte[] data = code.getBytes();
        // The count also covers the three bytes 0x31 0x50 0x30 that precede the data: for "Q" len
        // is 4, sent low byte then high byte as 0x04 0x00.
        int len = data.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = {
                GS, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00,
                GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) moduleSize,
                GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) (0x30 + errorLevel),
                GS, 0x28, 0x6B, (byte) len, (byte) (len >> 8), 0x31, 0x50, 0x30};
        out.write(head, 0, head.length);
        out.write(data, 0, data.length);
        out.write(new byte[]{GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30}, 0, 8);
        return out.toByteArray();
    }
}
