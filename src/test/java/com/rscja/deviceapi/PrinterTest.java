/*
 * Checks the bytes Printer sends, which the shared DeviceAPI records, and the statuses its polling
 * thread reports through the callback. DeviceAPI keeps its state between tests and each test
 * fetches the printer anew, so setUp points the callback at this test's list and clears the status
 * byte, and tearDown frees the port, turns polling back on and drains the recorded bytes. Byte
 * tests open through openQuiet; polling tests call init so the thread sends status queries, which
 * DeviceAPI answers with its status byte.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.rscja.deviceapi.Printer.BarcodeType;
import com.rscja.deviceapi.Printer.PrinterStatus;
import com.rscja.deviceapi.exception.PrinterBarcodeInvalidException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    private final DeviceAPI api = DeviceAPI.getInstance();
    private final List<PrinterStatus> statuses = new ArrayList<>();
    private Printer printer;

    @Before
    public void setUp() throws Exception {
        printer = Printer.getInstance();
        printer.setPrinterStatusCallBack(statuses::add);
        // Clears status bits such as 0x04 or 0xFF left by an earlier test.
        api.setPrinterStatus(0);
    }

    @After
    public void tearDown() {
        printer.free();
        printer.setPrinterStatusCallBackEnable(true);
        api.takePrinterReceived();
    }

    /** Opens the printer with status polling off, so only the job's own bytes reach it. */
    private void openQuiet() {
        printer.setPrinterStatusCallBackEnable(false);
        assertTrue(printer.init());
        api.takePrinterReceived();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static boolean pollingAlive() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().endsWith("Printer$MessageThread"));
    }

    private void awaitStatus(PrinterStatus status) throws InterruptedException {
        // Each round sleeps 50 ms and runs what is queued on the main looper, so a report
        // delivered through it reaches the list; 100 rounds allow about five seconds.
        for (int i = 0; i < 100 && !statuses.contains(status); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no " + status + " in " + statuses, statuses.contains(status));
    }

    @Test
    public void initSwitchesTo115200AndPolls_freeStops() throws Exception {
        assertTrue(printer.init());
        byte[] sent = api.takePrinterReceived();
        // 13 bytes ending in the ASCII digits 115200, expected at the very start of what init
        // sends.
        byte[] baud = bytes(0x1D, 0x28, 0x45, 0x08, 0x00, 0x0B, 0x01, '1', '1', '5', '2', '0', '0');
        assertArrayEquals(baud, Arrays.copyOf(sent, baud.length));
        assertTrue(pollingAlive());

        assertTrue(printer.free());
        Thread.sleep(300);
        assertFalse(pollingAlive());
    }

    @Test
    public void printTextSendsEncodedBytes() {
        openQuiet();
        printer.print("打印abc");
        // Text without a charset goes out as GBK; a charset name overrides that, and empty text or
        // an empty array sends nothing.
        assertArrayEquals("打印abc".getBytes(Charset.forName("GBK")), api.takePrinterReceived());
        printer.print("打印", "UTF-8");
        assertArrayEquals("打印".getBytes(Charset.forName("UTF-8")), api.takePrinterReceived());
        printer.print(bytes(1, 2, 3));
        assertArrayEquals(bytes(1, 2, 3), api.takePrinterReceived());
        printer.print("");
        printer.print(new byte[0]);
        assertEquals(0, api.takePrinterReceived().length);
    }

    @Test
    public void printBitmapSendsBandsOfDarkPixels() {
        // Black at (0,0) and (1,23), red at (0,10), yellow at (1,22): only the black and red
        // pixels are expected to print.
        Bitmap bitmap = Bitmap.createBitmap(2, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(0, 10, Color.RED);
        bitmap.setPixel(1, 23, Color.BLACK);
        bitmap.setPixel(1, 22, Color.YELLOW);
        openQuiet();

        printer.print(bitmap, 33, 100);
        // Mode 33: 0x0D, then 0x1B 0x2A 33 and width 2 as low and high bytes, then three bytes per
        // column with row 0 as the top bit, so column 0 is 0x80 (row 0), 0x20 (row 10), 0x00 and
        // column 1 ends in 0x01 (row 23); a closing 0x0A.
        assertArrayEquals(bytes(0x0D, 0x1B, 0x2A, 33, 2, 0, 0x80, 0x20, 0x00, 0x00, 0x00, 0x01, 0x0A),
                api.takePrinterReceived());

        printer.print(bitmap, 0, 100);
        // Mode 0 packs eight rows per byte, so the 24 rows need three bands, each its own 0x1B
        // 0x2A 0 command with one byte per column and a 0x0A; one 0x0D starts the job.
        ByteArrayOutputStream eightDot = new ByteArrayOutputStream();
        eightDot.writeBytes(bytes(0x0D));
        eightDot.writeBytes(bytes(0x1B, 0x2A, 0, 2, 0, 0x80, 0x00, 0x0A));
        eightDot.writeBytes(bytes(0x1B, 0x2A, 0, 2, 0, 0x20, 0x00, 0x0A));
        eightDot.writeBytes(bytes(0x1B, 0x2A, 0, 2, 0, 0x00, 0x01, 0x0A));
        assertArrayEquals(eightDot.toByteArray(), api.takePrinterReceived());

        // Mode 2, and 99 in place of 100, send nothing.
        printer.print(bitmap, 2, 100);
        printer.print(bitmap, 33, 99);
        assertEquals(0, api.takePrinterReceived().length);
    }

    @Test
    public void printBarcodeSendsGsK() throws Exception {
        openQuiet();
        // Each sample is expected as 0x1D 0x6B, the type byte beside it, the length in one byte,
        // then the data.
        Object[][] valid = {
                {BarcodeType.UPC_A, "01234567890", 65},
                {BarcodeType.UPC_E, "012345", 66},
                {BarcodeType.JAN13_EAN13, "012345678901", 67},
                {BarcodeType.JAN8_EAN8, "0123456", 68},
                {BarcodeType.CODE39, "AB-12 $%*+./", 69},
                {BarcodeType.ITF_Interleaved_2_of_5, "1234", 70},
                {BarcodeType.CODABAR_NW_7, "A12$+:-./B", 71},
                {BarcodeType.CODE93, "abc{}", 72},
                {BarcodeType.CODE128, "Code-128", 73},
                {BarcodeType.UCC_EAN128, "0101234", 74},
        };
        for (Object[] v : valid) {
            String data = (String) v[1];
            printer.print(data, (BarcodeType) v[0]);
            ByteArrayOutputStream cmd = new ByteArrayOutputStream();
            cmd.writeBytes(bytes(0x1D, 0x6B, (Integer) v[2], data.length()));
            cmd.writeBytes(data.getBytes());
            assertArrayEquals(v[0].toString(), cmd.toByteArray(), api.takePrinterReceived());
        }
    }

    @Test
    public void barcodeRulesRejectBadLengthAndCharacters() {
        openQuiet();
        // Rejected: UPC_A with 10 digits or a letter, UPC_E with 5, EAN13 ending in X, EAN8 with
        // 8, CODE39 lowercase or a comma, ITF with 3 digits or a letter, CODABAR AB, A1E and 1234,
        // and 256 characters, too many for one length byte.
        Object[][] invalid = {
                {BarcodeType.UPC_A, "0123456789"},
                {BarcodeType.UPC_A, "0123456789A"},
                {BarcodeType.UPC_E, "01234"},
                {BarcodeType.JAN13_EAN13, "01234567890X"},
                {BarcodeType.JAN8_EAN8, "01234567"},
                {BarcodeType.CODE39, "abc"},
                {BarcodeType.CODE39, "A,B"},
                {BarcodeType.ITF_Interleaved_2_of_5, "123"},
                {BarcodeType.ITF_Interleaved_2_of_5, "12A4"},
                {BarcodeType.CODABAR_NW_7, "AB"},
                {BarcodeType.CODABAR_NW_7, "A1E"},
                {BarcodeType.CODABAR_NW_7, "1234"},
                {BarcodeType.CODE93, "x".repeat(256)},
                {BarcodeType.CODE128, "x".repeat(256)},
                {BarcodeType.UCC_EAN128, "x".repeat(256)},
        };
        for (Object[] v : invalid) {
            try {
                printer.print((String) v[1], (BarcodeType) v[0]);
                fail(v[0] + " accepted " + v[1]);
            } catch (PrinterBarcodeInvalidException expected) {
            }
        }
        assertEquals(0, api.takePrinterReceived().length);
    }

    @Test
    public void layoutSettersSendTheirCommands() {
        openQuiet();
        printer.setFeedRow(3);
        printer.setPrintRowSpacing(30);
        printer.setPrintLeftMargin(47);
        printer.setPrintRightMargin(5);
        printer.setPrintCharacterStyle(false, false, true, false, false, false, true);
        printer.setPrintSpeed(2);
        printer.setPrintGrayLevel(8);
        printer.setBarcodeHeight(255);
        printer.setBarcodeWidth(1);
        printer.setBarcodeHRI(2);
        printer.restoreDefault();
        printer.clearCache();
        // Each setter's value follows its two-byte command as one byte, in call order; the style
        // flags give 0x88, setBarcodeHRI sends the ASCII digit '2', restoreDefault sends 0x1B 0x40
        // and clearCache a fixed ten-byte sequence.
        assertArrayEquals(bytes(0x1B, 0x64, 3, 0x1B, 0x33, 30, 0x1B, 0x6C, 47, 0x1B, 0x51, 5,
                0x1B, 0x21, 0x88, 0x1C, 0x73, 2, 0x1B, 0x6D, 8, 0x1D, 0x68, 255, 0x1D, 0x77, 1,
                0x1D, 0x48, '2', 0x1B, 0x40, 0x10, 0x14, 0x08, 0x01, 0x03, 0x14, 0x01, 0x06, 0x02, 0x08),
                api.takePrinterReceived());

        // Each value here lies outside what its setter accepts and sends nothing; the first block
        // shows left margin 47, speed 2, gray level 8, height 255, width 1 and HRI 2 still pass.
        printer.setFeedRow(256);
        printer.setPrintRowSpacing(-1);
        printer.setPrintLeftMargin(48);
        printer.setPrintRightMargin(48);
        printer.setPrintSpeed(3);
        printer.setPrintGrayLevel(0);
        printer.setBarcodeHeight(0);
        printer.setBarcodeWidth(7);
        printer.setBarcodeHRI(4);
        assertEquals(0, api.takePrinterReceived().length);
    }

    @Test
    public void pollingReportsStatusUntilDisabled() throws Exception {
        assertTrue(printer.init());
        // Status byte 0 reports NORMAL; with bit 2 set (0x04) the later polls report LACKOFPAPER.
        awaitStatus(PrinterStatus.NORMAL);

        api.setPrinterStatus(0x04);
        awaitStatus(PrinterStatus.LACKOFPAPER);

        printer.setPrinterStatusCallBackEnable(false);
        // Delivers reports queued before polling stopped, so after clearing, 400 ms of waiting
        // shows whether any new report still comes.
        shadowOf(Looper.getMainLooper()).idle();
        statuses.clear();
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), statuses);
    }

    @Test
    public void statusBitsMapToTheirStatuses() throws Exception {
        api.setPrinterStatus(0xFF);
        assertTrue(printer.init());
        awaitStatus(PrinterStatus.CANCELPAPER);
        // With 0xFF set before init, the first report is expected as these eight statuses in this
        // order, and NORMAL never.
        List<PrinterStatus> firstReport = statuses.subList(0, 8);
        assertEquals(List.of(PrinterStatus.OVERPRESSURE, PrinterStatus.PRESSUREAXISOPEN,
                PrinterStatus.LACKOFPAPER, PrinterStatus.OVERHEATING, PrinterStatus.PAPERSTUCK,
                PrinterStatus.SLICINGERROR, PrinterStatus.PAPERFINISH, PrinterStatus.CANCELPAPER),
                firstReport);
        assertFalse(statuses.contains(PrinterStatus.NORMAL));
    }

    @Test
    public void rawIoIsRefusedWhilePolling() {
        assertTrue(printer.init());
        byte[] query = bytes(0x10, 0x04, 0x05);
        byte[] out = new byte[4];
        assertEquals(-1, printer.sendData(query));
        assertEquals(-1, printer.receiveData(out));
        assertEquals(-1, printer.sendAndReceiveData(query, out));

        printer.setPrinterStatusCallBackEnable(false);
        api.setPrinterStatus(0x04);
        // With polling off, DeviceAPI queues its status byte for each 0x10 0x04 0x05 it receives:
        // the combined call returns one byte 0x04, sendData the 3 bytes sent, and receiveData the
        // reply that send queued.
        assertEquals(1, printer.sendAndReceiveData(query, out));
        assertEquals(0x04, out[0]);
        assertEquals(3, printer.sendData(query));
        out[0] = 0;
        assertEquals(1, printer.receiveData(out));
        assertEquals(0x04, out[0]);
    }
}
