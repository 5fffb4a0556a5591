/*
 * Drives the shop, gift packs, cost notices and paid offers through simulated key presses on a
 * running game, while SmsBilling.paid decides whether each simulated SMS payment succeeds.
 * GameState.instance is static, so setUp boots a new game only once and then brings every test
 * back to the player's battle turn; tearDown turns paid off again. The helpers work together:
 * answer plays the payment screen, offer runs a blocking offer call on its own thread while answer
 * drives that screen, saved reads the RMS save record so autosaves can be detected, and amount
 * totals an item id. Most tests run an action refused first, to show nothing changes, and then
 * paid, to show it applies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The shop (0 in battle), the gift packs, the two-step SMS notices and the paid offers. */
public class ShopTest {
    /**
     * The running game, re-read from GameState.instance on each pass of setUp's loop; tests read
     * and change its units and items directly.
     */
    private GameState game;

    /** A game on the player's turn in battle, popups closed. */
    @Before
    public void setUp() throws Exception {
        // Boots only while no game exists, so later tests reuse the same game and only the reset
        // and polling below run.
        if (GameState.instance == null) {
            // 开始游戏 from the main menu, then past the intro: a new game.
            Harness.bootToMenu();
            // Up to five fire presses while state stays 21 get past the intro, and one more press
            // starts the game.
            for (int i = 0; i < 5 && GameState.state == 21; i++) {
                Harness.press(-5);
            }
            Harness.press(-5);
        }
        // Empties the DATE record and clears adLoaded before every test, so values set by an
        // earlier test do not carry over.
        ImageUtil.writeRecord(Ui.appId + "DATE", "");
        PaymentCanvas.adLoaded = false;
        // Each of up to 600 passes takes one action: fire on screen 15 or on any overlay, the
        // right soft key on screens 84 to 114, otherwise one frame; the loop returns once screen
        // 16 is up, in phase 1, on the player's turn, with no overlay.
        for (int i = 0; i < 600; i++) {
            game = GameState.instance;
            if (game != null && GameState.screenId == 16 && game.phase == 1 && game.playerTurn && GameState.overlay == null) {
                return;
            }
            if (game != null && (GameState.screenId == 15 || GameState.overlay != null)) {
                Harness.press(-5);
            } else if (game != null && GameState.screenId > 83 && GameState.screenId < 115) {
                Harness.press(-7);
            } else {
                Harness.frames(1);
            }
        }
        fail("no player's turn");
    }

    @After
    public void tearDown() {
        // Turns paid off even when a test fails midway, so the next test does not pay without
        // meaning to.
        SmsBilling.paid = false;
    }

    /**
     * Answers the payment screen as a player: fire to the SMS prompt, left soft key sends; paid,
     * confirm the thanks; refused, confirm the error and back out with the right soft key.
     */
    private static void answer(boolean paid) throws Exception {
        // Set before the screen appears, so the stub's send returns this answer when the offer
        // sends.
        SmsBilling.paid = paid;
        Harness.awaitPayment(0);
        Harness.payKey(-5, 1);
        // The second payKey argument is 3 after a paid send and 4 after a refused one.
        Harness.payKey(-6, paid ? 3 : 4);
        if (!paid) {
            Harness.payKey(-5, 1);
            Harness.payKey(-7, 0);
        }
        // Fire confirms the thanks; the right soft key backs out of the error. The loop then waits
        // up to 300 × 10 ms for the canvas to close, and two frames let the game apply the result.
        PaymentCanvas.current.keyPressed(paid ? -5 : -7);
        for (int i = 0; i < 300 && PaymentCanvas.current != null; i++) {
            Thread.sleep(10);
        }
        Harness.frames(2);
    }

    /** Runs an offer on its own thread, as the game's loop would, and answers its payment. */
    private static void offer(Runnable call, boolean paid) throws Exception {
        // Offer calls block until their payment is answered, so the call runs here while answer
        // drives the screen from the test thread; after a 3 s join, a live thread means the offer
        // hung.
        Thread thread = new Thread(call);
        thread.start();
        answer(paid);
        thread.join(3000);
        assertFalse(thread.isAlive());
    }

