/*
 * Checks battle rules against one GameState built for the whole class over the booted emulator's
 * Ui. Fighter.applyAttack and Fighter.applySkill only set an animation state, and hp, statuses and
 * buffs change as Fighter.stepAnimation runs, so each test plays the steps out before asserting.
 * applyAttack reads game.actor and game.target, so the tests set both first. The first test
 * changes the shared game's first ally and enemy; later tests build their own fighters with
 * Fighter.create.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fighters' rules and data: blows, falling, statuses, skills and the item pools. */
public class FighterTest {
    /**
     * Shared by every test. After the first test its enemies[0] is dead and hidden.
     */
    static GameState game;

    @BeforeClass
    public static void newGame() throws Exception {
        // The constructor below needs Harness.ui, and boot starts the emulator only once per JVM.
        Harness.boot();
        // A game of its own: the frame loop keeps running the front end, not this game.
        game = new GameState(Harness.ui);
    }

    private static void play(Fighter f) {
        // Steps until the state reads 0 or 8, where the tests expect an animation to stop. The cap
        // of 100 steps makes a stuck animation fail an assert instead of hanging.
        for (int i = 0; i < 100 && f.state != 0 && f.state != 8; i++) {
            Fighter.stepAnimation(f);
        }
    }

    @Test
    public void aBlowStepsOutLandsClampedAndTheFallenLeavesItsSlot() {
        Fighter ally = game.allies[0];
        Fighter foe = game.enemies[0];
        game.actor = ally;
        game.target = foe;
        Fighter.applyAttack(ally, -100000, true, -1);
        // The state is 1 right after the call, and nothing has landed yet.
        assertEquals(1, ally.state);
        for (int i = 0; i < 3; i++) {
            Fighter.stepAnimation(ally);
        }
        // After three steps the attacker has moved out of its slot while the foe still has full
        // hp, so the blow lands on arrival.
        assertTrue("the attacker steps out", game.allyOffsetExtra[0] > 0);
        assertEquals("not landed before it arrives", foe.maxHp, foe.hp);
        play(ally);
        assertEquals(0, ally.state);
        assertEquals(0, game.allyOffsetExtra[0]);
        assertTrue(ally.acted);
        assertEquals("hp stops at 0", 0, foe.hp);
        assertFalse(foe.alive);
        // The shown number keeps the unclamped -100000 although hp stopped at 0.
        assertEquals(-100000, foe.shownNumber);

        // Status 1 on the dead foe, played out, ends in state 8 with the foe hidden.
        Fighter.setStatus(foe, 1);
        play(foe);
        assertEquals(8, foe.state);
        assertFalse(foe.visible);
    }

    @Test
    public void anEnemyBlowLandsOnTheActor() {
        Fighter ally = Fighter.create(1, 1, -1);
        Fighter foe = Fighter.create(10, 1, 1);
        game.actor = ally;
        game.target = foe;
        // A blow from the enemy side lands on game.actor, not game.target, so the ally loses
        // exactly 30.
        Fighter.applyAttack(foe, -30, false, 1);
        play(foe);
        assertEquals(ally.maxHp - 30, ally.hp);
        assertTrue(foe.acted);
    }

    @Test
    public void statusesHealsAndBuffsLandAsTheSkillSays() {
        Fighter caster = Fighter.create(2, 1, -1);
        Fighter foe = Fighter.create(13, 1, 1);
        Fighter fallen = Fighter.create(11, 1, 1);
        fallen.hp = 0;
        fallen.alive = false;
        DamageResult sleep = status(2, true);
        // The results pair with the targets by index. The fallen target gets no ailment.
        Fighter.applySkill(caster, 5, new DamageResult[] { sleep, status(2, true) }, 1, new Fighter[] { foe, fallen });
        assertEquals(6, caster.state);
        assertNotNull(caster.effect);
        play(caster);
        assertEquals(0, caster.state);
        assertEquals(sleep, foe.ailment);
        assertEquals(null, fallen.ailment);
        assertFalse("no second sleep on a sleeper", Fighter.canBeHit(foe, 2));
        assertTrue(Fighter.canBeHit(foe, 3));
        assertFalse(Fighter.canBeHit(fallen, 3));

        Fighter ally = Fighter.create(0, 1, -1);
        ally.hp = 10;
        DamageResult heal = status(1, false);
        heal.delta = 100000;
        DamageResult buff = status(7, true);
        buff.amount = 50;
        Fighter.applySkill(caster, 4, new DamageResult[] { heal }, 1, new Fighter[] { ally });
        play(caster);
        assertEquals("a heal stops at maxHp", ally.maxHp, ally.hp);
        int attack = ally.attack;
        Fighter.applySkill(caster, 10, new DamageResult[] { buff }, 1, new Fighter[] { ally });
        play(caster);
        assertEquals(buff, ally.buff);
        // Amount 50 raises attack by half with integer division, so 41 would become 61. clearBuff
        // brings back the value read before the buff.
        assertEquals(attack + attack / 2, ally.attack);
        Fighter.clearBuff(ally);
        assertEquals(attack, ally.attack);
    }

    /**
     * delta and amount keep their defaults unless a test sets them.
     */
    private static DamageResult status(int type, boolean hit) {
        DamageResult r = new DamageResult();
        r.type = type;
        r.turns = 2;
        r.hit = hit;
        return r;
    }

    @Test
    public void skillsAndFightersAreReadFromTheData() {
        assertEquals("毒雾", SkillInfo.skillName(6, game));
        assertEquals(25, SkillInfo.skillCost(6, game));
        assertEquals(5, SkillInfo.skillValue(6, game));
        assertEquals(3, SkillInfo.damageType(6, game));
        assertEquals(1, SkillInfo.actionKind(6, game));
        assertEquals(3, SkillInfo.statusTurns(6, game));
        assertEquals(60, SkillInfo.hitChance(6, game));
        assertEquals("幻体术", SkillInfo.skillName(50, game));

        Fighter f = Fighter.create(2, 3, -1);
        // With the arguments (2, 3, -1), maxHp comes out at 288.
        assertEquals(240 + 48, f.maxHp);
        assertEquals(f.maxMp, f.energy);
        assertEquals(4, f.skillCount);
        assertEquals(7, f.skills[2][0]);
        assertTrue(Fighter.hasSkill(Fighter.create(3, 1, -1), 49));
        assertEquals(3, Fighter.elementOf(2));
    }

    @Test
    public void everyPoolDrawsAnItemWorth3500() {
        for (int category = 1; category <= 8; category++) {
            int[] pool = SpawnEvent.pool(category);
            boolean found = false;
            // PaidPromoMenu.pickRandomItem never draws the last id.
            for (int i = 0; i < pool.length - 1; i++) {
                // Once any drawable id costs 3500 or more, found stays true.
                found |= SpawnEvent.priceOf(pool[i], game) >= 3500;
            }
            assertTrue("category " + category, found);
        }
    }
}
