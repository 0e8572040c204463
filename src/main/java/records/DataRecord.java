/*
 * Mutable record of a label, timestamp and count; defaults blank, 0 and 0.
 */
package records;

public final class DataRecord
{
	public String label = "";
	public long timestamp = 0;
	public int count = 0;
}