    /** The save record in RMS. */
    private static byte[] saved() throws Exception {
        // Passing true creates the store if it is missing rather than failing; record 1 is the
        // save, null means nothing saved yet, and the store is closed even if reading throws.
        RecordStore store = RecordStore.openRecordStore(Ui.storePrefix + "Game", true);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Sums value over every item with this id, 0 if there is none; stacks of id 100 holding 3 and
     * 2 give 5.
     */
    private int amount(int id) {
        int n = 0;
        for (int i = 0; i < game.items.size(); i++) {
            SpawnEvent item = (SpawnEvent) game.items.elementAt(i);
            n += item.id == id ? item.value : 0;
        }
        return n;
    }

    @Test
    public void zeroOpensTheShopAndABoostIsPaidThroughThePaymentScreen() throws Exception {
        // Key code 48 is the '0' key, which opens the shop, screen 85.
        Harness.press(48);
        assertEquals(85, GameState.screenId);
        Harness.press(-1);
        assertEquals(1, PaidPromoMenu.menuIndex);
        Harness.press(-2);
        Harness.press(-5);
        assertEquals(84, GameState.screenId);
        Harness.screen();
        // Taken before the refused attempt, so the gold check shows refusal changes nothing.
        long gold = GameState.gold;
        Harness.press(-5);
        answer(false);
        assertEquals("信息发送失败，请重新发送。", GameState.noticeText);
        assertEquals(gold, GameState.gold);
        Harness.press(-5);
        assertEquals(84, GameState.screenId);
        // Read after the refusal, so the comparison below reflects only the paid purchase's
        // autosave.
        byte[] save = saved();
        Harness.press(-5);
        answer(true);
        assertEquals("增加4000金币！自动保存完毕", GameState.noticeText);
        assertEquals(gold + 4000, GameState.gold);
        assertFalse(Arrays.equals(save, saved()));
        Harness.press(-5);
        // Two right soft presses back out from 84 to 85 to 16, and the empty stack shows each
        // pushed screen was popped.
        Harness.press(-7);
        assertEquals(85, GameState.screenId);
        Harness.press(-7);
        assertEquals(16, GameState.screenId);
        assertEquals(0, GameState.screenStack.size());
    }

    /** 等级提升 up to a cap: the cap's cost notice stays up, not the success text over it. */
    @Test
    public void levelBoostReachingTheCapKeepsItsCostNotice() throws Exception {
        // One level below the cap, so the paid boost lands exactly on it and brings up the cap's
        // cost notice.
        Fighter capped = (Fighter) game.units.elementAt(0);
        capped.sealed = false;
        Fighter.setLevel(capped, Fighter.levelCap(capped.typeId) - 1);
        Harness.press(48);
        Harness.press(-5);
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-5);
        answer(true);
        assertTrue(PaidPromoMenu.noticeShown);
        assertTrue(GameState.noticeText.startsWith("您的战士《"));
        // Dismissing that notice buys nothing, so sealed stays false.
        Harness.press(-7);
        assertEquals(16, GameState.screenId);
        assertFalse(capped.sealed);
    }

    @Test
    public void giftPackNeedsItsSpendThenArrivesOnce() throws Exception {
        Harness.press(48);
        Harness.press(-2);
        Harness.press(-5);
        assertEquals(113, GameState.screenId);
        Harness.press(-1);
        // With a count of 2 the claim is refused; raising it to 3 lets the same claim succeed.
        PaidPromoMenu.purchaseCount = 2;
        PaidPromoMenu.gift1Claimed = false;
        Harness.screen();
        Harness.press(-5);
        assertEquals(114, GameState.screenId);
        Harness.press(-5);
        assertEquals("您的消费总额不足#6/元！", GameState.noticeText);
        Harness.press(-5);
        PaidPromoMenu.purchaseCount = 3;
        long gold = GameState.gold;
        int ore = amount(100);
        int wood = amount(101);
        Harness.press(-5);
        assertEquals("成功领取！", GameState.noticeText);
        assertEquals(gold + 2000, GameState.gold);
        assertEquals(ore + 5, amount(100));
        assertEquals(wood + 5, amount(101));
        // Besides 2000 gold and 5 each of ids 100 and 101, the pack adds some of id 4 and marks
        // itself claimed.
        assertTrue(amount(4) > 0);
        assertTrue(PaidPromoMenu.gift1Claimed);
        Harness.press(-5);
        Harness.screen();
        // A second claim shows the already-claimed notice and adds no gold.
        Harness.press(-5);
        assertEquals("#6元大礼包/已经领取：）", GameState.noticeText);
        assertEquals(gold + 2000, GameState.gold);
        Harness.press(-5);
        // Three right soft presses back out of 114, 113 and 85 to the battle.
        Harness.press(-7);
        Harness.press(-7);
        Harness.press(-7);
        assertEquals(16, GameState.screenId);
    }

