/*
 * Plays new games' battles through simulated keys and frames, then checks rules of the game code
 * directly: target selection, turn flow, tips that wait for digit keys, the kill-all and revive
 * offered through a payment screen, escape, rewards with multipliers and saving, the story's end,
 * statuses ticking, reserve replacement, level caps and item stacking. The tests share GameState's
 * static fields, so tearDown resets the paid flag and the random source that some tests replace.
 * rolls fixes the random numbers, and pay answers the PaymentCanvas that a purchase opens.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** A new game's battles played through the keys, then rules of the game code. */
public class BattleTest {
    private GameState game;

    @After
    public void tearDown() {
        SmsBilling.paid = false;
        GameState.random = new Random();
    }

    private void newGame() throws Exception {
        game = Harness.newGame();
    }

    private void ready() throws Exception {
        Harness.ready(game);
    }

    /** Opens the selected ally's actions, moves down n entries and picks it. */
    private static void action(int n) throws Exception {
        Harness.press(-5);
        for (int i = 0; i < n; i++) {
            Harness.press(-2);
        }
        Harness.press(-5);
    }

    /** 普通攻击, 腐蚀 on the first enemy. */
    private static void corrode() throws Exception {
        action(0);
        Harness.press(-2);
        Harness.press(-5);
        Harness.press(-5);
    }

    /** Random numbers that all roll n (ImageUtil.randomInt gives n % bound). */
    private static Random rolls(final int n) {
        // Only nextInt() is overridden, so only rolls drawn through it are fixed.
        return new Random() {
            public int nextInt() {
                return n << 1;
            }
        };
    }

    /** Answers the payment screen that the game opened: paid or refused. */
    private static void pay(boolean paid) throws Exception {
        // Waits for the payment screen; when paying, the flag is set and the screen's keys are
        // sent before it is confirmed with -5, while -7 refuses it; six frames then let the game
        // act on the answer.
        Harness.awaitPayment(0);
        if (paid) {
            SmsBilling.paid = true;
            Harness.payKey(-6, 1);
            Harness.payKey(-6, 3);
        }
        PaymentCanvas.current.keyPressed(paid ? -5 : -7);
        Harness.frames(6);
    }

    /**
     * Builds a status as the fighters carry it: type follows SkillInfo's damage types, amount its
     * strength, turns how long it lasts.
     */
    private static DamageResult status(int type, int amount, int turns) {
        DamageResult r = new DamageResult();
        r.type = type;
        r.amount = amount;
        r.turns = turns;
        return r;
    }

    @Test
    public void aTurnPlaysTheBlowsAndComesBack() throws Exception {
        newGame();
        // A fresh battle starts with the offsets at index 2 summing to zero and the panel fully
        // open.
        assertEquals(0, game.allyOffset[2] + game.enemyOffset[2]);
        assertEquals(game.panelMaxHeight, game.panelHeight);
        Harness.press(-2);
        assertEquals(1, game.selectedIndex);
        // Right moves to the enemy side, whose indexes come after the party: from ally 1 to
        // partySize + 1.
        Harness.press(-4);
        assertEquals(GameState.partySize + 1, game.selectedIndex);
        Harness.press(-3);
        Fighter third = game.allies[2];
        // With the third slot empty, down from index 1 skips it and wraps to 0.
        game.allies[2] = null;
        Harness.press(-2);
        assertEquals(0, game.selectedIndex);
        game.allies[2] = third;
        Harness.press(-5);
        assertTrue(game.subMenuOpen);
        Harness.press(-2);
        Harness.press(-1);
        Harness.press(-5);
        assertTrue(game.pickingTarget);
        Harness.press(-5);
        assertEquals(88, GameState.screenId);
        Fighter foe = game.enemies[0];
        Fighter reserve = (Fighter) game.enemyReserves.elementAt(0);
        // 1 hp and agility 0 make the next blow fell this enemy, so its reserve must step in.
        foe.hp = 1;
        foe.agility = 0;
        Harness.press(-5);
        // The first battle asks for each digit's key in turn.
        for (int i = 0; i < 6; i++) {
            // Each tip is waited for, up to 20 frames, until it is current and waiting, then
            // answered with the key it expects.
            for (int t = 0; t < 20 && !(game.currentPacket instanceof TipEvent && game.waiting); t++) {
                Harness.frames(1);
            }
            Harness.press(game.expectedKey);
        }
        for (int i = 0; i < 300 && game.enemies[0] != reserve; i++) {
            Harness.frames(1);
        }
        assertTrue(game.skillSet().victory);
        assertFalse(foe.alive);
        assertSame(reserve, game.enemies[0]);
        ready();
        corrode();
        ready();
        corrode();
        // After both attacks the turn passes to the enemies; the test waits for that, then checks
        // that the new turn clears the acted flag.
        for (int i = 0; i < 300 && game.playerTurn; i++) {
            Harness.frames(1);
        }
        assertFalse(game.playerTurn);
        ready();
        assertFalse(game.allies[0].acted);
    }

