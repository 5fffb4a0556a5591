import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Writes the running game to the RMS store Ui.storePrefix + "Game" as its one record, and reads
 * it back for 继续游戏. The record, in order (DataOutputStream):
 * the party: count, then per fighter typeId, level, exp, hp, energy, sealed, skill count and
 * {skillId, level} per skill; the row: partySize party indexes (-1 empty slot); the reserves:
 * count and party indexes; the inventory: count and id, value per item; gold, points,
 * reputation, introStep; the claimed story flags introTexts[1][4k+3]: count and one boolean each;
 * expMultiplier, coinMultiplier, lockpickUnlocked, noEncounter, noRisk; PaidPromoMenu's purchaseCount,
 * sentCount, keyIndex and gift1Claimed..gift4Claimed.
 */
public final class AutoSaveScreen {
    /** The save the notify calls write: the last one constructed. */
    private static AutoSaveScreen current;
    /** The record last written or read, so that an unchanged game is not written again. */
    private static byte[] lastRecord;

    private final GameState game;

    AutoSaveScreen(GameState game, Ui display) {
        this.game = game;
        current = this;
    }

    private static String storeName() {
        return new StringBuffer(String.valueOf(Ui.storePrefix)).append("Game").toString();
    }

    /**
     * Writes the game as the store's one record, unless the record would be the same as the one
     * last written or read. quiet leaves a failed write unprinted.
     */
    void save(boolean quiet) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            if (sameBytes(data, lastRecord)) {
                return;
            }
            RecordStore store = RecordStore.openRecordStore(storeName(), true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            lastRecord = data;
        } catch (Exception e) {
            if (!quiet) {
                e.printStackTrace();
            }
        }
    }

    private static boolean sameBytes(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    private void write(DataOutputStream out) throws IOException {
        Vector units = game.units;
        out.writeInt(units.size());
        for (int i = 0; i < units.size(); i++) {
            Fighter f = (Fighter) units.elementAt(i);
            out.writeInt(f.typeId);
            out.writeInt(f.level);
            out.writeInt(f.exp);
            out.writeInt(f.hp);
            out.writeInt(f.energy);
            out.writeBoolean(f.sealed);
            out.writeInt(f.skillCount);
            for (int s = 0; s < f.skillCount; s++) {
                out.writeInt(f.skills[s][0]);
                out.writeInt(f.skills[s][1]);
            }
        }
        for (int slot = 0; slot < GameState.partySize; slot++) {
            Fighter f = game.allies != null && slot < game.allies.length ? game.allies[slot] : null;
            out.writeInt(f == null ? -1 : units.indexOf(f));
        }
        out.writeInt(game.allyReserves.size());
        for (int i = 0; i < game.allyReserves.size(); i++) {
            out.writeInt(units.indexOf(game.allyReserves.elementAt(i)));
        }
        out.writeInt(game.items.size());
        for (int i = 0; i < game.items.size(); i++) {
            SpawnEvent item = (SpawnEvent) game.items.elementAt(i);
            out.writeInt(item.id);
            out.writeInt(item.value);
        }
        out.writeLong(GameState.gold);
        out.writeInt(GameState.points);
        out.writeInt(GameState.reputation);
        out.writeInt(GameState.introStep);
        String[] story = game.introTexts != null && game.introTexts.length > 1 ? game.introTexts[1] : new String[0];
        out.writeInt(story.length / 4);
        for (int k = 0; k < story.length / 4; k++) {
            out.writeBoolean("true".equals(story[4 * k + 3]));
        }
        out.writeInt(GameState.expMultiplier);
        out.writeInt(GameState.coinMultiplier);
        out.writeBoolean(GameState.lockpickUnlocked);
        out.writeBoolean(game.noEncounter);
        out.writeBoolean(game.noRisk);
        out.writeInt(PaidPromoMenu.purchaseCount);
        out.writeInt(PaidPromoMenu.sentCount);
        out.writeInt(PaidPromoMenu.keyIndex);
        out.writeBoolean(PaidPromoMenu.gift1Claimed);
        out.writeBoolean(PaidPromoMenu.gift2Claimed);
        out.writeBoolean(PaidPromoMenu.gift3Claimed);
        out.writeBoolean(PaidPromoMenu.gift4Claimed);
    }

    /**
     * Reads the save into game and restarts the battle. The whole record is read before anything
     * is set, so a missing or unreadable save leaves the new game as it was.
     */
    static void load(GameState game) {
        byte[] data;
        Vector party = new Vector();
        Fighter[] row = new Fighter[GameState.partySize];
        Vector reserves = new Vector();
        Vector items = new Vector();
        boolean[] claimed;
        long gold;
        int points, reputation, introStep, expMultiplier, coinMultiplier, purchaseCount, sentCount, keyIndex;
        boolean lockpick, noEncounter, noRisk;
        boolean[] gifts = new boolean[4];
        try {
            RecordStore store = RecordStore.openRecordStore(storeName(), false);
            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = in.readInt(); i > 0; i--) {
                Fighter f = Fighter.create(in.readInt(), in.readInt(), -1);
                f.exp = in.readInt();
                f.hp = in.readInt();
                f.energy = in.readInt();
                f.sealed = in.readBoolean();
                Vector skills = new Vector();
                for (int s = in.readInt(); s > 0; s--) {
                    skills.addElement(new int[] { in.readInt(), in.readInt() });
                }
                if (f.skills.length < skills.size()) {
                    f.skills = new int[skills.size()][];
                }
                skills.copyInto(f.skills);
                f.skillCount = skills.size();
                party.addElement(f);
            }
            for (int slot = 0; slot < row.length; slot++) {
                int index = in.readInt();
                row[slot] = index < 0 ? null : (Fighter) party.elementAt(index);
            }
            for (int i = in.readInt(); i > 0; i--) {
                reserves.addElement(party.elementAt(in.readInt()));
            }
            for (int i = in.readInt(); i > 0; i--) {
                items.addElement(new SpawnEvent(game, in.readInt(), in.readInt()));
            }
            gold = in.readLong();
            points = in.readInt();
            reputation = in.readInt();
            introStep = in.readInt();
            int storyCount = in.readInt();
            if (storyCount < 0 || storyCount > in.available()) {
                throw new IOException("bad story count");
            }
            claimed = new boolean[storyCount];
            for (int k = 0; k < storyCount; k++) {
                claimed[k] = in.readBoolean();
            }
            expMultiplier = in.readInt();
            coinMultiplier = in.readInt();
            lockpick = in.readBoolean();
            noEncounter = in.readBoolean();
            noRisk = in.readBoolean();
            purchaseCount = in.readInt();
            sentCount = in.readInt();
            keyIndex = in.readInt();
            for (int i = 0; i < 4; i++) {
                gifts[i] = in.readBoolean();
            }
            if (in.available() != 0) {
                throw new IOException("record longer than a save");
            }
        } catch (Exception e) {
            return;
        }
        game.units = party;
        game.allies = row;
        game.allyReserves = reserves;
        game.items = items;
        GameState.gold = gold;
        GameState.points = points;
        GameState.reputation = reputation;
        GameState.introStep = introStep;
        if (game.introTexts != null && game.introTexts.length > 1) {
            String[] story = game.introTexts[1];
            for (int k = 0; k < claimed.length && 4 * k + 3 < story.length; k++) {
                if (claimed[k]) {
                    story[4 * k + 3] = "true";
                }
            }
        }
        GameState.expMultiplier = expMultiplier;
        GameState.coinMultiplier = coinMultiplier;
        GameState.lockpickUnlocked = lockpick;
        game.noEncounter = noEncounter;
        game.noRisk = noRisk;
        PaidPromoMenu.purchaseCount = purchaseCount;
        PaidPromoMenu.sentCount = sentCount;
        PaidPromoMenu.keyIndex = keyIndex;
        PaidPromoMenu.gift1Claimed = gifts[0];
        PaidPromoMenu.gift2Claimed = gifts[1];
        PaidPromoMenu.gift3Claimed = gifts[2];
        PaidPromoMenu.gift4Claimed = gifts[3];
        lastRecord = data;
        game.beginRound();
    }

    /** The game changed: writes the last constructed save (see save). */
    static void notifyChanged() {
        if (current != null) {
            current.save(true);
        }
    }

    /** Writes the last constructed save if the game changed since it was last written. */
    static void notifyUpdated() {
        notifyChanged();
    }

    /** Writes the last constructed save and lets it go. */
    static void notifyDone() {
        if (current != null) {
            current.save(true);
            current = null;
        }
    }
}
