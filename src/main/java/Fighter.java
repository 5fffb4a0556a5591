import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One fighter of either side: its stats, statuses and the state of its current action.
 * Fighter types come from /data/fighters.txt (see there); a type's animation is
 * /fighter/TYPE.ani, whose sequences are 0 idle, 1 attack, 2 skill and, last, the victory pose.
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
    /**
     * 0 idle, 1 acting (attack), 5 struck by the kill-all, 6 effect playing, 7 falling,
     * 8 leaving its slot.
     */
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
    /** The number of the ally's status box: its level. */
    int displayNumber;
    int statusShown;
    int animSeq;
    int animFrame;
    int hpBarX;
    int hpBarY;
    int x;
    int y;
    /** The hp change shown over the fighter while shownTimer (paints) runs. */
    int shownNumber;
    int shownTimer;
    boolean shownCritical;

    /** Updates spent in the current state. */
    private int tick;
    /** Who the running action lands on, and what lands on each. */
    private Fighter[] victims;
    private DamageResult[] results;
    private boolean critical;

    /** Steps the attacker takes out (and as many back), and pixels per step. */
    private static final int STEPS = 6;
    private static final int STEP_PIXELS = 20;
    /** Paints a shown number stays up. */
    private static final int SHOWN_PAINTS = 20;

    /** Columns of /data/fighters.txt. */
    private static final int NAME = 1, ROLE = 2, FROM = 3, ELEMENT = 4, HP = 5, MP = 6, ATTACK = 7,
            DEFENSE = 8, AGILITY = 9, LUCK = 10, MAGIC = 11, CAP = 12, SKILLS = 13;

    private static Vector typeRows;
    private static Hashtable types;

    /** A fighter of typeId at level, from the game's data, with full hp and energy. */
    static Fighter create(int typeId, int level, int side) {
        Fighter f = new Fighter();
        f.typeId = typeId;
        f.side = side;
        f.statusShown = side < 0 ? 1 : 0;
        setLevel(f, level);
        f.hp = f.maxHp;
        f.energy = f.maxMp;
        String[] row = type(typeId);
        String list = row == null ? "" : row[SKILLS];
        String[] pairs = ImageUtil.split(list, ' ');
        Vector found = new Vector();
        for (int i = 0; i < pairs.length; i++) {
            int colon = pairs[i].indexOf(':');
            if (colon > 0) {
                found.addElement(new int[] { Integer.parseInt(pairs[i].substring(0, colon)), Integer.parseInt(pairs[i].substring(colon + 1)) });
            }
        }
        f.skills = new int[found.size()][];
        found.copyInto(f.skills);
        f.skillCount = f.skills.length;
        return f;
    }

    /**
     * Sets the fighter's level and its stats from the data at that level (a tenth of the
     * level-1 value per level more); hp and energy grow by as much as their maximum.
     */
    static void setLevel(Fighter f, int level) {
        f.level = level;
        f.displayNumber = level;
        int oldHp = f.maxHp;
        int oldMp = f.maxMp;
        f.maxHp = stat(f.typeId, HP, level);
        f.maxMp = stat(f.typeId, MP, level);
        f.hp = Math.max(0, Math.min(f.maxHp, f.hp + f.maxHp - oldHp));
        f.energy = Math.max(0, Math.min(f.maxMp, f.energy + f.maxMp - oldMp));
        f.attack = stat(f.typeId, ATTACK, level);
        f.defense = stat(f.typeId, DEFENSE, level);
        f.agility = stat(f.typeId, AGILITY, level);
        f.luck = stat(f.typeId, LUCK, level);
        f.magic = stat(f.typeId, MAGIC, level);
    }

    private static int stat(int typeId, int column, int level) {
        int base = number(type(typeId), column);
        return base + base * (level - 1) / 10;
    }

    /** The highest level the type reaches without its cap lifted (sealed). */
    static int levelCap(int typeId) {
        return number(type(typeId), CAP);
    }

    static String typeName(int typeId) {
        String[] row = type(typeId);
        return row == null ? "" : row[NAME];
    }

    /** The party's fighter types (role P), in the data's order. */
    static int[] partyTypes() {
        return typesOf("P", 0);
    }

    /** The enemy types (role E) that appear from the given battle count on. */
    static int[] enemyTypes(int battle) {
        return typesOf("E", battle);
    }

    private static int[] typesOf(String role, int battle) {
        type(0);
        Vector found = new Vector();
        for (int i = 0; i < typeRows.size(); i++) {
            String[] row = (String[]) typeRows.elementAt(i);
            if (row[ROLE].equals(role) && number(row, FROM) <= battle) {
                found.addElement(row);
            }
        }
        int[] ids = new int[found.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Integer.parseInt(((String[]) found.elementAt(i))[0]);
        }
        return ids;
    }

    private static String[] type(int typeId) {
        if (types == null) {
            typeRows = readTable("/data/fighters.txt", ',');
            types = index(typeRows);
        }
        return (String[]) types.get(new Integer(typeId));
    }

    /**
     * The rows of a data file: one a line, fields split at separator; blank lines and lines that
     * start with # are left out.
     */
    static Vector readTable(String path, char separator) {
        String[] lines = ImageUtil.split(Ui.readText(path), '\n');
        Vector rows = new Vector();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() > 0 && lines[i].charAt(0) != '#') {
                rows.addElement(ImageUtil.split(lines[i], separator));
            }
        }
        return rows;
    }

    /** The rows keyed by their first field, a number. */
    static Hashtable index(Vector rows) {
        Hashtable table = new Hashtable();
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            table.put(new Integer(Integer.parseInt(row[0])), row);
        }
        return table;
    }

    /** The number in a row's column; 0 without the row. */
    static int number(String[] row, int column) {
        return row == null || column >= row.length ? 0 : Integer.parseInt(row[column]);
    }

    /**
     * Draws the fighter's current frame with its right edge (allies, facing -1, mirrored) or left
     * edge (enemies, facing 1) at x and its feet at y, and the hp change it shows above it.
     */
    static void drawFighter(Fighter f, Graphics g, Animation ani, int x, int y, int facing) {
        if (f == null) {
            return;
        }
        int[] box = Animation.getFrameBox(ani, f.animSeq, f.animFrame);
        int centerX = facing < 0 ? x - box[0] / 2 : x + box[0] / 2;
        // A falling fighter and one struck by the kill-all blink.
        boolean blink = (f.state == 7 || f.state == 5) && GameState.frameTick % 4 < 2;
        if (f.visible && !blink) {
            Animation.drawAnimation(ani, g, centerX, y, f.animSeq, f.animFrame, facing < 0);
        }
        if (f.shownTimer > 0) {
            f.shownTimer--;
            String text = f.shownNumber > 0 ? "+".concat(String.valueOf(f.shownNumber)) : String.valueOf(f.shownNumber);
            if (f.shownCritical) {
                text = text.concat("!");
            }
            Font font = Ui.font != null ? Ui.font : Font.getDefaultFont();
            g.setFont(font);
            int color = f.shownNumber > 0 ? 0x40FF40 : f.shownCritical ? 0xFFFF00 : 0xFF4040;
            // The number rises a pixel a paint while it is shown.
            GameState.drawText(g, text, centerX - font.stringWidth(text) / 2,
                    y - box[1] - font.getHeight() - (SHOWN_PAINTS - f.shownTimer), color, 0);
        }
    }

    /** The type's animation, loaded once and kept in ResourceHolder.cache until detach. */
    static Animation getAnimation(int typeId, GameState game) {
        Integer key = new Integer(typeId);
        Animation ani = (Animation) ResourceHolder.cache.get(key);
        if (ani == null) {
            ani = new Animation(new StringBuffer("/fighter/").append(typeId).append(".ani").toString());
            ResourceHolder.cache.put(key, ani);
        }
        return ani;
    }

    /**
     * A blow: the attacker (who) steps out and back, and at the turn the amount (negative is
     * damage) lands on the victim: GameState.target when an ally strikes (side -1), GameState.actor
     * when an enemy does (side 1).
     */
    static void applyAttack(Fighter who, int amount, boolean critical, int side) {
        GameState game = GameState.instance;
        DamageResult blow = new DamageResult();
        blow.delta = amount;
        blow.amount = amount;
        who.acted = true;
        who.state = 1;
        who.tick = 0;
        who.animSeq = 1;
        who.animFrame = 0;
        who.victims = new Fighter[] { side < 0 ? game.target : game.actor };
        who.results = new DamageResult[] { blow };
        who.critical = critical;
    }

    /**
     * A skill: its effect plays over the targets (state 6) and then effects[j] lands on
     * targets[j].
     */
    static void applySkill(Fighter who, int skillId, DamageResult[] effects, int skillLevel, Fighter[] targets) {
        who.acted = true;
        who.state = 6;
        who.tick = 0;
        who.animSeq = 2;
        who.animFrame = 0;
        who.victims = targets;
        who.results = effects;
        who.critical = false;
        who.effect = new Animation("/attack/pressEffect.ani");
        int n = targets == null ? 0 : targets.length;
        who.effect.pointX = new int[n];
        who.effect.pointY = new int[n];
        for (int j = 0; j < n; j++) {
            Fighter t = targets[j];
            if (t != null) {
                // x is the target's inner edge and y sits 5 px above its feet (paintScene).
                boolean ally = GameState.findSlot(t, true) >= 0;
                who.effect.pointX[j] = ally ? t.x - t.hpBarX / 2 : t.x + t.hpBarX / 2;
                who.effect.pointY[j] = t.y + 5;
            }
        }
    }

    /** A fallen fighter (side -1 ally, 1 enemy) starts falling; it then leaves its slot (state 8). */
    static void setStatus(Fighter f, int side) {
        f.state = 7;
        f.tick = 0;
    }

    static void detach(int typeId) {
        Animation ani = (Animation) ResourceHolder.cache.remove(new Integer(typeId));
        Animation.releaseAnimation(ani);
    }

    /** A fighter entering a slot of the side facing says (-1 allies, 1 enemies). */
    static void setFacing(Fighter f, int facing) {
        f.side = facing;
        f.statusShown = facing < 0 ? 1 : 0;
        f.visible = true;
        prepareAction(f);
    }

    /** Back to idle: state 0, first sequence, no step out, no action pending. */
    static void prepareAction(Fighter f) {
        f.state = 0;
        f.tick = 0;
        f.animSeq = 0;
        f.animFrame = 0;
        f.victims = null;
        f.results = null;
        f.effect = null;
        setStepOut(f, 0);
    }

    static int elementOf(int typeId) {
        return number(type(typeId), ELEMENT);
    }

    static boolean hasSkill(Fighter f, int skillId) {
        for (int i = 0; i < f.skillCount; i++) {
            if (f.skills[i][0] == skillId) {
                return true;
            }
        }
        return false;
    }

    /** The buff ran out: attack, the one stat a buff raises, is the level's again. */
    static void clearBuff(Fighter f) {
        f.attack = stat(f.typeId, ATTACK, f.level);
    }

    /** Whether a status of type may land: not on a fallen fighter, nor on one that holds it. */
    static boolean canBeHit(Fighter f, int type) {
        if (!f.alive || f.hp <= 0) {
            return false;
        }
        return f.ailment == null || f.ailment.type != type;
    }

    /** One update of the fighter's state: the step out and back, the effect, the fall. */
    static void stepAnimation(Fighter f) {
        GameState game = GameState.instance;
        switch (f.state) {
            case 0:
                // A reserve chosen to swap in (the reserve menu) waits in nextActor: the idle actor
                // that holds the slot leaves it, and updateScene puts the reserve there.
                if (game != null && f == game.actor && f.alive && game.nextActor != null
                        && GameState.findSlot(f, true) >= 0 && GameState.findSlot(game.nextActor, true) < 0) {
                    f.state = 8;
                }
                break;
            case 1: {
                f.tick++;
                setStepOut(f, (f.tick <= STEPS ? f.tick : 2 * STEPS - f.tick) * STEP_PIXELS);
                int len = Animation.getFrameLength(getAnimation(f.typeId, game), f.animSeq);
                f.animFrame = Math.min(f.tick / 2, Math.max(0, len - 1));
                if (f.tick == STEPS) {
                    land(f);
                }
                if (f.tick >= 2 * STEPS) {
                    prepareAction(f);
                }
                break;
            }
            case 6: {
                f.tick++;
                int len = Animation.getFrameLength(getAnimation(f.typeId, game), f.animSeq);
                f.animFrame = Math.min(f.tick / 2, Math.max(0, len - 1));
                if (f.effect != null) {
                    f.effect.frame = f.tick / 2;
                }
                if (f.effect == null || f.effect.frame >= Animation.getFrameLength(f.effect, 0)) {
                    land(f);
                    Animation.releaseAnimation(f.effect);
                    prepareAction(f);
                }
                break;
            }
            case 7:
                if (++f.tick >= 8) {
                    f.state = 8;
                    f.visible = false;
                }
                break;
            default:
                break;
        }
    }

    /** The running action lands: each result on its victim. */
    private static void land(Fighter f) {
        for (int j = 0; f.victims != null && j < f.victims.length; j++) {
            if (f.results != null && j < f.results.length) {
                receive(f.victims[j], f.results[j], f.critical);
            }
        }
        f.victims = null;
        f.results = null;
    }

    /**
     * One result on one fighter: hp changes by delta (0..maxHp, shown), at 0 hp it falls; a
     * status that took hold goes to ailment (2..6) or, as an attack raise of amount %, to buff.
     */
    private static void receive(Fighter t, DamageResult r, boolean critical) {
        if (t == null || r == null || !t.alive) {
            return;
        }
        if (r.delta != 0 || r.type == 0) {
            t.hp = Math.max(0, Math.min(t.maxHp, t.hp + r.delta));
            show(t, r.delta, critical);
        }
        if (t.hp == 0) {
            t.alive = false;
            return;
        }
        if (r.hit && r.type >= 2 && r.type <= 6) {
            t.ailment = r;
        } else if (r.hit && r.type >= 7) {
            clearBuff(t);
            t.buff = r;
            t.attack += t.attack * r.amount / 100;
        }
    }

    /** Shows an hp change over the fighter. */
    static void show(Fighter f, int number, boolean critical) {
        f.shownNumber = number;
        f.shownCritical = critical;
        f.shownTimer = SHOWN_PAINTS;
    }

    /** Moves the fighter out of its slot by pixels, toward the other side. */
    private static void setStepOut(Fighter f, int pixels) {
        GameState game = GameState.instance;
        if (game == null) {
            return;
        }
        int[] extra = game.allyOffsetExtra;
        int slot = GameState.findSlot(f, true);
        if (slot < 0) {
            extra = game.enemyOffsetExtra;
            slot = GameState.findSlot(f, false);
        }
        if (slot >= 0 && extra != null && slot < extra.length) {
            extra[slot] = pixels;
        }
    }

    /** Revived: back in the fight, idle, visible and ready to act. */
    static void refill(Fighter f) {
        f.alive = true;
        f.visible = true;
        f.acted = false;
        f.ailment = null;
        prepareAction(f);
    }

    /** The revive was refused: the fighter stays down for good. */
    static void markDown(Fighter f) {
        f.alive = false;
        f.hp = 0;
        f.visible = false;
        f.ailment = null;
        f.buff = null;
        prepareAction(f);
    }
}
