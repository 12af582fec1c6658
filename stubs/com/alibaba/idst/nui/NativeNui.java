package com.alibaba.idst.nui;

/**
 * Stand-in for NativeNui of Alibaba Cloud's speech SDK (a native library that speaks through a
 * cloud service). It speaks nothing: it keeps the last text handed to startTts.
 */
public class NativeNui {
    private static final NativeNui instance = new NativeNui();
    public volatile String spokenText;

    public static NativeNui GetInstance() {
        return instance;
    }

    public int startTts(String priority, String taskId, String text) {
        spokenText = text;
        return 0;
    }
}
