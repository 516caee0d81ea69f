/*
 * The library's example: what an app on the terminal does with the printer and the card reader,
 * run under Robolectric on the DeviceAPI stand-in. It prints what comes back and asserts nothing.
 * Run: mvn -q test -Dtest=Example
 */
package com.rscja.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.rscja.deviceapi.CardWithBYL;
import com.rscja.deviceapi.DeviceAPI;
import com.rscja.deviceapi.Printer;
import com.rscja.utility.StringUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Printer printer = Printer.getInstance();
        printer.setPrinterStatusCallBack(status -> System.out.println("printer status: " + status));
        System.out.println("printer init: " + printer.init());
        printer.print("Hello, terminal\n");
        // Twelve digits is the length PrinterTest accepts for JAN13_EAN13; other data throws
        // PrinterBarcodeInvalidException, which run passes on.
        printer.print("690123456789", Printer.BarcodeType.JAN13_EAN13);
        // A white image with a black diagonal; its 24 rows fill one band of mode 33, three bytes
        // per column as PrinterTest shows.
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int i = 0; i < 24; i++) {
            bitmap.setPixel(i, i, Color.BLACK);
        }
        printer.print(bitmap, 33, 100);
        printer.setFeedRow(3);
        // Runs the tasks queued on the Robolectric main looper, so status reports posted there
        // print before free.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("printer free: " + printer.free());
        // Drains every byte sent since init, status queries included, and shows it as uppercase
        // hex.
        System.out.println("printer received: "
                + StringUtility.bytes2HexString(DeviceAPI.getInstance().takePrinterReceived()));

        // A card must be in the field before getBalance or Consume: 1234 cents, read back as
        // 12.34, with BCD purchase and expiry dates.
        DeviceAPI.getInstance().placeCard(new byte[]{0x01, 0x02, 0x03, 0x04, 0x00, (byte) 0xBC, 0x61, 0x4E},
                1234, new byte[]{0x20, 0x24, 0x01, 0x01}, new byte[]{0x20, 0x29, 0x12, 0x31});
        CardWithBYL card = CardWithBYL.getInstance();
        System.out.println("card init: " + card.init());
        System.out.println("balance: " + Arrays.toString(card.getBalance()));
        String[] debit = card.Consume(1.5f);
        System.out.println("consume: " + Arrays.toString(debit));
        // Confirm is matched on the debit's time at index 0 and serial hex at index 3; the next
        // balance reads 10.84.
        System.out.println("confirm: " + card.cardConsumeConfirm(debit[0], "0001", debit[3]));
        System.out.println("psam: " + card.getPsamCardID());
        System.out.println("balance: " + Arrays.toString(card.getBalance()));
        System.out.println("card free: " + card.free());
    }
}