    @Test
    public void twoStepNoticeSendsOneMessageAndAppliesOnlyWhenPaid() throws Exception {
        Fighter capped = (Fighter) game.units.elementAt(0);
        capped.sealed = false;
        // Already at the cap, so levelUp brings up the cost notice; an index above 0 means other
        // text comes before the cost line.
        Fighter.setLevel(capped, Fighter.levelCap(capped.typeId));
        GameState.showNotice("战斗胜利！");
        game.levelUp();
        assertTrue(GameState.noticeText.indexOf("资费2元。需发送1条扣费短信。") > 0);
        Harness.screen();
        Harness.press(-1);
        assertEquals(15, GameState.screenId);
        // Backing out of screen 15 clears levelCapTarget, so the dismissed offer leaves nothing
        // pending.
        Harness.press(-7);
        assertEquals(16, GameState.screenId);
        assertNull(PaidPromoMenu.levelCapTarget);
        int count = PaidPromoMenu.purchaseCount;
        PaidPromoMenu.showLevelCapNotice(game, capped);
        // With paid still false, fire reports the send failure, leaves the unit sealed false and
        // adds no purchase.
        Harness.press(-5);
        assertEquals("信息发送失败，请重新发送。", GameState.noticeText);
        assertFalse(capped.sealed);
        assertEquals(count, PaidPromoMenu.purchaseCount);
        Harness.press(-5);
        assertEquals(16, GameState.screenId);

        SmsBilling.paid = true;
        byte[] save = saved();
        PaidPromoMenu.showLevelCapNotice(game, capped);
        // Now paid, the left soft key lifts the cap, counts one purchase, resets sentCount to 0
        // and autosaves.
        Harness.press(-6);
        assertTrue(capped.sealed);
        assertTrue(GameState.noticeText.endsWith("的等级上限已经解除！"));
        assertEquals(count + 1, PaidPromoMenu.purchaseCount);
        assertEquals(0, PaidPromoMenu.sentCount);
        assertFalse(Arrays.equals(save, saved()));
        Harness.press(-5);

        long gold = GameState.gold;
        PaidPromoMenu.showSkillFullNotice();
        // Key code 53 is the '5' key; with paid still on, it grants 1000 gold and ends
        // skillLearning.
        Harness.press(53);
        assertEquals(gold + 1000, GameState.gold);
        assertFalse(PaidPromoMenu.skillLearning);

        // Both flags are set and the notice text shown by hand, so fire takes the no-encounter
        // purchase path.
        PaidPromoMenu.noEncounterStarted = true;
        PaidPromoMenu.noticeShown = true;
        GameState.showNotice("*永久开启不遇敌/，可随意控制是否遇敌，");
        Harness.press(-5);
        assertTrue(game.noEncounter);
        assertEquals("已经成功开启不遇敌功能！自动保存完毕", GameState.noticeText);
        Harness.press(-5);

        int items = game.items.size();
        // Offer 40 adds one item priced at 3500 or more; the three paid purchases after the cap
        // lift raise the count by three in total.
        PaidPromoMenu.handlePromoPurchase(40, game);
        assertTrue(GameState.noticeText.startsWith("#随机获得极品装备一件/，资费2元。"));
        Harness.press(-5);
        assertEquals(items + 1, game.items.size());
        SpawnEvent card = (SpawnEvent) game.items.lastElement();
        assertTrue(SpawnEvent.priceOf(card.id, game) >= 3500);
        assertTrue(GameState.noticeText.startsWith("获得了"));
        assertEquals(count + 4, PaidPromoMenu.purchaseCount);
    }

