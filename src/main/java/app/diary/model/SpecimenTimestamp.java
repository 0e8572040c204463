/*
 * Timestamp entry with an id, germ and definitive flags and a sequence number. The full
 * constructor sets every field. The millis-only constructor sets the timestamp and id, so the
 * flags stay false and the sequence stays 0.
 */
package app.diary.model;

public final class SpecimenTimestamp {
	public final long timestampUtc;
	public final String specId;
	public boolean germ;
	public boolean definitive;
	public int sequence;

	public SpecimenTimestamp(long dr, String specId, int index, boolean isGerm, boolean isDefinitive) {
		timestampUtc = dr;
		this.specId = specId;
		sequence = index;
		germ = isGerm;
		definitive = isDefinitive;
	}

	public SpecimenTimestamp(long millis) {
		this.specId = "";
		timestampUtc = millis;
	}

	@Override
	public final String toString() {
		return String.format("{tsUTC: %d, specID: %s, germ: %s, definitive: %s}",
				timestampUtc, specId, germ, definitive);
	}
}
