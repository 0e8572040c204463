/*
 * Bed id with a count; toString prints e.g. "[BedId=a Count=2]".
 */
package app.scan2;

public final class BedCount {
	public String bedId;
	public int count;

	@Override
	public String toString() {
		return String.format("[BedId=%s Count=%d]", bedId, count);
	}
}
