/*
 * Checks that a saved game comes back whole. Every test reaches the main menu either right after
 * the boot or by quitting the running game through pendingState and nextState, then starts or
 * continues a game by keys and waits for the player's turn. summary writes each unit, item, intro
 * flag and the static counters into one string, and a test compares this string before and after
 * continuing. storeVersion reads the RecordStore version, which changes on every write, so the
 * test can count the writes.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Save and continue (继续游戏), played through the keys; quitting is going back to the menu. */
public class SaveTest {
    @After
    public void tearDown() {
        SmsBilling.paid = false;
    }

    /** Opens main-menu item (0 new game, 1 继续游戏). */
    static void choose(int item) throws Exception {
        Field phase = MainMenuScreen.class.getDeclaredField("phase");
        phase.setAccessible(true);
        // Presses key 49 until the menu's private phase reads 3, as Harness.newGame does before
        // choosing. The item presses that follow assume the selection starts at item 0.
        for (int i = 0; i < 100 && phase.getInt(MainMenuScreen.getInstance(Harness.ui)) != 3; i++) {
            Harness.press(49);
        }
        for (int i = 0; i < item; i++) {
            Harness.press(-2);
        }
        Harness.press(-5);
    }

    /** The main menu: after booting, or by quitting the game as a player who starts again. */
    static void menu() throws Exception {
        Harness.boot();
        // State 0 is the sound prompt right after booting, so the menu is reached by answering it
        // instead of by quitting.
        if (GameState.state == 0) {
            Harness.bootToMenu();
            return;
        }
        Harness.ui.pendingState = 21;
        Harness.ui.nextState = 1;
        // Waits until the switch has happened (nextState back at -1) and the menu is active.
        for (int i = 0; i < 100 && (Harness.ui.nextState != -1 || !(Harness.ui.gameState instanceof MainMenuScreen)); i++) {
            Harness.frames(1);
        }
        Harness.waitUntilState(21);
    }

    static GameState newGame() throws Exception {
        menu();
        choose(0);
        // The extra fire press gets past the intro that a new game opens with.
        Harness.press(-5);
        return playerTurn();
    }

    static GameState continueGame() throws Exception {
        menu();
        choose(1);
        return playerTurn();
    }

    static GameState playerTurn() throws Exception {
        for (int i = 0; i < 200 && !(GameState.instance.phase == 1 && GameState.instance.playerTurn); i++) {
            Harness.frames(1);
        }
        assertSame(GameState.instance, Harness.ui.gameState);
        return GameState.instance;
    }

    static void awaitNotice(String text) throws Exception {
        for (int i = 0; i < 200 && (GameState.noticeText == null || GameState.noticeText.indexOf(text) < 0); i++) {
            Harness.frames(1);
        }
        // Uses the notice as the failure message so that a wrong notice is shown.
        assertTrue(GameState.noticeText, GameState.noticeText.indexOf(text) >= 0);
    }

    /** Everything a save holds, as one line. */
    static String summary(GameState g) {
        StringBuffer s = new StringBuffer();
        // Each unit's type, level, experience, hp, energy, skill count, sealed flag and reserve
        // membership.
        for (int i = 0; i < g.units.size(); i++) {
            Fighter f = (Fighter) g.units.elementAt(i);
            s.append(f.typeId).append(' ').append(f.level).append(' ').append(f.exp).append(' ').append(f.hp).append(' ')
                    .append(f.energy).append(' ').append(f.skillCount).append(' ').append(f.sealed).append(' ')
                    .append(g.allyReserves.contains(f)).append(';');
        }
        for (int i = 0; i < g.items.size(); i++) {
            SpawnEvent e = (SpawnEvent) g.items.elementAt(i);
            s.append(e.id).append('x').append(e.value).append(',');
        }
        // Reads every fourth entry from index 3, so index 7, which a later test sets to "true", is
        // included.
        for (int i = 3; i < g.introTexts[1].length; i += 4) {
            s.append(g.introTexts[1][i]).append(',');
        }
        return s.append(GameState.gold).append(' ').append(GameState.points).append(' ').append(GameState.reputation)
                .append(' ').append(GameState.introStep).append(' ').append(GameState.expMultiplier).append(' ')
                .append(GameState.coinMultiplier).append(' ').append(GameState.lockpickUnlocked).append(' ')
                .append(g.noEncounter).append(' ').append(g.noRisk).append(' ').append(PaidPromoMenu.purchaseCount).append(' ')
                .append(PaidPromoMenu.sentCount).append(' ').append(PaidPromoMenu.keyIndex).append(' ')
                .append(PaidPromoMenu.gift1Claimed).append(PaidPromoMenu.gift2Claimed).append(PaidPromoMenu.gift3Claimed)
                .append(PaidPromoMenu.gift4Claimed).toString();
    }

