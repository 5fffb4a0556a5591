import javax.microedition.media.control.VolumeControl;

/**
 * The music: its volume step (0..4) and the player that plays the current track.
 */
public final class VolumeSettings {
    static int step;
    static VolumeControl player;

    /** Loads track for play, looping when loop is set. */
    void load(int track, boolean loop) {
    }

    void play(int track) {
    }

    void stop() {
    }
}
