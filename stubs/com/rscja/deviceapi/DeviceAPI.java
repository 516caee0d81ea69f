/*
 * Stand-in for the handheld terminal and its native driver library (thermal printer on a serial
 * port, ISO14443A RFID module, PSAM slot, BYL card UART). The terminal is not here, so this plain
 * Java class plays it for the library, the tests and the example. Every answer is computed from
 * what it is given: the printer keeps the bytes it receives and answers the status query with its
 * status byte; the card reader reads and debits one card that a caller places in its field.
 */
package com.rscja.deviceapi;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.zip.CRC32;

public class DeviceAPI {

    /** Error status: no card in the field, or its module is off. */
    private static final byte NO_CARD = -3;
    /** Error status: the card holds too little for the debit. */
    private static final byte LOW_BALANCE = -70;
    /** Error status: no debit matches the confirmation. */
    private static final byte NO_DEBIT = -66;

    /** The terminal's POS number and PSAM number. */
    private static final byte[] POS_NO = {0x00, 0x00, 0x20, 0x26, 0x12, 0x16};
    private static final byte[] PSAM_NO = {0x31, 0x00, 0x00, 0x00, 0x05, 0x21};
    /** What the card holds beside its serial, balance and dates. */
    private static final byte[] CITY_CODE = {0x20, 0x00};
    private static final byte[] INDUSTRY_FLAG = {0x00, 0x01};
    private static final byte CARD_FLAG = 0x01;
    private static final byte CHIP_TYPE = 0x01;
    private static final byte CARD_VERSION = 0x02;
    /** Transaction type of a purchase, and the flag of a completed one. */
    private static final byte PURCHASE = 0x06;
    private static final byte DEAL_DONE = 0x00;

    private static DeviceAPI single = null;

    private boolean printerOpen = false;
    private byte printerStatus = 0;
    private final ByteArrayOutputStream printerReceived = new ByteArrayOutputStream();
    private final ArrayDeque<Byte> printerReplies = new ArrayDeque<>();

    private boolean rfidOn = false;
    private boolean psamOn = false;
    private byte[] cardSerial = null;
    private long cardBalance;
    private byte[] cardPurchase;
    private byte[] cardExpiry;
    private byte[] lastDebit = null;

    public static synchronized DeviceAPI getInstance() {
        if (single == null) {
            single = new DeviceAPI();
        }
        return single;
    }

    // ---- printer ----

    public synchronized int PrinterInit(String device, String uart, int baudrate) {
        return PrinterSerialPortOpen(device, uart, baudrate);
    }

    public synchronized int PrinterSerialPortOpen(String device, String uart, int baudrate) {
        printerOpen = true;
        printerReplies.clear();
        return 0;
    }

    public synchronized int PrinterFree(String device) {
        printerOpen = false;
        return 0;
    }

    public synchronized int PrinterSend(byte[] data, int len) {
        if (!printerOpen) {
            return -1;
        }
        printerReceived.write(data, 0, len);
        for (int i = 0; i + 2 < len; i++) {
            if (data[i] == 0x10 && data[i + 1] == 0x04 && data[i + 2] == 0x05) {
                printerReplies.add(printerStatus);
            }
        }
        return len;
    }

    public synchronized int PrinterReceive(byte[] out, int len) {
        if (!printerOpen) {
            return -1;
        }
        int n = 0;
        while (n < len && !printerReplies.isEmpty()) {
            out[n++] = printerReplies.poll();
        }
        return n;
    }

    public synchronized int PrinterSendAndReceive(byte[] data, int len, byte[] out, int outLen) {
        int rc = PrinterSend(data, len);
        return rc < 0 ? rc : PrinterReceive(out, outLen);
    }

    /** Sets the printer's status byte (bit 2: paper out). */
    public synchronized void setPrinterStatus(int status) {
        printerStatus = (byte) status;
    }

    /** Returns the bytes the printer has received since the last call. */
    public synchronized byte[] takePrinterReceived() {
        byte[] data = printerReceived.toByteArray();
        printerReceived.reset();
        return data;
    }

    // ---- card reader ----

    public synchronized int ISO14443A_init() {
        rfidOn = true;
        return 0;
    }

    public synchronized int ISO14443A_free() {
        rfidOn = false;
        return 0;
    }

    public synchronized int PSAM_init() {
        psamOn = true;
        return 0;
    }

    public synchronized int PSAM_free() {
        psamOn = false;
        return 0;
    }

    /** The BYL UART is the link to the card module; here the module answers directly. */
    public synchronized void setBYLUart(String device, String uart, int baudrate) {
    }

    /** Places a card in the field: 8-byte serial, balance in cents, 4-byte BCD dates. */
    public synchronized void placeCard(byte[] serial, long cents, byte[] purchase, byte[] expiry) {
        cardSerial = serial.clone();
        cardBalance = cents;
        cardPurchase = purchase.clone();
        cardExpiry = expiry.clone();
    }

    public synchronized void removeCard() {
        cardSerial = null;
    }

    public synchronized byte[] CardBalance() {
        if (!rfidOn || cardSerial == null) {
            return new byte[]{NO_CARD};
        }
        return ByteBuffer.allocate(14).put((byte) 0).put((byte) 12).putInt((int) cardBalance)
                .put(cardPurchase).put(cardExpiry).array();
    }

    public synchronized byte[] CardConsume(byte[] time, char[] money, String logPath, int log) {
        if (!rfidOn || !psamOn || cardSerial == null) {
            return new byte[]{NO_CARD};
        }
        long amount = 0;
        for (char c : money) {
            amount = (amount << 8) | (c & 0xff);
        }
        if (amount > cardBalance) {
            return new byte[]{LOW_BALANCE};
        }
        ByteBuffer record = ByteBuffer.allocate(58);
        record.put((byte) 0).put((byte) 56).put(Arrays.copyOf(time, 7)).put(POS_NO)
                .put(PSAM_NO, 2, 4).put(cardSerial).put(CITY_CODE).put(CITY_CODE)
                .putInt((int) cardBalance).putInt((int) amount).put(PURCHASE);
        CRC32 tac = new CRC32();
        tac.update(record.array(), 2, record.position() - 2);
        record.putInt((int) tac.getValue()).put(INDUSTRY_FLAG).put(CARD_FLAG).put(cardPurchase)
                .put(cardExpiry).put(CHIP_TYPE).put(DEAL_DONE).put(CARD_VERSION);
        cardBalance -= amount;
        lastDebit = record.array();
        return lastDebit.clone();
    }

    public synchronized byte[] CardConsumeConfirm(byte[] time, char[] dealnum, char[] cardnum) {
        if (lastDebit == null || !Arrays.equals(time, Arrays.copyOfRange(lastDebit, 2, 9))) {
            return new byte[]{NO_DEBIT};
        }
        for (int i = 0; i < 8; i++) {
            if (i >= cardnum.length || (byte) cardnum[i] != lastDebit[19 + i]) {
                return new byte[]{NO_DEBIT};
            }
        }
        return lastDebit.clone();
    }

    /** Forgets the last debit. */
    public synchronized void CleanVar() {
        lastDebit = null;
    }

    public synchronized byte[] getPsamId() {
        if (!psamOn) {
            return new byte[]{NO_CARD};
        }
        return ByteBuffer.allocate(2 + PSAM_NO.length).put((byte) 0).put((byte) PSAM_NO.length)
                .put(PSAM_NO).array();
    }
}
