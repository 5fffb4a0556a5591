/**
 * A tip that waits for one key: the battle shows text and goes on once expectedKey is pressed.
 */
public final class TipEvent extends Packet {
    String text;
    int expectedKey;

    TipEvent(final int type, final String text, final int expectedKey) {
        super(type);
        this.text = text;
        this.expectedKey = expectedKey;
    }
}
