import java.util.Hashtable;
import java.util.Vector;

/**
 * One inventory item: its id (category = id / 100) and amount. Items come from
 * /data/items.txt: one a line, id,name,price,use,amount (use 1 restores hp, 2 energy, 0 none).
 */
public final class SpawnEvent {
    int id;
    int value;

    private static Vector rows;
    private static Hashtable items;

    SpawnEvent(GameState game, int id, int value) {
        this.id = id;
        this.value = value;
    }

    private static String[] row(int id) {
        if (items == null) {
            rows = Fighter.readTable("/data/items.txt", ',');
            items = Fighter.index(rows);
        }
        return (String[]) items.get(new Integer(id));
    }

    /** The amount of a newly given item. */
    static int rollValue(int id, GameState game) {
        return 1;
    }

    /**
     * Uses item id on the game's actor as useOf says: hp or energy restored up to the maximum
     * and shown. Spending the item is the caller's part.
     */
    static void applyEvent(int id, GameState game) {
        Fighter f = game == null ? null : game.actor;
        int[] use = useOf(id);
        if (f == null || !f.alive || use == null) {
            return;
        }
        if (use[0] == 1) {
            int gain = Math.min(use[1], f.maxHp - f.hp);
            f.hp += gain;
            Fighter.show(f, gain, false);
        } else {
            f.energy = Math.min(f.maxMp, f.energy + use[1]);
        }
    }

    /** {1 hp or 2 energy, amount} that consumable id restores; null for an item with no use. */
    static int[] useOf(int id) {
        int use = Fighter.number(row(id), 3);
        return use == 0 ? null : new int[] { use, Fighter.number(row(id), 4) };
    }

    /** The item's name, with the amount when the event holds more than one. */
    static String describe(SpawnEvent event, int id, GameState game) {
        String[] row = row(id);
        String name = row == null ? "" : row[1];
        if (event != null && event.value > 1) {
            return new StringBuffer(name).append('X').append(event.value).toString();
        }
        return name;
    }

    static int priceOf(int id, GameState game) {
        return Fighter.number(row(id), 2);
    }

    /** The ids of a category in the data's order. */
    static int[] pool(int category) {
        row(0);
        Vector found = new Vector();
        for (int i = 0; i < rows.size(); i++) {
            int id = Integer.parseInt(((String[]) rows.elementAt(i))[0]);
            if (id / 100 == category) {
                found.addElement(new Integer(id));
            }
        }
        int[] ids = new int[found.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Integer) found.elementAt(i)).intValue();
        }
        return ids;
    }
}
