/*
 * Drives the battle's sub-menus with simulated key presses on a fresh game from Harness, then
 * checks GameState's static screen fields, the overlay dialog, the actor's energy and hp, and the
 * item list. newGame keeps the game and its first ally, and action opens that ally's actions and
 * picks one; the screen id then tells which menu is open: 16 the action list, 19 skills, 20 items,
 * 21 status, 17 and 18 the reserve list and its follow-up. Harness.screen paints the current
 * screen, so that values computed while painting, such as the wrapped description lines, can be
 * read.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The skill list, item bag, status view and reserves opened from the battle's actions. */
public class BattleMenusTest {
    private GameState game;
    private Fighter actor;

    private void newGame() throws Exception {
        game = Harness.newGame();
        actor = game.allies[0];
    }

    /** Fire on the first ally opens its actions; steps rotates them (up when negative); fire picks. */
    private void action(int steps) throws Exception {
        Harness.press(-5);
        for (int i = 0; i < Math.abs(steps); i++) {
            Harness.press(steps < 0 ? -1 : -2);
        }
        Harness.press(-5);
    }

    /**
     * The first line of the open dialog, or null when none is shown; the refusal messages are
     * compared with it.
     */
    private static String dialog() {
        return GameState.overlay == null ? null : GameState.overlay[0];
    }

    @Test
    public void skillListShowsScrollsAndCastsTheSkill() throws Exception {
        newGame();
        // One step up from the first action lands on the skill list.
        action(-1);
        assertEquals(19, GameState.screenId);
        Harness.screen();
        // The list starts on skill 1, and painting wraps its description into wrappedLines.
        assertTrue(SkillInfo.description(1, game).startsWith(MainMenuScreen.wrappedLines[0]));
        Harness.press(-2);
        Harness.screen();
        int lines = MainMenuScreen.wrappedLines.length;
        Harness.press(-4);
        assertEquals(lines > 1 ? 1 : 0, MainMenuScreen.scrollPos);
        Harness.press(-7);
        assertEquals(16, GameState.screenId);
        Harness.press(-5);
        Harness.press(-2);
        Fighter foe = game.enemies[0];
        // Because the skill hits all enemies, no target is asked for.
        Harness.press(-5); // 剑阵: every enemy at once, the list closed
        assertEquals(0, GameState.screenStack.size());
        // The blow plays out over frames; the loop is capped at 300 so a blow that never lands
        // fails the assertion instead of hanging.
        for (int i = 0; i < 300 && foe.hp == foe.maxHp; i++) {
            Harness.frames(1);
        }
        // Energy started full, so what is left is the maximum less skill 2's cost from the skill
        // table.
        assertEquals(actor.maxMp - SkillInfo.skillCost(2, game), actor.energy);
        assertTrue(foe.hp < foe.maxHp);
    }

    @Test
    public void itemBagMovesAndRefusesItemsWithoutUse() throws Exception {
        newGame();
        action(1);
        assertEquals(20, GameState.screenId);
        Harness.screen();
        // The bag is empty before these two are added, since item 100 ends up at index 0.
        game.items.addElement(new SpawnEvent(game, 100, 5));
        game.items.addElement(new SpawnEvent(game, 400, 1));
        // Up from the first entry wraps to the last, index 1; down goes back to item 100, which is
        // refused, and its amount stays 5.
        Harness.press(-1);
        assertEquals(1, game.menuCursor);
        Harness.press(-2);
        Harness.press(-5);
        assertEquals("玄铁石无法在这里使用", dialog());
        assertEquals(5, ((SpawnEvent) game.items.elementAt(0)).value);
        Harness.screen();
        Harness.press(-7);
        Harness.press(-7);
        assertEquals(16, GameState.screenId);
    }

    @Test
    public void statusViewShowsTheActor() throws Exception {
        newGame();
        // Two steps down open the status view of the ally whose actions are open.
        action(2);
        assertEquals(21, GameState.screenId);
        assertSame(actor, game.statusFighter);
        Harness.screen();
        Harness.press(-7);
        assertEquals(16, GameState.screenId);
    }

    @Test
    public void reserveListSwapsALivingReserveIn() throws Exception {
        newGame();
        Harness.press(-5);
        // What BattleScreen's 战士替换 does.
        game.menuCursor = 0;
        // The test sets the state by hand: the action list is pushed under the reserve list so
        // that backing out returns to it.
        GameState.screenStack.addElement("16@0");
        GameState.screenId = 17;
        Fighter reserve = (Fighter) game.allyReserves.elementAt(0);
        // A dead reserve is left out, so the list has 2 entries instead of 3.
        reserve.alive = false;
        Harness.press(-5);
        assertEquals(2, game.subMenuItems.length);
        Harness.press(-7);
        reserve.alive = true;
        Harness.press(-5);
        assertEquals(3, game.subMenuItems.length);
        Harness.press(-2);
        Harness.press(-5);
        assertSame(reserve, game.statusFighter);
        Harness.press(-7);
        assertEquals(18, GameState.screenId);
        Harness.screen();
        Harness.press(-1);
        Harness.press(-5);
        // The swap is played over frames like any other action, so the test waits for it, at most
        // 300 frames.
        for (int i = 0; i < 300 && game.allies[0] != reserve; i++) {
            Harness.frames(1);
        }
        assertSame(reserve, game.allies[0]);
    }

    @Test
    public void aSkillCostingMoreEnergyThanLeftIsRefused() throws Exception {
        newGame();
        // 5 energy is below the cost of both skills tried, so each pick is refused without
        // spending energy or queueing an action.
        actor.energy = 5;
        action(-1);
        Harness.press(-5);
        Harness.press(-5);
        assertEquals("法力不够!", dialog());
        assertEquals(19, GameState.screenId);
        Harness.press(-7);
        Harness.press(-2);
        Harness.press(-5);
        assertEquals("法力不够!", dialog());
        assertEquals(16, GameState.screenId);
        assertEquals(5, actor.energy);
        assertEquals(0, game.pendingActions.size());
    }

    @Test
    public void passiveSkillsAndNoSkillsAreRefused() throws Exception {
        newGame();
        // The actor's only skill is id 49.
        actor.skills = new int[][] { { 49, 1 } };
        actor.skillCount = 1;
        action(-1);
        Harness.press(-5);
        assertEquals(SkillInfo.skillName(49, game) + "是被动技能，无法直接使用！", dialog());
        assertEquals(19, GameState.screenId);
        Harness.press(-7);
        Harness.press(-7);
        // With no skills the skill entry opens no list and only shows a dialog.
        actor.skillCount = 0;
        Harness.press(-5);
        assertEquals("目前暂无特技", dialog());
    }

    @Test
    public void aConsumableIsCappedAndSpent() throws Exception {
        newGame();
        // Item 400 restores hp; with 30 missing the gain is capped so hp ends exactly at the
        // maximum.
        actor.hp = actor.maxHp - 30;
        game.items.addElement(new SpawnEvent(game, 400, 2));
        action(1);
        Harness.press(-5);
        assertEquals(actor.maxHp, actor.hp);
        assertEquals(1, ((SpawnEvent) game.items.elementAt(0)).value);
        Harness.press(-7);
        // Using the last one removes the entry instead of leaving an amount of 0.
        Harness.press(-5);
        assertEquals(0, game.items.size());
    }
}