    @Test
    public void offersChangeNothingRefusedAndApplyPaid() throws Exception {
        final Fighter fallen = game.allies[0];
        // Refused, the ally stays down at 0 hp; paid, it returns alive at full hp.
        fallen.alive = false;
        offer(() -> PaidPromoMenu.offerRevive(game, fallen), false);
        assertFalse(fallen.alive);
        assertEquals(0, fallen.hp);
        offer(() -> PaidPromoMenu.offerRevive(game, fallen), true);
        assertTrue(fallen.alive);
        assertEquals(fallen.maxHp, fallen.hp);

        GameState.lockpickUnlocked = false;
        offer(() -> PaidPromoMenu.offerLockpickSkill(game), false);
        assertFalse(GameState.lockpickUnlocked);
        assertEquals("信息发送失败，请重新发送。", GameState.noticeText);
        offer(() -> PaidPromoMenu.offerLockpickSkill(game), true);
        assertTrue(GameState.lockpickUnlocked);

        // Emptying the fly record makes loadFlyState read no unlock. After the paid offer,
        // flyUnlocked is cleared by hand, so true can only come from the stored record; offer 5
        // then shows the already-learned notice.
        ImageUtil.writeRecord(Ui.appId + "fly", "");
        offer(PaidPromoMenu::offerFlight, false);
        PaidPromoMenu.loadFlyState();
        assertFalse(GameState.flyUnlocked);
        offer(PaidPromoMenu::offerFlight, true);
        GameState.flyUnlocked = false;
        PaidPromoMenu.loadFlyState();
        assertTrue(GameState.flyUnlocked);
        PaidPromoMenu.handlePromoPurchase(5, game);
        assertTrue(GameState.noticeText.startsWith("已经学会千里云飞行！"));

        long gold = GameState.gold;
        offer(PaidPromoMenu::offerCoinExchange, false);
        assertEquals(gold, GameState.gold);
        offer(PaidPromoMenu::offerCoinExchange, true);
        assertEquals(gold + 4000, GameState.gold);
    }

    @Test
    public void unlockIsRecordedOnceAndTheRingClearsTheBattle() throws Exception {
        PaidPromoMenu.openBoostMenu();
        assertEquals(84, GameState.screenId);
        Harness.press(-7);
        assertEquals(16, GameState.screenId);

        // The record name includes keyIndex. A refusal leaves it unset and a paid call writes
        // "true"; a third call then returns within 1 s with no payment screen, so a recorded
        // unlock is not sold again.
        final String record = Ui.appId + "jqid" + PaidPromoMenu.keyIndex;
        ImageUtil.writeRecord(record, "");
        offer(() -> PaidPromoMenu.sendPermanentUnlock(game, 2), false);
        assertFalse("true".equals(ImageUtil.readRecord(record)));
        assertEquals(16, GameState.screenId);
        offer(() -> PaidPromoMenu.sendPermanentUnlock(game, 2), true);
        assertEquals("true", ImageUtil.readRecord(record));
        Thread again = new Thread(() -> PaidPromoMenu.sendPermanentUnlock(game, 2));
        again.start();
        again.join(1000);
        assertFalse(again.isAlive());
        assertNull(PaymentCanvas.current);
        assertEquals(16, GameState.screenId);

        // Refused, the ring leaves the battle and fresh untouched. Paid, it moves to screen 103,
        // and the loop runs up to 400 frames until gold has risen by 1500.
        game.fresh = false;
        long gold = GameState.gold;
        offer(PaidPromoMenu::offerMysteryRing, false);
        assertEquals(16, GameState.screenId);
        assertFalse(game.fresh);
        offer(PaidPromoMenu::offerMysteryRing, true);
        assertEquals(103, GameState.screenId);
        for (int i = 0; i < 400 && GameState.gold < gold + 1500; i++) {
            Harness.frames(1);
        }
        assertTrue(GameState.gold >= gold + 1500);
    }
}
