/**
 * A battle event; type says how the battle plays it (0 message, 1 key tip, 2 confirm, 4 frame,
 * 5 wait, 6 pass, 7 press-mode tips).
 */
public class Packet {
    int type;

    Packet(final int code) {
        this.type = code;
    }
}
