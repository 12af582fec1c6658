/*
 * Holds the state for one USB printer connection: the open device connection, the endpoint that
 * writes go to, whether the device is attached, and its purpose, enabled and withCut settings.
 * Each instance owns a ReentrantLock, created in the constructor, which callers can take through
 * getLock so that one thread at a time uses the connection. The class only stores these values and
 * opens or closes nothing itself.
 */
package com.zendavo.cateringcashier.util;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 打印机连接信息
 */

public class USBConnectInfo {
    /**
     * 连接对象
     */
    private UsbDeviceConnection connection;

    /**
     * 输出端点，用于向打印机写打印内容
     */
    private UsbEndpoint endpoint;

    /**
     * 是否连接
     */
    private boolean attachState;

    /**
     * 用途
     */
    private int purpose;

    /**
     * Plain int that is 0 until set, the same as the default of the enabled column in
     * usb_printer_info.
     */
    private int enabled;

    /**
     * Also 0 until set, the same as the with_cut column default.
     */
    private int withCut;

    /**
     * 独占锁
     */
    private ReentrantLock lock;

    public USBConnectInfo(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        lock = new ReentrantLock();
    }

    /**
     * Chains to the two-argument constructor so the lock is still created; with that constructor
     * attachState stays false.
     */
    public USBConnectInfo(UsbDeviceConnection connection, UsbEndpoint endpoint, boolean attachState) {
        this(connection, endpoint);
        this.attachState = attachState;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public void setConnection(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    public UsbEndpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(UsbEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public boolean isAttachState() {
        return attachState;
    }

    public void setAttachState(boolean attachState) {
        this.attachState = attachState;
    }

    public int getPurpose() {
        return purpose;
    }

    public void setPurpose(int purpose) {
        this.purpose = purpose;
    }

    public ReentrantLock getLock() {
        return lock;
    }

    /**
     * Callers that lock through getLock get the new lock only from their next call.
     */
    public void setLock(ReentrantLock lock) {
        this.lock = lock;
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

    @Override
    public String toString() {
        return "purpose:" + purpose + ",attachState:" + attachState + ",enabled:" + enabled + "" + withCut + "";
    }
}
