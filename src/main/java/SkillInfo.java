import java.util.Hashtable;

/**
 * The skill table, read from /data/skills.txt: one skill a line,
 * id,name,cost,power,value,damageType,actionKind,statusTurns,hitChance,description.
 */
public final class SkillInfo {
    private static Hashtable skills;

    private static String[] row(int id) {
        if (skills == null) {
            skills = Fighter.index(Fighter.readTable("/data/skills.txt", ','));
        }
        return (String[]) skills.get(new Integer(id));
    }

    static String skillName(int id, GameState game) {
        String[] row = row(id);
        return row == null ? "" : row[1];
    }

    /** Energy the skill costs. */
    static int skillCost(int id, GameState game) {
        return Fighter.number(row(id), 2);
    }

    /** Damage bonus (tenths of the damage per skill level), or a heal's strength. */
    static int skillPower(int id, GameState game) {
        return Fighter.number(row(id), 3);
    }

    /** A status's strength: poison, burn and regeneration per turn, a buff's attack raise in %. */
    static int skillValue(int id, GameState game) {
        return Fighter.number(row(id), 4);
    }

    /** 0 damage, 1 heal, 2..25 statuses (2 sleep, 3 poison, 4 freeze, 5 burn, 6 regeneration). */
    static int damageType(int id, GameState game) {
        return Fighter.number(row(id), 5);
    }

    /** 0 one enemy, 1 all enemies, 2 one ally, 3 all allies. */
    static int actionKind(int id, GameState game) {
        return Fighter.number(row(id), 6);
    }

    static int statusTurns(int id, GameState game) {
        return Fighter.number(row(id), 7);
    }

    /** Chance in % that the status takes hold. */
    static int hitChance(int id, GameState game) {
        return Fighter.number(row(id), 8);
    }

    static String description(int id, GameState game) {
        String[] row = row(id);
        return row == null || row.length < 10 ? "" : row[9];
    }
}
