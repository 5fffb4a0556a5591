/**
 * Writes the running game to the RMS store Ui.storePrefix + "Game".
 */
public final class AutoSaveScreen {
    AutoSaveScreen(GameState game, Ui display) {
    }

    void save(boolean quiet) {
    }

    /** Reads the save into game (resume). */
    static void load(GameState game) {
    }

    static void notifyChanged() {
    }

    static void notifyUpdated() {
    }

    static void notifyDone() {
    }
}