    static int storeVersion() throws Exception {
        // Opens with create true so that a store missing at that moment reads as an empty one.
        RecordStore store = RecordStore.openRecordStore(Ui.storePrefix + "Game", true);
        try {
            return store.getVersion();
        } finally {
            store.closeRecordStore();
        }
    }

    /** The battle is won with the free 灭, so the continued game has it used too. */
    @Test
    public void wonBattleIsContinued() throws Exception {
        GameState game = newGame();
        // Fire, three down presses and fire choose the command that wins the first battle.
        Harness.press(-5);
        for (int i = 0; i < 3; i++) {
            Harness.press(-2);
        }
        Harness.press(-5);
        awaitNotice("战斗胜利");
        String saved = summary(game);
        assertTrue(GameState.gold > 0);
        // The continued game must be a new instance that equals the saved one field for field.
        GameState continued = continueGame();
        assertNotSame(game, continued);
        assertEquals(saved, summary(continued));
    }

    @Test
    public void unreadableSaveKeepsANewGame() throws Exception {
        Harness.boot();
        RecordStore store = RecordStore.openRecordStore(Ui.storePrefix + "Game", true);
        // Overwrites record 1, or adds it when the store is empty, so continuing finds unreadable
        // bytes.
        byte[] junk = "junk".getBytes();
        if (store.getNumRecords() == 0) {
            store.addRecord(junk, 0, junk.length);
        } else {
            store.setRecord(1, junk, 0, junk.length);
        }
        store.closeRecordStore();
        GameState game = continueGame();
        // Continuing gives a fresh game: no gold, the starting party and introStep 0.
        assertEquals(0, GameState.gold);
        assertEquals(Fighter.partyTypes().length, game.units.size());
        assertEquals(0, GameState.introStep);
    }

    @Test
    public void paidPurchaseIsContinued() throws Exception {
        newGame();
        // Clearing the date and adLoaded makes the payment flow start at state 0, and paid true
        // makes the SMS succeed.
        ImageUtil.writeRecord(Ui.appId + "DATE", "");
        PaymentCanvas.adLoaded = false;
        SmsBilling.paid = true;
        // Key 48, fire and fire open the shop purchase that runs the payment screen.
        Harness.press(48);
        Harness.press(-5);
        Harness.press(-5);
        Harness.awaitPayment(0);
        Harness.payKey(-5, 1);
        Harness.payKey(-6, 3);
        PaymentCanvas.current.keyPressed(-5);
        awaitNotice("增加4000金币");
        assertEquals(4000, GameState.gold);
        String saved = summary(GameState.instance);
        assertEquals(saved, summary(continueGame()));
    }

    /** Every field of the record comes back, and the notify calls after a change write it once. */
    @Test
    public void recordKeepsEveryFieldWrittenOnce() throws Exception {
        GameState game = newGame();
        Fighter hero = (Fighter) game.units.elementAt(0);
        // Each field is set away from a new game's value so that a lost field changes the summary.
        Fighter.setLevel(hero, 4);
        hero.exp = 33;
        hero.sealed = true;
        game.addEvent(new SpawnEvent(game, 100, 5));
        // Index 7 is among the entries summary reads (3, 7, 11 and so on).
        game.introTexts[1][7] = "true";
        GameState.gold = 12;
        GameState.points = 42;
        GameState.reputation = 9;
        GameState.introStep = 5;
        GameState.expMultiplier = 2;
        GameState.coinMultiplier = 3;
        GameState.lockpickUnlocked = true;
        game.noEncounter = true;
        PaidPromoMenu.sentCount = 1;
        PaidPromoMenu.keyIndex = 2;
        PaidPromoMenu.gift2Claimed = true;
        int version = storeVersion();
        // purchaseCount changes only after the screen is built. The constructor and both notify
        // calls together change the store version by exactly one, and the later purchaseCount
        // still comes back.
        new AutoSaveScreen(game, Harness.ui);
        PaidPromoMenu.purchaseCount = 4;
        AutoSaveScreen.notifyChanged();
        AutoSaveScreen.notifyUpdated();
        assertEquals(version + 1, storeVersion());
        String saved = summary(game);
        assertEquals(saved, summary(continueGame()));
    }
}