    @Test
    public void thePanelShowsTheSelectedFighterAndTheBoxesTheLevels() throws Exception {
        newGame();
        Harness.press(-2);
        final StringBuffer text = new StringBuffer();
        final Vector images = new Vector();
        // The stub Graphics records each string and image drawn, so the panel's text and its digit
        // images can be checked without a screen.
        Harness.ui.gameState.paint(new Graphics() {
            public void drawString(String s, int x, int y, int a) {
                text.append(s).append('|');
            }
            public void drawImage(Image img, int x, int y, int a) {
                images.addElement(img);
            }
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
            }
            public void setClip(int x, int y, int w, int h) {
            }
            public void setColor(int c) {
            }
            public int getColor() {
                return 0;
            }
            public void setFont(Font f) {
            }
            public void fillRect(int x, int y, int w, int h) {
            }
            public void drawRect(int x, int y, int w, int h) {
            }
        });
        Fighter f = game.allies[1];
        // Down selected ally 1, so the panel shows its name, level 1, and hp and energy against
        // their maxima.
        String[] shown = { "苏晴|", "等级 1|", "体力 " + f.hp + "/" + f.maxHp + "|", "法力 " + f.energy + "/" + f.maxMp + "|" };
        for (int i = 0; i < shown.length; i++) {
            assertTrue(text.toString(), text.indexOf(shown[i]) >= 0);
        }
        int digits = 0;
        for (int i = 0; i < images.size(); i++) {
            digits += images.elementAt(i) == game.digitImage ? 1 : 0;
        }
        assertEquals(6, digits);
    }

    @Test
    public void theKillAllIsFreeOnceThenTheRingPays() throws Exception {
        newGame();
        Fighter[] first = game.enemies;
        long gold = GameState.gold;
        action(3);
        // The first kill-all is free: it opens screen 103, replaces the enemies and pays gold.
        assertEquals(103, GameState.screenId);
        ready();
        assertNotSame(first, game.enemies);
        assertFalse(game.noRisk);
        assertTrue(GameState.gold > gold);
        Fighter[] second = game.enemies;
        gold = GameState.gold;
        // Cleared so that pay waits for the payment screen this purchase opens and not an older
        // one.
        PaymentCanvas.current = null;
        action(3);
        // A refused payment leaves the same enemies and the gold unchanged.
        pay(false);
        ready();
        assertSame(second, game.enemies);
        assertEquals(gold, GameState.gold);
        PaymentCanvas.current = null;
        Harness.press(-5);
        pay(true);
        ready();
        assertNotSame(second, game.enemies);
        // Paid, the kill-all replaces the enemies and adds at least 1500 gold.
        assertTrue(GameState.gold >= gold + 1500);
        assertFalse(game.fresh);
    }

    @Test
    public void escapeAsksThenRollsAndAFixedBattleHolds() throws Exception {
        newGame();
        Fighter[] foes = game.enemies;
        action(4);
        // Escape first asks; -7 cancels the question.
        assertNotNull(GameState.confirmText);
        Harness.press(-7);
        assertNull(GameState.confirmText);
        Harness.press(-5);
        // With every roll fixed at 99 the escape fails: the same enemies stay and the turn passes
        // to them.
        GameState.random = rolls(99);
        Harness.press(-5);
        GameState.random = new Random();
        assertSame(foes, game.enemies);
        assertFalse(game.playerTurn);
        ready();
        game.fixedBattle = true;
        action(4);
        // In a fixed battle even a roll of 0 does not let the party escape.
        GameState.random = rolls(0);
        Harness.press(-5);
        assertSame(foes, game.enemies);
        assertFalse(game.playerTurn);
        ready();
        game.fixedBattle = false;
        action(4);
        Harness.press(-5);
        assertEquals("逃跑成功", GameState.noticeText);
        assertNotSame(foes, game.enemies);
    }

    /** One enemy is left, with 1 hp and no dodge. */
    private void lastFoe() {
        // With no reserves, felling the last enemy ends the battle.
        game.enemyReserves.removeAllElements();
        game.enemies[1] = null;
        game.enemies[2] = null;
        game.enemies[0].hp = 1;
        game.enemies[0].agility = 0;
    }

    @Test
    public void aWonBattlePaysWithTheMultipliersAndSaves() throws Exception {
        newGame();
        try {
            // The store is deleted first so that the record count below counts only this battle's
            // save; a missing store throws and is ignored.
            RecordStore.deleteRecordStore(Ui.storePrefix + "Game");
        } catch (Exception e) {
        }
        GameState.expMultiplier = 2;
        GameState.coinMultiplier = 3;
        // Counted before lastFoe removes foes, because the rewards use every foe the battle began
        // with.
        int foes = game.enemies.length + game.enemyReserves.size();
        lastFoe();
        int points = GameState.points;
        Fighter[] old = game.enemies;
        corrode();
        for (int i = 0; i < 300 && GameState.introStep == 0; i++) {
            Harness.frames(1);
        }
        assertEquals(1, GameState.introStep);
        assertTrue(GameState.overlay[0].indexOf("初战告捷") >= 0);
        assertEquals("true", game.introTexts[1][3]);
        // The points rise by the roll Fighter last made.
        assertEquals(points + Fighter.lastRoll, GameState.points);
        for (int i = 0; i < 100 && game.enemies == old; i++) {
            Harness.frames(1);
        }
        // Gold is 500 plus 20 a foe times the coin multiplier: with 6 foes, 500 + 6 * 20 * 3 =
        // 860.
        assertEquals(500 + foes * 20 * 3, GameState.gold);
        Fighter f = (Fighter) game.units.elementAt(0);
        assertEquals(2, f.level);
        // Experience is 15 a foe times the multiplier, less the 100 spent reaching level 2: with 6
        // foes, 180 - 100 = 80.
        assertEquals(foes * 15 * 2 - 100, f.exp);
        assertEquals(1, RecordStore.openRecordStore(Ui.storePrefix + "Game", false).getNumRecords());
    }

    /** The last ally stands with 1 hp and no dodge, the rest are down; it attacks, the enemies strike back. */
    private void loseTheBattle() throws Exception {
        // Only the last ally stays alive, with 1 hp; the payment screen is cleared so pay waits
        // for the revive's own screen.
        Fighter last = game.allies[0];
        for (int i = 0; i < game.units.size(); i++) {
            Fighter f = (Fighter) game.units.elementAt(i);
            f.alive = f == last;
            f.hp = f == last ? 1 : 0;
        }
        game.allies[1] = null;
        game.allies[2] = null;
        last.agility = 0;
        PaymentCanvas.current = null;
        corrode();
    }

    @Test
    public void aPaidReviveKeepsTheBattleGoing() throws Exception {
        newGame();
        Fighter last = game.allies[0];
        Fighter[] foes = game.enemies;
        loseTheBattle();
        pay(true);
        // A paid revive brings the ally back at full hp and the same battle goes on.
        assertTrue(last.alive);
        assertEquals(last.maxHp, last.hp);
        ready();
        assertSame(last, game.allies[0]);
        assertSame(foes, game.enemies);
    }

    @Test
    public void aRefusedReviveEndsTheGame() throws Exception {
        newGame();
        loseTheBattle();
        pay(false);
        // Refused, the game waits for screen 15 with the game-over notice; fire then returns to
        // the main menu.
        for (int i = 0; i < 100 && GameState.screenId != 15; i++) {
            Harness.frames(1);
        }
        assertEquals("全军覆没，游戏结束！", GameState.noticeText);
        assertFalse(((Fighter) game.units.elementAt(0)).alive);
        Harness.press(-5);
        Harness.frames(3);
        assertTrue(Harness.ui.gameState instanceof MainMenuScreen);
        Harness.waitUntilState(21);
    }

    /** The battle that reaches story step 100 ends the story: its dialogs, then the credits rise until a key ends them. */
    @Test
    public void theLastStoryStepRollsTheCredits() throws Exception {
        newGame();
        // Step 99, so this win brings the story to step 100.
        GameState.introStep = 99;
        lastFoe();
        corrode();
        for (int i = 0; i < 600 && GameState.state != 82; i++) {
            // Dialogs and the notice screen are dismissed with -7 until the credits' state, 82, is
            // reached.
            if (GameState.overlay != null || GameState.screenId == 15) {
                Harness.press(-7);
            } else {
                Harness.frames(1);
            }
        }
        assertTrue(Harness.ui.gameState instanceof MainMenuScreen);
        Harness.frames(14);
        Harness.screen();
        assertEquals("全剧终", MainMenuScreen.wrappedLines[0]);
        Harness.press(-7);
        Harness.waitUntilState(21);
    }

    @Test
    public void statusesTickAtTheTurnsEnd() throws Exception {
        newGame();
        Fighter a = game.allies[0];
        // Poison of 5 for 2 turns and a 30% attack buff for 1 turn; the attack is raised by hand
        // since the status alone does not change it.
        a.ailment = status(3, 5, 2);
        a.buff = status(7, 30, 1);
        a.attack += a.attack * 30 / 100;
        game.allies[1].ailment = status(2, 0, 3);
        game.allies[2].ailment = status(2, 0, 3);
        for (int i = 0; i < game.enemies.length; i++) {
            game.enemies[i].ailment = status(4, 0, 5);
        }
        // A critical blow may fell an enemy: the reserve that comes in is frozen too.
        for (int i = 0; i < game.enemyReserves.size(); i++) {
            ((Fighter) game.enemyReserves.elementAt(i)).ailment = status(4, 0, 5);
        }
        // Ally 1 is asleep, so fire opens no actions; up returns to ally 0.
        Harness.press(-2);
        Harness.press(-5);
        assertFalse(game.subMenuOpen);
        Harness.press(-1);
        int hp = a.hp;
        corrode();
        // Waits until the poison has ticked once.
        for (int i = 0; i < 300 && a.ailment.turns == 2; i++) {
            Harness.frames(1);
        }
        ready();
        // Poison takes a tenth of max hp times its strength over 10, in integer steps: with 200
        // max hp, 200 / 10 * 5 / 10 = 10.
        assertEquals(hp - a.maxHp / 10 * 5 / 10, a.hp);
        assertEquals(1, a.ailment.turns);
        assertNull(a.buff);
        // Once the one-turn buff ends, the attack is again what a newly created fighter of that
        // type and level has.
        assertEquals(Fighter.create(a.typeId, a.level, -1).attack, a.attack);
        assertEquals(2, game.allies[1].ailment.turns);
        assertEquals(4, game.enemies[1].ailment.turns);
    }

    @Test
    public void replacementIsALivingReserveNotCalledIn() throws Exception {
        newGame();
        Vector reserves = game.enemyReserves;
        reserves.removeAllElements();
        Fighter down = Fighter.create(10, 1, 1);
        down.alive = false;
        Fighter called = Fighter.create(10, 1, 1);
        Fighter free = Fighter.create(11, 1, 1);
        reserves.addElement(down);
        reserves.addElement(called);
        reserves.addElement(free);
        AttackRecord swap = new AttackRecord();
        swap.target = called;
        Vector queue = new Vector();
        queue.addElement(swap);
        // The dead reserve and the one a queued record already calls in are skipped, so the third
        // is picked.
        assertSame(free, GameState.pickReplacement(reserves, game.enemies, queue));
        for (int i = 0; i < game.enemies.length; i++) {
            game.enemies[i].alive = false;
        }
        // With every enemy down, a living reserve can still fill the side.
        assertTrue(game.refillSide(false));
        game.enemies[0] = free;
        assertTrue(game.refillSide(false));
        // The reserve placed in the slot is taken out of the reserves.
        assertFalse(reserves.contains(free));
        free.alive = false;
        called.alive = false;
        // With every reserve dead, the side cannot be refilled.
        assertFalse(game.refillSide(false));
        Fighter third = game.allies[2];
        game.allies[2] = null;
        assertTrue(game.refillSide(true));
        // The ally side refills its empty slot, and the removed ally is among the reserves
        // afterwards.
        assertTrue(game.allyReserves.contains(third));
    }

    @Test
    public void levelUpStopsAtTheCapUnlessSealed() throws Exception {
        newGame();
        Fighter capped = (Fighter) game.units.elementAt(0);
        Fighter other = (Fighter) game.units.elementAt(1);
        int cap = Fighter.levelCap(capped.typeId);
        Fighter.setLevel(capped, cap);
        // The capped fighter stays at the cap and is recorded as the cap's target, while the
        // others still level up.
        game.levelUp();
        assertEquals(cap, capped.level);
        assertEquals(2, other.level);
        assertSame(capped, PaidPromoMenu.levelCapTarget);
        capped.sealed = true;
        game.levelUp();
        // A sealed fighter passes the cap.
        assertEquals(cap + 1, capped.level);
    }

    @Test
    public void itemsOfOneIdAddUp() throws Exception {
        newGame();
        SpawnEvent pills = new SpawnEvent(game, 400, 1);
        for (int i = 0; i < 5; i++) {
            // The same item queued five times adds one apiece, and the 2 added then make 7, all in
            // one entry.
            game.queueSpawn(pills);
        }
        game.addEvent(new SpawnEvent(game, 400, 2));
        assertEquals(1, game.items.size());
        assertEquals(7, ((SpawnEvent) game.items.elementAt(0)).value);
    }
}
