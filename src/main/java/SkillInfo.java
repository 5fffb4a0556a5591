/**
 * The skill table, read from the game's data.
 */
public final class SkillInfo {
    static String skillName(int id, GameState game) {
        return "";
    }

    static int skillCost(int id, GameState game) {
        return 0;
    }

    static int skillPower(int id, GameState game) {
        return 0;
    }

    static int skillValue(int id, GameState game) {
        return 0;
    }

    /** 0 damage, 1 heal, 2..25 statuses (2 sleep, 3 poison, 4 freeze, 5 burn, 6 regeneration). */
    static int damageType(int id, GameState game) {
        return 0;
    }

    /** 0 one enemy, 1 all enemies, 2 one ally, 3 all allies. */
    static int actionKind(int id, GameState game) {
        return 0;
    }

    static int statusTurns(int id, GameState game) {
        return 0;
    }

    static int hitChance(int id, GameState game) {
        return 0;
    }
}
