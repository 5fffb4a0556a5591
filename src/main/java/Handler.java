/**
 * Receiver of a text packet's choice; the packets only carry it.
 */
public interface Handler {
}
