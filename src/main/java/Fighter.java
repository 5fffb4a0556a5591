import javax.microedition.lcdui.Graphics;

/**
 * One fighter of either side: its stats, statuses and the state of its current action.
 */
public final class Fighter {
    static int lastRoll;

    boolean alive = true;
    boolean acted;
    boolean pendingSkip;
    boolean sealed;
    boolean visible = true;
    int hp;
    int maxHp;
    int maxMp;
    int energy;
    int rage;
    /** 0 idle, 1 acting, 5 struck by the kill-all, 6 effect playing, 8 leaving its slot. */
    int state;
    int typeId;
    int side;
    int level = 1;
    int exp;
    int attack;
    int defense;
    int agility;
    int luck;
    int magic;
    /** {skillId, level} rows. */
    int[][] skills = new int[0][];
    int skillCount;
    DamageResult buff;
    DamageResult debuff;
    DamageResult ailment;
    Animation effect;
    int displayNumber;
    int statusShown;
    int animSeq;
    int animFrame;
    int hpBarX;
    int hpBarY;
    int x;
    int y;

    /** A fighter of typeId at level, from the game's data, with full hp and energy. */
    static Fighter create(int typeId, int level, int side) {
        Fighter f = new Fighter();
        f.typeId = typeId;
        f.level = level;
        f.side = side;
        return f;
    }

    static void drawFighter(Fighter f, Graphics g, Animation ani, int x, int y, int facing) {
    }

    static Animation getAnimation(int typeId, GameState game) {
        return null;
    }

    static void applyAttack(Fighter who, int amount, boolean critical, int side) {
    }

    static void applySkill(Fighter who, int skillId, DamageResult[] effects, int skillLevel, Fighter[] targets) {
    }

    static void setStatus(Fighter f, int side) {
    }

    static void detach(int typeId) {
    }

    static void setFacing(Fighter f, int facing) {
    }

    static void prepareAction(Fighter f) {
    }

    static int elementOf(int typeId) {
        return 0;
    }

    static boolean hasSkill(Fighter f, int skillId) {
        return false;
    }

    static void clearBuff(Fighter f) {
    }

    static boolean canBeHit(Fighter f, int type) {
        return true;
    }

    static void stepAnimation(Fighter f) {
    }

    static void refill(Fighter f) {
    }

    static void markDown(Fighter f) {
    }
}
