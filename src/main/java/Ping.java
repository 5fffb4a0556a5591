/**
 * Packet subclass that passes 28 to Packet whatever its arguments are.
 */
public final class Ping extends Packet {
	public Ping(final int kind, final int size) {
		super(28);
	}
}
