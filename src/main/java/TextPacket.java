/**
 * Packet built with 12 that carries a text, option labels, int values and a Handler, all set by
 * its package-private constructor.
 */
public final class TextPacket extends Packet {
	String text = "";
	String[] options = null;
	int[] values;
	Handler handler;

	TextPacket(final int type, final String text, final String[] options,
			final Handler handler, final int[] values) {
		super(12);
		this.text = text;
		this.options = options;
		this.handler = handler;
		this.values = values;
	}
}
