/*
 * Turns text and formatting requests into printer command bytes and sends each one at once to a
 * USB endpoint by bulk transfer, so the order of calls is the order on paper. The command bytes
 * come from ESCUtil; the methods here only choose which to send. Two entry points read markup:
 * parseXml walks an XML document with a pull parser and maps start tags and text to these calls,
 * while print splits a string into pieces and maps each piece. Formatting set by one tag or piece
 * stays in effect until a later call changes it.
 */
package com.zendavo.cateringcashier.util;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * USB打印机操作封装类
 */

public class USBContentWriter{
    private final static String TAG = "USBContentWriter";
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;
    /**
     * Timeout in milliseconds for each bulkTransfer, i.e. 100 seconds.
     */
    private final static int TIME_OUT = 100000;

    public USBContentWriter(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
    }

    /**
     * Sends the bytes as a single bulk transfer and does not check the returned count; b must not
     * be null. With no connection the call does nothing.
     */
    public void write(byte[] b) {
        if(connection == null)
            return;
        connection.bulkTransfer(endpoint, b, b.length, TIME_OUT);
    }

    public void printText(String text) {
        byte[] data = new byte[0];
        // If encoding throws, data stays the empty array and a zero-length transfer is still sent.
        try {
            data = text.getBytes("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        write(data);
    }

    public void printTextNewLine(String text){
        byte[] data = new byte[0];
        try {
            data = text.getBytes("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The newline goes out before the text, so the text starts a fresh line and its own line
        // is left open.
        write("\n".getBytes());
        write(data);
    }

    public void printLine(int n){
        // Sends n separate newline transfers; n of 0 or less sends nothing.
        for(int i=0;i<n; i++ ){
            printText("\n");
        }
    }

    public void setTextSize(int size){
        write(ESCUtil.setTextSize(size));
    }

    public void bold(boolean bold){
        if(bold){
            write(ESCUtil.boldOn());
        }else{
            write(ESCUtil.boldOff());
        }
    }

    public void printBarCode(String barcode){
        // The width is set before every barcode, so each one prints at width 2 whatever was set
        // before.
        write(ESCUtil.set_bar_code_width(2));
        write(ESCUtil.print_bar_code128((byte) 73,barcode));
    }

    public void printQrCode(String qrcode){
        write(ESCUtil.getPrintQRCode(qrcode,6,2));
    }

    /**
     * @param type 0左对齐、1居中、2右对齐
     */
    public void setAlign(int type){
        byte[] data = null;
        switch (type){
            case 0:
                data = ESCUtil.alignLeft();
                break;
            case 1:
                data = ESCUtil.alignCenter();
                break;
            case 2:
                data = ESCUtil.alignRight();
                break;
        }
        write(data);
    }

    public void cutPager(){
        write(ESCUtil.cutter());
    }

    /**
     * 解析Xml,并打印
     * @param content 要打印的xml文档内容
     * @throws Exception
     */
    public void parseXml(String content) throws Exception{
        ByteArrayInputStream instream = new ByteArrayInputStream(content.getBytes(""));
        //创建pull解析器
        XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
        pullParser.setInput(instream, "");
        int eventType = pullParser.getEventType();
        // Each pass handles the current event and then next() advances; END_TAG events match no
        // case, so closing a tag does not undo its formatting.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType){
                case XmlPullParser.START_TAG:
                    // Tags are checked in order and the first match leaves the switch; a tag that
                    // matches none sends nothing itself, though the text inside it still prints.
                    String tag = pullParser.getName();
                    if("".equals(tag)){
                        printLine(1);
                        reset();
                        break;
                    }
                    if("".equals(tag)){
                        cutPager();
                        break;
                    }
                    if("".equals(tag)){
                        setAlign(1);
                        setTextSize(3);
                        break;
                    }
                    if("".equals(tag)){
                        setTextSize(3);
                        break;
                    }
                    if("".equals(tag)){
                        setAlign(1);
                        break;
                    }
                    if("".equals(tag)){
                        setTextSize(1);
                        break;
                    }
                    if("".equals(tag)){
                        setTextSize(2);
                        break;
                    }
                    if("RIGHT".equals(tag)){
                        setAlign(2);
                        break;
                    }
                    // Bold stays on until reset or another bold(false) call, since the end tag has
                    // no action.
                    if("BOLD".equals(tag)){
                        bold(true);
                        break;
                    }
                    if("".equals(tag)){
                        // nextText reads the element's text and moves to its end tag, so that text
                        // is encoded here and not printed again by the TEXT case.
                        String qrcode = pullParser.nextText();
                        printQrCode(qrcode);
                        break;
                    }
                    if("".equals(tag)){
                        String barcode = pullParser.nextText();
                        printBarCode(barcode);
                        break;
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Text events print exactly as given, including whitespace between tags.
                    String text = pullParser.getText();
                    printText(text);
                    break;
            }
            eventType = pullParser.next();
        }
    }

    public void print(String printXml) throws Exception{
        write(ESCUtil.init_printer());
        String array[] = printXml.split("");
        // Pieces are handled in order; a branch that takes a value advances i itself, so that
        // value is not handled again as a piece.
        for(int i=0;i<array.length;i++){
            String str = array[i];
            if("".equals(str)){
                cutPager();
            }else if("".equals(str)){
                setAlign(1);
                setTextSize(3);
            }else if("".equals(str)){
            }else if("".equals(str)){
                setAlign(0);
                bold(false);
                setTextSize(3);
            }else if("".equals(str)){
            }else if("".equals(str)){
                setAlign(1);
                bold(false);
                setTextSize(0);
            }else if("".equals(str)){
            }else if("".equals(str)){
                setAlign(0);
                bold(false);
                setTextSize(1);
            }else if("".equals(str)){
            }else if("".equals(str)){
                setAlign(0);
                bold(false);
                setTextSize(2);
            }else if("".equals(str)){
            }else if("RIGHT".equals(str)){
                // RIGHT and BOLD each set alignment, bold and size together, e.g. BOLD gives left
                // alignment, bold on and size 0; /RIGHT and /BOLD do nothing, so these settings
                // last until the next such piece.
                setAlign(2);
                bold(false);
                setTextSize(0);
            }else if("/RIGHT".equals(str)){
            }else if("BOLD".equals(str)){
                setAlign(0);
                bold(true);
                setTextSize(0);
            }else if("/BOLD".equals(str)){
            }else if("".equals(str)){
                // The following piece is taken as the QR content; if this is the last piece,
                // array[++i] throws ArrayIndexOutOfBoundsException.
                printQrCode(array[++i]);
            }else if("".equals(str)){
            }else if("".equals(str)){
                printBarCode(array[++i]);
            }else if("".equals(str)){
            }else if("".equals(str)){
                printBarCode(array[++i]);
            }else if("".equals(str)){
            }else {
                // An empty piece ends the whole job here, so no later piece is printed.
                if(TextUtils.isEmpty(str)){
                    return;
                }
                String lineArray[] = str.split("");
                for(String s : lineArray){
                    if(!TextUtils.isEmpty(s)){
                    }
                }
                printText(str);
            }
        }
    }

    /**
     * Puts alignment, size and bold back to left, 0 and off in one call.
     */
    private void reset(){
        setAlign(0);
        setTextSize(0);
        bold(false);
    }
}
