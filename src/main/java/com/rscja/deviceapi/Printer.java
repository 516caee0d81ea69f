/*
 * Drives a serial thermal printer. init opens the port through DeviceAPI, switches it to 115200
 * baud and starts a background poller. The print and setter methods build small command byte
 * arrays and push them through the private send. The poller shares static volatile flags with the
 * rest of the class: running ends it, isMsg decides whether it or the caller may use the port, and
 * the busy and paper flags it sets are read by bitmap printing. Status changes reach a registered
 * PrinterStatusCallBack as PrinterStatus values posted through an Android Handler. The expected
 * order is getInstance, init, settings and prints, then free.
 */
package com.rscja.deviceapi;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.exception.PrinterBarcodeInvalidException;
import com.rscja.utility.StringUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * <p>
 * Description:打印机功能
 */
public class Printer extends Device {

    /**
     * <p>
     * Description:一维码类型
     */
    public static enum BarcodeType {
        /**
         * The barcode print maps these constants, in this order, to type bytes 65 through 74. A
         * bracketed number is the exact length that method demands for that type; "wild card"
         * types accept a range of lengths instead.
         */
        UPC_A, // (11)
        UPC_E, // (6)
        JAN13_EAN13, // (12)
        JAN8_EAN8, // (7)
        CODE39, // (wild card)
        ITF_Interleaved_2_of_5, // （even）
        CODABAR_NW_7, // (wild card)
        CODE93, // (wild card)
        CODE128, // (wild card)
        UCC_EAN128, // (wild card)
    }

    /**
     * Invoked on the Handler's thread. One poll can post several statuses, so a single status byte
     * with three bits set produces three calls in a row.
     */
    public static interface PrinterStatusCallBack {
        public void message(PrinterStatus status);
    }

    /**
     * <p>
     * Description:打印机消息类型
     */
    public static enum PrinterStatus {
        /**
         * NORMAL through CANCELPAPER come from the status byte that sendPrinterStatus decodes.
         * UNLEISURED and LEISURE come from the busy bit that the poller reads through checkBusy.
         */
        NORMAL, OVERPRESSURE, LACKOFPAPER, OVERHEATING, PRESSUREAXISOPEN, PAPERSTUCK, SLICINGERROR, PAPERFINISH, CANCELPAPER, UNLEISURED, LEISURE
    }

    private static final String TAG = StringUtility.TAG + "Printer";

    private static Printer single = null;
    /**
     * Counts consecutive idle readings of the busy bit. It starts at 5, so the poller posts no
     * LEISURE until a busy reading has reset it to 0. After that, LEISURE fires only on exactly
     * the third idle reading in a row (count == 3), not on later ones.
     */
    private static int count = 5;
    /**
     * While true, the poller owns the serial link, and sendData, receiveData and
     * sendAndReceiveData refuse with -1. The print and setter methods call send directly and
     * ignore this flag.
     */
    private static volatile boolean isMsg = true;
    /**
     * Set false by the poller on a busy reading and true after three idle readings. init and free
     * also reset it to true. Bitmap printing checks it per column, and NORMAL is posted only while
     * it is true.
     */
    private static volatile boolean isLeisure = true;
    /**
     * Rewritten on every decoded status byte from bit 2. When true, print(Bitmap, ...) sends
     * clearCache and returns mid-image.
     */
    private static volatile boolean isLackofpaper = false;
    /**
     * Loop condition for MessageThread and for both loops of bitmap printing. init sets it before
     * starting the thread, and a successful free clears it.
     */
    private static volatile boolean running = false;
    /**
     * Holds the caller's isMsg choice while free forces isMsg to false. It is restored on both the
     * success and the failure path.
     */
    private static boolean lastIsMsg = true;
    /**
     * 是否打印调试信息
     */
    private boolean isDebug = false;

    private PrinterStatusCallBack msgCallBack = null;
    /**
     * Created with no Looper argument, so Android binds it to the Looper of the thread that first
     * builds the Printer. Callbacks run on that thread, and construction fails on a thread that
     * has no Looper.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msgCallBack != null) {
                // msg.obj is always a PrinterStatus here, so toString gives its constant name and
                // valueOf maps it back to the same value.
                PrinterStatus code = PrinterStatus.valueOf(msg.obj.toString());
                msgCallBack.message(code);
            }
        }
    };

    /**
     * Supplies the device name, UART and baud rate that init and free pass to DeviceAPI.
     */
    protected DeviceConfiguration config = DeviceConfiguration.builderPrinterConfiguration();

    /**
     * 获取实例对象
     *
     * @return
     * @throws ConfigurationException
     */
    public static synchronized Printer getInstance() throws ConfigurationException {
        // The method is already synchronized, so the inner check on Printer.class only repeats the
        // same guard. Either way one instance is created and shared by every caller.
        if (single == null) {
            synchronized (Printer.class) {
                if (single == null) {
                    single = new Printer();
                }
            }
        }
        return single;
    }

    protected Printer() throws ConfigurationException {
    }

