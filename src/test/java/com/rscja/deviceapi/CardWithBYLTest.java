/*
 * Checks CardWithBYL against the card reader of the shared DeviceAPI: balance, debit,
 * confirmation, PSAM id, error texts and hex helpers. DeviceAPI keeps the balance and the last
 * debit between tests, so setUp places a fresh 12.34 card and opens the modules each time, and
 * tearDown forgets the debit and closes them.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardWithBYLTest {

    /**
     * Its hex, 0102030400BC614E, is expected at index 3 of a debit; the date bytes read back as
     * 20240101 and 20291231.
     */
    private static final byte[] SERIAL = {0x01, 0x02, 0x03, 0x04, 0x00, (byte) 0xBC, 0x61, 0x4E};
    private static final byte[] PURCHASE = {0x20, 0x24, 0x01, 0x01};
    private static final byte[] EXPIRY = {0x20, 0x29, 0x12, 0x31};

    private final DeviceAPI api = DeviceAPI.getInstance();
    private CardWithBYL card;

    @Before
    public void setUp() throws Exception {
        api.placeCard(SERIAL, 1234, PURCHASE, EXPIRY);
        card = CardWithBYL.getInstance();
        assertTrue(card.init());
    }

    @After
    public void tearDown() {
        card.cleanFaultCard();
        card.free();
    }

    @Test
    public void initSwitchesModulesOn_freeSwitchesThemOff() {
        assertEquals("12.34", card.getBalance()[0]);
        assertTrue(card.free());
        assertNull(card.getBalance());
        assertNull(card.getPsamCardID());
    }

    @Test
    public void getBalanceReadsTheCard() {
        assertArrayEquals(new String[]{"12.34", "20240101", "20291231"}, card.getBalance());
        api.removeCard();
        assertNull(card.getBalance());
    }

    @Test
    public void consumeDebitsTheCard() {
        String[] r = card.Consume(1.5f);
        // A debit gives 18 fields: index 0 the 14-digit time, 1 the POS number, 2 the PSAM
        // number's last four bytes, 6 the balance before, 7 the amount, 9 eight hex digits, 12
        // both dates.
        assertEquals(18, r.length);
        assertTrue(r[0], r[0].matches("20\\d{12}"));
        assertEquals("000020261216", r[1]);
        assertEquals("00000521", r[2]);
        assertEquals("0102030400BC614E", r[3]);
        assertEquals("12.34", r[6]);
        assertEquals("1.5", r[7]);
        assertEquals(8, r[9].length());
        assertEquals("2024010120291231", r[12]);
        assertEquals("U27856341200", r[16]);
        assertEquals("0", r[17]);
        // 1234 minus 150 cents leaves 1084, shown as 10.84.
        assertEquals("10.84", card.getBalance()[0]);
    }

    @Test
    public void consumeRefusesTooLittleBalanceAndNoCard() {
        // 12.35 is one cent above the balance, so the debit is refused as a one-element array and
        // the balance stays.
        assertArrayEquals(new String[]{"余额不足(-70)"}, card.Consume(12.35f));
        assertEquals("12.34", card.getBalance()[0]);
        api.removeCard();
        assertArrayEquals(new String[]{"请重新刷卡(-3)"}, card.Consume(1f));
    }

    @Test
    public void cardNumberCarriesItsCheckDigit() {
        api.placeCard(new byte[]{0, 0, 0, 0, 0, 0, 0, 1}, 100, PURCHASE, EXPIRY);
        // Another serial gives another card number at index 16; its 100 cents cover the 0.01
        // debit.
        assertEquals("U80100000000", card.Consume(0.01f)[16]);
    }

    @Test
    public void confirmReturnsTheLastDebit() {
        String[] r = card.Consume(1f);
        String data = card.cardConsumeConfirm(r[0], "0001", r[3]);
        // The confirmed record's hex starts with time, POS number, PSAM number and serial; a wrong
        // time or serial gives (-66) without text.
        assertTrue(data, data.startsWith(r[0] + r[1] + r[2] + r[3]));
        assertEquals("(-66)", card.cardConsumeConfirm("20000101000000", "0001", r[3]));
        assertEquals("(-66)", card.cardConsumeConfirm(r[0], "0001", "0102030400000000"));
    }

    @Test
    public void cleanFaultCardForgetsTheLastDebit() {
        String[] r = card.Consume(1f);
        card.cleanFaultCard();
        assertEquals("(-66)", card.cardConsumeConfirm(r[0], "0001", r[3]));
    }

    @Test
    public void getPsamCardIdGivesSixBytes() {
        assertEquals("310000000521", card.getPsamCardID());
    }

    @Test
    public void messagesAndHexHelpers() {
        assertEquals("余额不足(-50)", card.getMessage(-50));
        assertEquals("请重新刷卡(-84)", card.getMessage(-84));
        assertEquals("扣款失败，再刷一次(-61)", card.getMessage(-61));
        assertEquals("扣款失败，联系公共交通卡客服(-65)", card.getMessage(-65));
        assertEquals("不在有效期(-213)", card.getMessage(-213));
        assertEquals("请重刷故障卡(-66)", card.getMessage(-66));
        assertEquals("无效卡(-72)", card.getMessage(-72));
        assertEquals("扣款失败(1)", card.getMessage(1));
        // Only the first len bytes count: 0x0A and 0xFF give 0AFF, the 0x01 is left out.
        assertEquals("0AFF", CardWithBYL.bytesToHexString(new byte[]{0x0A, (byte) 0xFF, 0x01}, 2));
        assertEquals("FF", CardWithBYL.byte2HexString((byte) -1));
        assertEquals("0A", CardWithBYL.byte2HexString((byte) 10));
    }
}
