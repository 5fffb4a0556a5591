/*
 * Runs the SMS payment screen over the booted game. PaymentCanvas.runPayment blocks until the
 * player leaves, so buy runs it on its own thread. The test thread presses keys or taps on
 * PaymentCanvas.current and waits for PaymentCanvas.state to reach each expected value, and end
 * presses the last key, joins the thread and returns what runPayment returned. setUp clears the
 * DATE record and adLoaded so the flow starts at state 0 unless a test writes a near date.
 * SmsBilling.paid decides whether sending succeeds, and tearDown resets it to false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The SMS payment screen, run over the booted game and driven by keys and taps. */
public class PaymentTest {
    /**
     * The lambda can't assign a local, so the flow thread writes here. Joining in end makes that
     * write visible to the test thread.
     */
    private final boolean[] result = new boolean[1];
    private Thread flow;

    @Before
    public void setUp() throws Exception {
        Harness.boot();
        ImageUtil.writeRecord(Ui.appId + "DATE", "");
        PaymentCanvas.adLoaded = false;
    }

    @After
    public void tearDown() {
        SmsBilling.paid = false;
    }

    /** Starts buying 4000 gold, as the shop does, and waits for the given screen. */
    private void buy(int state) throws Exception {
        flow = new Thread(() -> result[0] = PaymentCanvas.runPayment(Harness.ui.midlet, Harness.ui,
                "兑换4000金币，", 2, 0, true, Ui.appId, "##0601"));
        flow.start();
        Harness.awaitPayment(state);
    }

    private static void tap(int x, int y, int state) throws Exception {
        PaymentCanvas.current.pointerPressed(x, y);
        Harness.awaitPayment(state);
    }

    /** Presses code on the last screen; the flow ends with the game's canvas shown again. */
    private boolean end(int code) throws Exception {
        PaymentCanvas.current.keyPressed(code);
        // The flow must finish within 3 s of the last key.
        flow.join(3000);
        assertFalse(flow.isAlive());
        Display display = Display.getDisplay(Harness.ui.midlet);
        // The display switches back to the game's canvas after the flow returns, so this polls for
        // up to about 1 s.
        for (int i = 0; i < 100 && display.getCurrent() != Harness.ui; i++) {
            Thread.sleep(10);
        }
        assertSame(Harness.ui, display.getCurrent());
        return result[0];
    }

    private static String text(String[] lines) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            all.append(lines[i]);
        }
        return all.toString();
    }

    /**
     * The record reads as two fields around '#', and the count of sent messages comes after the
     * '#'.
     */
    private static String smsRecord() {
        return ImageUtil.readRecord(Ui.appId + "SMS");
    }

    @Test
    public void refusedSmsShowsTheErrorAndEndsUnpaid() throws Exception {
        String record = smsRecord();
        buy(0);
        assertEquals("兑换4000金币，资费2元。", text(PaymentCanvas.adLines));
        // Sending with paid false shows the retry prompt (state 4). Fire goes back to state 1, and
        // -7 returns to state 0, from where -7 ends the flow unpaid with the record unchanged.
        Harness.payKey(-5, 1);
        Harness.payKey(-6, 4);
        assertTrue(text(PaymentCanvas.pendingLines).startsWith("发送错误,是否重试？"));
        Harness.payKey(-5, 1);
        Harness.payKey(-7, 0);
        assertFalse(end(-7));
        assertEquals(record, smsRecord());
    }

    @Test
    public void paidSmsThanksAndCountsOneMoreMessage() throws Exception {
        String record = smsRecord();
        // A missing record counts as 0 messages.
        int count = record == null ? 0 : Integer.parseInt(record.substring(record.indexOf('#') + 1));
        SmsBilling.paid = true;
        buy(0);
        Harness.payKey(-6, 1);
        Harness.payKey(-6, 3);
        assertTrue(text(PaymentCanvas.pendingLines).startsWith("感谢您对游戏的支持"));
        // After the thanks screen, fire ends the flow with true and adds one to the count in the
        // record.
        assertTrue(end(-5));
        assertEquals("0#" + (count + 1), smsRecord());
    }

    @Test
    public void datesThreeDaysApartOrLessAreNear() {
        // 2024 is a leap year, so 2 March is three days after 28 February and near, while 3 March
        // is four days after it and not near. The third case spans a year end in the opposite
        // order of arguments.
        assertTrue(PaymentScreen.isNear(2024, 3, 2, 2024, 2, 28));
        assertFalse(PaymentScreen.isNear(2024, 3, 3, 2024, 2, 28));
        assertTrue(PaymentScreen.isNear(2023, 12, 30, 2024, 1, 2));
        assertFalse(PaymentScreen.isNear(2023, 5, 1, 2024, 5, 1));
    }

    /** A DATE record near today shows the ad; taps scroll it and act as the soft keys. */
    @Test
    public void adShowsNearItsDateAndTapsScrollAndConfirm() throws Exception {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to match the other day fields.
        ImageUtil.writeRecord(Ui.appId + "DATE", now.get(Calendar.YEAR) + "#"
                + (now.get(Calendar.MONTH) + 1) + "#" + now.get(Calendar.DAY_OF_MONTH));
        buy(9);
        String ad = Ui.readText("/ad");
        // The ad lines must join into the last line of /ad, read without the file's final two
        // characters.
        assertEquals(ad.substring(ad.lastIndexOf('\n', ad.length() - 3) + 1, ad.length() - 2),
                text(PaymentCanvas.adLines));
        assertTrue(PaymentCanvas.maxScroll > 0);
        // A tap low on the screen scrolls down one line, and a tap high on it scrolls back to 0.
        PaymentCanvas.current.pointerPressed(120, 250);
        Thread.sleep(100);
        assertEquals(1, PaymentCanvas.scrollOffset);
        PaymentCanvas.current.pointerPressed(120, 50);
        Thread.sleep(100);
        assertEquals(0, PaymentCanvas.scrollOffset);
        // A bottom-left tap moves state 9 to 0 and then 0 to 1. A bottom-right tap goes back to 0,
        // so the flow ends unpaid.
        tap(20, 310, 0);
        tap(20, 310, 1);
        tap(220, 310, 0);
        assertFalse(end(-7));
    }
}