    /**
     * <p>
     * Description:设置打印机是否检测缺纸，过热等状态
     * </p>
     *
     * @param enable 默认为true, false为禁用
     */
    public void setPrinterStatusCallBackEnable(boolean enable) {
        // Setting false hands the port to the caller. Setting true returns it to the poller on its
        // next cycle.
        isMsg = enable;
        // Only disabling waits. The poller may be inside checkBusy or a status query when the flag
        // flips, and the 500 ms lets that cycle finish before the caller starts its own send or
        // receive.
        if (!enable) {
            try {
                // 等待瞬间，让其它地方线程后再执行
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * <p>
     * Description:接收打印机数据
     * </p>
     * <p>
     * 因为打印机功能在内部会起一个消息监听线程，监听打印机的缺纸，过热等状态，所以可能会干扰数据的接收。
     * <br>
     * 可以把此功能禁用，禁用后打印机反馈的数据就能稳定接收了。
     *
     * @param outData 要接收数据的缓存
     * @return 返回接收数据的长度
     */
    public int receiveData(byte[] outData) {
        // Returns -1 until setPrinterStatusCallBackEnable(false) has been called. Otherwise the
        // result is whatever PrinterReceive reports for a buffer of outData.length bytes, and -1
        // if the buffer is null or empty.
        if(isMsg){
            return -1;
        }
        return receive(outData);
    }

    /**
     * <p>
     * Description:发送数据到打印机
     * </p>
     *
     * @param sendData 要发送的数据
     * @return 返回实际发送数据的长度
     */
    public int sendData(byte[] sendData) {
        // Same gate as receiveData. A null or empty array also yields -1 without reaching
        // DeviceAPI.
        if(isMsg){
            return -1;
        }
        return send(sendData);
    }

    /**
     * <p>
     * Description:发送并接收数据
     * </p>
     *
     * @param sendData 要发送的数据
     * @param outData  接收数据的缓存
     * @return 返回接收数据的长度
     */
    public int sendAndReceiveData(byte[] sendData, byte[] outData) {
        // Same gate as receiveData. Both arrays must be non-null and non-empty, or the result is
        // -1.
        if(isMsg){
            return -1;
        }
        return sendAndReceive(sendData, outData);
    }

    /**
     * <p>
     * Description:设置要监听打印机状态返回的回调接口
     * </p>
     *
     * @param callBack 打印消息回调
     */
    public void setPrinterStatusCallBack(PrinterStatusCallBack callBack) {
        msgCallBack = callBack;
    }

    /**
     * 打开串口
     *
     * @return 是否打开成功
     */
    public synchronized boolean init() {
        // Stays false if PrinterInit returns non-zero or if the reopen at 115200 returns -1. In
        // the second case no poller is started.
        boolean result = false;
        // Order matters here. The baud-rate command is sent at the configured rate, then the port
        // is reopened at 115200 to match. running must be true before the thread starts, or its
        // loop exits at once.
        int er = DeviceAPI.getInstance().PrinterInit(config.getDeviceName(), config.getUart(), config.getBaudrate());
        if (er == 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            setBaudRate(115200);
            if (DeviceAPI.getInstance().PrinterSerialPortOpen(config.getDeviceName(), config.getUart(), 115200) != -1) {
                // Clears any busy state left from an earlier session so that a new bitmap print
                // does not start by logging the printer as busy.
                isLeisure = true;
                setPowerOn(true);
                running = true;
                new MessageThread().start();
                result = true;
            }
        } else {
            Log.e(TAG, "init() err:" + er);
        }
        return result;
    }

    /**
     * 关闭串口，返回true表示成功关闭串口，返回false表示关闭串口失败
     *
     * @return 是否关闭成功
     */
    public synchronized boolean free() {
        // isMsg goes false first so the poller stops sending status queries. The 200 ms sleep lets
        // a query already in flight finish before PrinterFree closes the port.
        lastIsMsg = isMsg;
        isMsg = false;
        try {
            Thread.sleep(200);
        } catch (Exception ex) {
        }
        boolean result = true;
        int er = DeviceAPI.getInstance().PrinterFree(config.getDeviceName());
        if (er == 0) {
            // Clearing running ends the polling loop and stops any bitmap print in progress at its
            // next column.
            running = false;
            // This wait gives the poller, which sleeps 100 ms per cycle, time to see running as
            // false and leave its loop before power is cut.
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
            }
            setPowerOn(false);
            isLeisure = true;
            isMsg = lastIsMsg;
        } else {
            Log.e(TAG, "free() err:" + er);
            result = false;
            // On failure running stays true, so the poller keeps going with the restored isMsg
            // setting.
            isMsg = lastIsMsg;
        }
        return result;
    }

    /**
     * 通过串口发送数据给打印机
     *
     * @param content 发送内容
     */
    public void print(byte[] content) {
        // Bytes go out unchanged. A null or empty array is only logged.
        if (content != null && content.length != 0) {
            send(content);
        } else {
            Log.e(TAG, "print() content is null");
        }
    }

    /**
     * 通过串口发送数据给打印机<br/>
     * 默认编码为中文gbk
     *
     * @param content 要发送的字符串
     */
    public void print(String content) {
        if (content != null && content.length() != 0) {
            // Equivalent to print(content, "gbk"). The empty check here only repeats the one in
            // the two-argument overload.
            print(content, "gbk");
        } else {
            Log.e(TAG, "print() content is null");
        }
    }

    /**
     * 通过串口发送数据给打印机
     *
     * @param content     要发送的字符串
     * @param charsetName 要设定的编码表
     */
    public void print(String content, String charsetName) {
        if (content != null && content.length() != 0) {
            // A null or empty charset falls back to gbk. An unknown charset name throws
            // UnsupportedEncodingException, which is caught and printed, so nothing is sent.
            if (charsetName == null || charsetName.isEmpty()) {
                charsetName = "gbk";
            }
            try {
                byte[] send = content.getBytes(charsetName);
                send(send);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "print() content is null");
        }
    }

    /**
     * 通过串口发送数据给打印机
     *
     * @param bitmap   Bitmap 图片
     * @param mode     The mode is an 8-bit value that selects the bit image mode.
     *                 Condition：0<=mode<=1 or 32<=mode<=33
     * @param interval 发送一行数据后的延时时间，毫秒为单位
     */
    public void print(Bitmap bitmap, int mode, int interval) {

        // Any other mode, a null bitmap or an interval under 100 ms makes the call do nothing and
        // log nothing. A single 13 byte is sent before the first band.
        if (bitmap != null && (mode == 0 || mode == 1 || mode == 32 || mode == 33) && interval >= 100) {
            send(new byte[] { 13 });

            // Width is capped at 384 columns, so columns to the right of 384 are never read.
            int width = bitmap.getWidth() > 384 ? 384 : bitmap.getWidth();
            int height = bitmap.getHeight();
            // 图片行数
            int bands = 0;
            // 每列的点数
            int dots = 0;
            // 每列的字节数
            int num = 0;

            // Each band is a strip of 24 rows (3 bytes per column) in modes 32 and 33, or 8 rows
            // (1 byte per column) in modes 0 and 1. Integer division drops any remainder. For
            // example, a height of 100 in mode 33 gives 4 bands, so the last 4 rows are not
            // printed.
            if ((mode == 33) || (mode == 32)) {
                bands = height / 24;
                dots = 24;
                num = 3;
            } else if ((mode == 0) || (mode == 1)) {
                bands = height / 8;
                dots = 8;
                num = 1;
            }
            // Width split into a low and a high byte. For example, 384 gives nL = 128 and nH = 1.
            int nL = width % 256;
            int nH = width / 256;

            byte[] escCom = new byte[] { 0x1B, 0x2A, (byte)mode, (byte)nL, (byte)nH };
            // Layout is the 5 header bytes, then width*num column bytes, then a trailing 10. For
            // example, a width of 384 in mode 33 gives 5 + 1152 + 1 = 1158 bytes. The array is
            // allocated once and reused for every band, and each band overwrites all the column
            // bytes.
            byte[] escData = new byte[escCom.length + width * num + 1];
            for (int i = 0; i < bands && running; i++) {

                int k2 = escCom.length;
                for (int jj = 0; jj < width && running; jj++) {

                    // A lack-of-paper flag set by the poller aborts the whole image after clearing
                    // the printer cache. A busy flag only logs, and the column is still built.
                    if (running && (!isLeisure || isLackofpaper)) {
                        if (isLackofpaper) {
                            Log.e(TAG, "print(Bitmap bitmap,int mode) ==>终止打印图片! 打印机缺纸!");
                            clearCache();
                            return;
                        }
                        if (isLeisure) {
                            break;
                        }
                        Log.e(TAG, "print(Bitmap bitmap,int mode) ==>打印图片! 打印机忙!");
                    }

                    // Bit m of the column goes into byte m/8, most significant bit first. For
                    // example, m = 0 adds 128 to byte 0, and m = 9 adds 64 to byte 1. Each bit is
                    // added at most once, so the addition works like an OR.
                    byte[] eachCol = new byte[num];
                    for (int m = 0; m < dots; m++) {
                        // Row i*dots+m stays below bands*dots, which never exceeds the height, so
                        // getPixel is not asked for a row outside the bitmap.
                        if (px2Byte(jj, i * dots + m, bitmap) == 1) {
                            eachCol[m / 8] = (byte)(eachCol[m / 8] + (byte)(128 >> (m % 8)));
                        }
                    }
                    for (int ii = 0; ii < eachCol.length; ii++) {
                        escData[k2] = eachCol[ii];
                        k2++;
                    }
                }

                // The header is written after the columns, but it occupies the first five bytes
                // that the column loop never touches, so the order does not matter.
                for (int ii = 0; ii < escCom.length; ii++) {
                    escData[ii] = escCom[ii];
                }
                // Ends each band with a 10 byte.
                escData[escData.length - 1] = 10;
                send(escData);

                // The sleep runs after every band, so a 4-band image with the default 500 ms
                // blocks the caller for at least 2 seconds.
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 通过串口发送数据给打印机
     *
     * @param bitmap   Bitmap 图片
     * @param interval 发送一行数据后的延时时间，毫秒为单位
     */
    public void print(Bitmap bitmap, int interval) {
        // Uses mode 33, which takes 24-row bands, and the caller's delay. The delay must still be
        // at least 100 ms, or nothing prints.
        print(bitmap, 33, interval);
    }

    /**
     * 通过串口发送数据给打印机<br/>
     * 发送间隔延时时间为500毫秒
     *
     * @param bitmap Bitmap 图片
     */
    public void print(Bitmap bitmap) {
        // Uses mode 33 with 500 ms between bands.
        print(bitmap, 33, 500);
    }

    /**
     * 打印条形码
     *
     * @param barcodeData 要打印的数据内容
     * @param barcodeType 要打印条形码的类型
     */
    public void print(String barcodeData, BarcodeType barcodeType) throws PrinterBarcodeInvalidException {
        // An empty or null string sends nothing and throws nothing. getBytes uses the platform
        // default charset, so the length checks below count bytes, not characters.
        if (barcodeData != null && barcodeData.length() != 0) {
            int type = 0;
            byte[] data = barcodeData.getBytes();
            int leng = data.length;

            switch (barcodeType) {
                case UPC_A:// (11)
                    if (leng != 11) {
                        throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                    } else if (!StringUtility.isDecimal(barcodeData)) {
                        throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                    }
                    type = 65;
                    break;
                case UPC_E:// (6)
                    if (leng != 6) {
                        throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                    } else if (!StringUtility.isDecimal(barcodeData)) {
                        throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                    }
                    type = 66;
                    break;
                case JAN13_EAN13:// (12)
                    if (leng != 12) {
                        throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                    } else if (!StringUtility.isDecimal(barcodeData)) {
                        throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                    }
                    type = 67;
                    break;
                case JAN8_EAN8:// (7)
                    if (leng != 7) {
                        throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                    } else if (!StringUtility.isDecimal(barcodeData)) {
                        throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                    }
                    type = 68;
                    break;
                case CODE39:// (wild card)
                    for (int i = 0; i < data.length; i++) {
                        int temp = data[i];
                        // Allowed bytes are digits, uppercase letters, space, $, % and the range
                        // 42 to 47 with 44 excluded. A lowercase letter or a comma therefore
                        // throws.
                        if (!((temp >= 48 && temp <= 57)// [0..9]
                                || (temp >= 65 && temp <= 90) // [A..Z]
                                || temp == 32 // space
                                || temp == 36 // $
                                || temp == 37 // %
                                || (temp >= 42 && temp <= 47 && temp != 44)// [*+-./]
                        )) {
                            throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                        }
                    }
                    if (leng > 255) {
                        throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                    }
                    type = 69;
                    break;
                case ITF_Interleaved_2_of_5:// （even）
                    // The length must be even and between 2 and 255. For example, "1234" passes,
                    // while "123" fails on the length test before its digits are checked.
                    if (leng < 2 || leng > 255 || (leng % 2 != 0)) {
                        throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                    } else if (!StringUtility.isDecimal(barcodeData)) {
                        throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                    }
                    type = 70;
                    break;
                case CODABAR_NW_7:// (wild card)
                    // At least 3 bytes are required because the first and last bytes are checked
                    // separately as start and stop characters.
                    if (leng < 3 || leng > 255) {
                        throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                    }
                    // Only the inner bytes are tested against the digit and symbol set. The two
                    // end bytes are tested below.
                    for (int i = 1; i < data.length - 1; i++) {
                        int temp = data[i];
                        if (!((temp >= 48 && temp <= 57)// [0..9]
                                || (temp >= 45 && temp <= 47) // [/.-]
                                || temp == 36 // $
                                || temp == 43 // +
                                || temp == 58 // :
                        )) {
                            throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                        }
                    }

                    // Both end bytes must lie in 65 to 68, the letters A to D. For example,
                    // "A123B" passes, while "1234" fails here.
                    if (data[0] < 65 || data[0] > 68
                            || data[data.length - 1] < 65
                            || data[data.length - 1] > 68) {
                        throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                    }
                    type = 71;
                    break;
                case CODE93:// (wild card)
                    if (leng < 1 || leng > 255) {
                        throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                    }
                    for (int i = 0; i < data.length; i++) {
                        // Bytes are signed, so any byte at or above 0x80 reads as negative and is
                        // rejected. This limits the data to 7-bit characters.
                        if (data[i] < 0 || data[i] > 127) {
                            throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                        }
                    }
                    type = 72;
                    break;
                case CODE128:// (wild card)
                    if (leng < 1 || leng > 255) {
                        throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                    }
                    for (int i = 0; i < data.length; i++) {
                        // Masked to an unsigned value, which lets bytes 193 to 196 pass in
                        // addition to 0 to 127. UCC_EAN128 below applies the same rule.
                        int temp = data[i] & 0xff;
                        if (!((temp >= 0 && temp <= 127) || (temp >= 193 && temp <= 196))) {
                            throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                        }
                    }
                    type = 73;
                    break;
                case UCC_EAN128:// (wild card)
                    if (leng < 1 || leng > 255) {
                        throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                    }
                    for (int i = 0; i < data.length; i++) {
                        int temp = data[i] & 0xff;
                        if (!((temp >= 0 && temp <= 127) || (temp >= 193 && temp <= 196))) {
                            throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                        }
                    }
                    type = 74;
                    break;
            }

            // The command is 0x1D 0x6B, then the type byte, then the length byte, then the data.
            // For example, UPC_A "12345678901" gives 15 bytes, with cmd[2] = 65 and cmd[3] = 11.
            // The 255 limits keep the length within one byte.
            byte[] cmd = new byte[4 + leng];
            cmd[0] = 0x1D;
            cmd[1] = 0x6B;

            cmd[2] = (byte)type;
            cmd[3] = (byte)leng;

            for (int i = 0; i < leng; i++) {
                cmd[i + 4] = data[i];
            }
            send(cmd);
        }
    }

    /**
     * <p>
     * Description:设置打印走纸行数
     * </p>
     *
     * @param n 0<=n<=255
     */
    public void setFeedRow(int n) {
        // A value outside 0 to 255 is ignored silently. The same silent range check guards every
        // setter below.
        if (n >= 0 && n <= 255) {
            byte[] cmd = new byte[3];
            cmd[0] = 0x1B;
            cmd[1] = 0x64;
            cmd[2] = (byte)n;
            send(cmd);
        }
    }

    /**
     * <p>
     * Description:设置打印机的打印行间距
     * </p>
     *
     * @param n 0<=n<=255
     */
    public void setPrintRowSpacing(int n) {
        if (n >= 0 && n <= 255) {
            byte[] cmd = new byte[]{0x1B, 0x33, (byte)n};
            send(cmd);
        }
    }

    /**
     * <p>
     * Description:设置打印左边距
     * </p>
     *
     * @param n 0<= n<=47
     */
    public void setPrintLeftMargin(int n) {
        // The right-margin setter below accepts the same 0 to 47 range.
        if (n >= 0 && n <= 47) {
            byte[] cmd = new byte[]{0x1B, 0x6C, (byte)n};
            send(cmd);
        }
    }

    /**
     * <p>
     * Description:设置打印右边距
     * </p>
     *
     * @param n 0<= n<=47
     */
    public void setPrintRightMargin(int n) {
        if (n >= 0 && n <= 47) {
            byte[] cmd = new byte[]{0x1B, 0x51, (byte)n};
            send(cmd);
        }
    }

    /**
     * 设置字符打印风格
     *
     * @param Italics
     * @param frame
     * @param bold
     * @param width
     * @param height
     * @param reverse
     * @param underline
     */
    public void setPrintCharacterStyle(boolean Italics, boolean frame, boolean bold,
                                       boolean width, boolean height, boolean reverse, boolean underline) {
        int Italics_num, frame_num, bold_num, height_num, width_num, reverse_num, underline_num;
        Italics_num = frame_num = bold_num = height_num = width_num = reverse_num = underline_num = 0;
        // Italics，斜体
        // frame，边框
        // bold，加粗
        // height，高
        // width，宽
        // reverse，反显
        // underline，下划线
        if (Italics == true) {
            Italics_num = 1;
        }
        if (frame == true) {
            frame_num = 1;
        }
        if (bold == true) {
            bold_num = 1;
        }
        if (height == true) {
            height_num = 1;
        }
        if (width == true) {
            width_num = 1;
        }
        if (reverse == true) {
            reverse_num = 1;
        }
        if (underline == true) {
            underline_num = 1;
        }
        // Bits are written most significant first: underline, reverse, width, height, bold, frame,
        // italics, then a fixed 0. The width and height order is the reverse of the parameter
        // order. Bold alone gives "00001000".
        String bits = "" + underline_num + reverse_num + width_num + height_num + bold_num
                + frame_num + Italics_num + "0";
        byte style = StringUtility.BitToByte(bits);
        byte[] cmd = new byte[]{0x1B, 0x21, style};
        send(cmd);
    }

    /**
     * <p>
     * Description:设置打印速度
     * </p>
     *
     * @param n 0<=n<=2
     *          <p>
     *          <li>n  0 普通</li>
     *          <li>n  1 快</li>
     *          <li>n  2 最快</li>
     */
    public void setPrintSpeed(int n) {
        // Only 0, 1 and 2 are sent. Any other value sends nothing.
        if (n >= 0 && n <= 2) {
            byte[] cmdSpeed = new byte[]{0x1C, 0x73, (byte)n};
            send(cmdSpeed);
        }
    }

    /**
     * <p>
     * Description:设置打印灰度等级
     * </p>
     *
     * @param n 1<=n<=8
     */
    public void setPrintGrayLevel(int n) {
        if (n >= 1 && n <= 8) {
            byte[] cmd = new byte[3];
            cmd[0] = 0x1B;
            cmd[1] = 0x6D;
            cmd[2] = (byte)n;
            send(cmd);
        }
    }

    /**
     * Sends a two-byte command and then blocks the calling thread for 800 ms.
     */
    public void restoreDefault() {
        byte[] data = {0x1B, 0x40};

        send(data);

        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>
     * Description:清空缓存
     * </p>
     */
    public void clearCache() {
        // A fixed byte sequence. The call blocks for 1000 ms after sending, and the bitmap print
        // pays that delay before it returns on lack of paper.
        byte[] clearCache = {0x10, 0x14, 0x08, 0x01, 0x03, 0x14, 0x01,
                0x06, 0x02, 0x08};
        send(clearCache);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>
     * Description:设置条形码高度
     * </p>
     *
     * @param height 高度 n=1至255
     */
    public void setBarcodeHeight(int height) {
        if (height >= 1 && height <= 255) {
            byte[] cmdBarcodeHeight = new byte[]{0x1D, 0x68, (byte)height};
            send(cmdBarcodeHeight);
        }
    }

    /**
     * <p>
     * Description:设置条形码的宽度
     * </p>
     *
     * @param width 条形码的宽度 n=1至6
     */
    public void setBarcodeWidth(int width) {
        if (width >= 1 && width <= 6) {
            byte[] cmdBarcodeWidth = new byte[]{0x1D, 0x77, (byte)width};
            send(cmdBarcodeWidth);
        }
    }

    /**
     * <p>
     * Description:设置条形码人可以识别的字符打印的位置
     * </p>
     *
     * @param position n=0不打印,n=1   打印在条形码上方
     *                 n=2 打印在条形码下方,n=3打印在条形码上下方都打印
     */
    public void setBarcodeHRI(int position) {
        if (position >= 0 && position <= 3) {
            // Sends the ASCII digit rather than the raw number. For example, position 2 sends the
            // byte '2' (0x32), not 0x02.
            byte[] cmdHRI = new byte[]{0x1D, 0x48, String.valueOf(position).getBytes()[0]};
            send(cmdHRI);
        }
    }

    /**
     * <p>
     * Description:设置流控协议
     * </p>
     *
     * @param m 48为XON/OFF，49为DTR/DSR流控协议
     */
    private void setFlowControl(int m) {
        // Only 48 and 49 are accepted. The length field 3 counts the three bytes 0x0B, 0x03 and m
        // that follow it.
        if (m == 48 || m == 49) {
            byte[] cmd = new byte[8];
            cmd[0] = 0x1D;
            cmd[1] = 0x28;
            cmd[2] = 0x45;
            cmd[3] = 0x03;
            cmd[4] = 0x00;
            cmd[5] = 0x0B;
            cmd[6] = 0x03;
            cmd[7] = (byte)m;
            send(cmd);
        }
    }

    /**
     * <p>
     * Description:设置波特率（比特率）
     * </p>
     *
     * @param baudRate 波特率
     */
    private void setBaudRate(int baudRate) {
        int tempLen  = String.valueOf(baudRate).length();
        // The length field counts the decimal digits plus the two bytes 0x0B and 0x01. For 115200
        // that is 6 + 2 = 8, giving a 13-byte command: 1D 28 45 08 00 0B 01 followed by the six
        // ASCII digits.
        int length = tempLen + 0x02;

        byte[] len = new byte[2];
        // The second length byte is always 0, which is enough because a decimal int has at most 11
        // characters.
        len[0] = (byte) length;
        len[1] = 0x00;

        char[] digits = String.valueOf(baudRate).toCharArray();// 波特率的ASCII字符
        byte[] cmdBaudRate = new byte[7 + digits.length];
        cmdBaudRate[0] = 0x1D;
        cmdBaudRate[1] = 0x28;
        cmdBaudRate[2] = 0x45;
        cmdBaudRate[3] = len[0];
        cmdBaudRate[4] = len[1];
        cmdBaudRate[5] = 0x0B;
        cmdBaudRate[6] = 0x01;
        for (int i = 0; i < digits.length; i++) {
            cmdBaudRate[7 + i] = (byte)digits[i];
        }
        if (isDebug) {
            for (int i = 0; i < cmdBaudRate.length; i++) {
                Log.e(TAG, "cmdBaudRate[" + i + "]=" + cmdBaudRate[i]);
            }
        }
        send(cmdBaudRate);
        // A fixed 200 ms pause follows the command. init then adds its own reopen at the new rate.
        try {
            Thread.sleep(200);
        } catch (Exception ex) {
        }
    }

    private int receive(byte[] outData) {

        int rc = -1;
        // A null or empty buffer returns -1 without a native call. Otherwise the buffer's full
        // length is offered to PrinterReceive.
        if (outData != null && outData.length > 0) {
            rc = DeviceAPI.getInstance().PrinterReceive(outData, outData.length);
        }
        return rc;
    }

    private int send(byte[] sendData) {
        int rc = -1;
        // Unlike sendData, this path has no isMsg gate, so the poller and the public print methods
        // both use it directly.
        if (sendData != null && sendData.length > 0) {

            if (isDebug) {
                StringBuilder sb = new StringBuilder();
                sb.append("send==>   ");
                try {
                    String hex = "";
                    for (int i = 0; i < sendData.length; i++) {
                        // Each byte is masked to 0 to 255 and padded to two hex digits. For
                        // example, 0x0A logs as "0A" and 0xFF as "FF".
                        hex = Integer.toHexString(0xFF & sendData[i]);// 转成16进制数据
                        if (hex.length() == 1) {
                            hex = "0" + hex;
                        }
                        sb.append(hex.toUpperCase());
                        sb.append(" ");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, sb.toString());
            }

            rc = DeviceAPI.getInstance().PrinterSend(sendData, sendData.length);
        }
        return rc;
    }

    private int sendAndReceive(byte[] sendData, byte[] outData) {
        int rc = -1;
        if (sendData != null && sendData.length > 0 && outData != null && outData.length > 0) {

            if (isDebug) {
                StringBuilder sb = new StringBuilder();
                sb.append("sendAndReceive==>   ");
                try {
                    String hex = "";
                    for (int i = 0; i < sendData.length; i++) {
                        hex = Integer.toHexString(0xFF & sendData[i]);// 转成16进制数据
                        if (hex.length() == 1) {
                            hex = "0" + hex;
                        }
                        sb.append(hex.toUpperCase());
                        sb.append(" ");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, sb.toString());
            }

            // Both lengths come from the arrays themselves, so outData's size caps how much can be
            // read back.
            rc = DeviceAPI.getInstance().PrinterSendAndReceive(sendData, sendData.length, outData, outData.length);
        }
        return rc;
    }

    /**
     * Returns the first line the shell prints for the cat command, or "" if there is no output or
     * an IOException occurs. The caller treats "" as no reading.
     */
    private String checkBusy() {
        OutputStream outputStream = null;
        BufferedReader successResult = null;
        String strResult = "";
        String cmd = "cat /sys/bus/platform/drivers/pca953x/gpio_val";
        Process su = null;
        try {
            su = Runtime.getRuntime().exec("sh");
            outputStream = su.getOutputStream();
            successResult = new BufferedReader(new InputStreamReader(
                    su.getInputStream()));
            if (outputStream != null && successResult != null) {
                // The command and "exit" are written in sequence so the shell ends after printing.
                // readLine then waits for that single line.
                outputStream.write(cmd.getBytes());
                outputStream.write("\n".getBytes());
                outputStream.flush();
                outputStream.write("exit\n".getBytes());
                outputStream.flush();

                String data = successResult.readLine();
                if (data != null && data.length() > 0) {
                    strResult = data;
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "IOException " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (successResult != null) {
                    successResult.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                // The process is destroyed in every case, including after an exception, so each
                // poll leaves no shell behind.
                if (su != null) {
                    su.destroy();
                }
            } catch (Exception e) {
            }
        }
        return strResult;
    }

    private void sendPrinterStatus(byte status) {

        boolean isNORMAL = true;
        if (isDebug) {
            Log.e(TAG, "sendPrinterStatus==> status=" + status);
        }

        // Each of the 8 bits is tested independently, from bit 0 up. Every set bit posts its own
        // status, and several can be posted from one byte. Shifting a negative byte sign-extends,
        // but masking with 0x01 keeps bits 0 to 7 correct.
        if (((status >> 0) & 0x01) == 0x01) {
            Message msg = Message.obtain();
            msg.obj = PrinterStatus.OVERPRESSURE;
            handler.sendMessage(msg);
            isNORMAL = false;
        }
        if (((status >> 1) & 0x01) == 0x01) {
            Message msg = Message.obtain();
            msg.obj = PrinterStatus.PRESSUREAXISOPEN;
            handler.sendMessage(msg);
            isNORMAL = false;
        }
        // Only this bit also updates shared state. A status of 0x04, for example, posts
        // LACKOFPAPER and sets isLackofpaper true, and the next byte without bit 2 clears it.
        if (((status >> 2) & 0x01) == 0x01) {
            Message msg = Message.obtain();
            msg.obj = PrinterStatus.LACKOFPAPER;
            handler.sendMessage(msg);
            isNORMAL = false;
            isLackofpaper = true;
        } else {
            isLackofpaper = false;
        }
        if (((status >> 3) & 0x01) == 0x01) {
            Message msg = Message.obtain();
            msg.obj = PrinterStatus.OVERHEATING;
            handler.sendMessage(msg);
            isNORMAL = false;
        }
        if (((status >> 4) & 0x01) == 0x01) {
            Message msg = Message.obtain();
            msg.obj = PrinterStatus.PAPERSTUCK;
            handler.sendMessage(msg);
            isNORMAL = false;
        }
        if (((status >> 5) & 0x01) == 0x01) {
            Message msg = Message.obtain();
            msg.obj = PrinterStatus.SLICINGERROR;
            handler.sendMessage(msg);
            isNORMAL = false;
        }
        if (((status >> 6) & 0x01) == 0x01) {
            Message msg = Message.obtain();
            msg.obj = PrinterStatus.PAPERFINISH;
            handler.sendMessage(msg);
            isNORMAL = false;
        }
        if (((status >> 7) & 0x01) == 0x01) {
            Message msg = Message.obtain();
            msg.obj = PrinterStatus.CANCELPAPER;
            handler.sendMessage(msg);
            isNORMAL = false;
        }
        // NORMAL needs all 8 bits clear and the printer not busy. A status of 0 read while the
        // printer is busy posts nothing.
        if (isNORMAL && isLeisure) {
            Message msg = Message.obtain();
            msg.obj = PrinterStatus.NORMAL;
            handler.sendMessage(msg);
        }
    }

    /**
     * Bitmap转byte
     *
     * @param x
     * @param y
     * @param bit
     * @return
     */
    private static byte px2Byte(int x, int y, Bitmap bit) {
        byte b;
        // Alpha is ignored. Only the red, green and blue bytes feed the gray value.
        int pixel = bit.getPixel(x, y);
        int red = (pixel & 0x00ff0000) >> 16; // 取高两位
        int green = (pixel & 0x0000ff00) >> 8; // 取中两位
        int blue = pixel & 0x000000ff; // 取低两位
        int gray = RGB2Gray(red, green, blue);
        // Darker than mid-gray prints a dot. Pure red (255, 0, 0) gives gray 76 and prints, while
        // pure white gives 255 and does not.
        if (gray < 128) {
            b = 1;
        } else {
            b = 0;
        }
        return b;
    }

    /**
     * RGB转灰度
     *
     * @param r
     * @param g
     * @param b
     * @return
     */
    private static int RGB2Gray(int r, int g, int b) {
        // Weights sum to 1.0, so the result stays within 0 to 255 after truncation.
        return (int)(0.29900 * r + 0.58700 * g + 0.11400 * b); // 灰度转化公式
    }

    /**
     * Background poller started by init(). While running is true, it reads the busy line and
     * queries printer status about every 100 ms, plus the time the shell call takes. While isMsg
     * is false it only sleeps, which leaves the serial port to the caller.
     */
    private class MessageThread extends Thread {
        /**
         * Each pass reads the busy bit first, then sends the 3-byte status query and decodes the
         * first reply byte. A pass ends with a 100 ms sleep.
         */
        @Override
        public void run() {
            while (running) {
                if (!isMsg) {
                    try {
                        Thread.sleep(100);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // 判断打印机是否正在工作
                String data = checkBusy();
                // Lines of two characters or fewer are ignored, leaving isLeisure and count
                // unchanged for that pass.
                if (data != null && data.length() > 2) {
                    int leng = data.length();
                    // The last two characters are converted with StringUtility.hexString2Bytes,
                    // and bit 2 of the resulting byte is taken as the busy flag.
                    String status = data.substring(leng - 2, leng);
                    byte busyStatus = StringUtility.hexString2Bytes(status)[0];
                    // A busy reading posts UNLEISURED on every pass while it lasts and restarts
                    // the idle count at 0.
                    if ((busyStatus >> 2 & 0x01) == 1) {
                        if (isDebug) {
                            Log.d(TAG, "打印机状态忙: data" + data + " count=" + count + "  isLeisure=false");
                        }
                        Message msg = Message.obtain();
                        msg.obj = PrinterStatus.UNLEISURED;
                        handler.sendMessage(msg);
                        isLeisure = false;
                        count = 0;
                    } else {
                        if (isDebug) {
                            Log.d(TAG, "打印机状态闲: data" + data + " count=" + count + "  isLeisure=false");
                        }
                        count++;
                        if (count == 3) {
                            isLeisure = true;
                            Message msg = Message.obtain();
                            msg.obj = PrinterStatus.LEISURE;
                            handler.sendMessage(msg);
                        }
                    }
                }
                // checkBusy takes the time of a shell call, so isMsg and running are rechecked
                // before the status query to keep it off the port once the caller or free has
                // taken over.
                if (!isMsg) {
                    continue;
                }
                if (!running) {
                    break;
                }
                byte[] statusCommand = {0x10, 0x04, 0x05};
                // Up to 10 bytes can come back, but only reply[0] is decoded. A result of 0 or -1
                // skips decoding and leaves the previous isLackofpaper value in place.
                byte[] reply = new byte[10];

                if (sendAndReceive(statusCommand, reply) > 0) {
                    sendPrinterStatus(reply[0]);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
