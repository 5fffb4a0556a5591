import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music: its volume step (0..4) and the MMAPI player of the current track, the MIDI file
 * /music/N.mid of track N. player is that player's VolumeControl; its level is step x 25.
 */
public final class VolumeSettings {
    static int step;
    static VolumeControl player;

    /** The loaded track's player; null before the first load. */
    Player music;
    /** The loaded track; -1 before the first load. */
    int track = -1;

    /**
     * Loads track for play, looping when loop is set. The loaded track is kept when it is asked
     * for again, so the menu's return does not restart it.
     */
    void load(int track, boolean loop) {
        if (music != null && this.track == track) {
            return;
        }
        stop();
        if (music != null) {
            music.close();
            music = null;
        }
        this.track = track;
        try {
            InputStream in = getClass().getResourceAsStream(new StringBuffer("/music/").append(track).append(".mid").toString());
            music = Manager.createPlayer(in, "audio/midi");
            music.realize();
            music.prefetch();
            if (loop) {
                music.setLoopCount(-1);
            }
            player = (VolumeControl) music.getControl("VolumeControl");
            if (player != null && step > 0) {
                player.setLevel(step * 25);
            }
        } catch (Exception e) {
            music = null;
            System.out.println(new StringBuffer("no music ").append(track).append(": ").append(e).toString());
        }
    }

    /** Starts track (-1: the loaded one) when the sound is on. */
    void play(int track) {
        if (!GameState.soundOn) {
            return;
        }
        if (track != -1 && track != this.track) {
            load(track, true);
        }
        if (music == null) {
            return;
        }
        try {
            music.start();
        } catch (Exception e) {
            System.out.println(new StringBuffer("music: ").append(e).toString());
        }
    }

    void stop() {
        if (music == null) {
            return;
        }
        try {
            music.stop();
        } catch (Exception e) {
            System.out.println(new StringBuffer("music: ").append(e).toString());
        }
    }
}
