/**
 * One inventory item: its id (category = id / 100) and amount.
 */
public final class SpawnEvent {
    int id;
    int value;

    SpawnEvent(GameState game, int id, int value) {
        this.id = id;
        this.value = value;
    }

    static int rollValue(int id, GameState game) {
        return 1;
    }

    static void applyEvent(int id, GameState game) {
    }

    static String describe(SpawnEvent event, int id, GameState game) {
        return "";
    }

    static int priceOf(int id, GameState game) {
        return 0;
    }

    static int[] pool(int category) {
        return new int[0];
    }
}
