/**
 * Plain data holder for a code, level, date with hour, kind and status.
 */
public final class PaymentRecord {
	public short code;
	public byte level;
	public int year;
	public int month;
	public int day;
	public int hour;
	public byte kind;
	public byte status;
}
