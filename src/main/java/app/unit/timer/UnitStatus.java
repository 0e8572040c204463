package app.unit.timer;

/**
 * Last value of a unit parameter, together with its timestamp and validity.
 */
public final class UnitStatus {
	public String unit     = "";
	public String unitId   = "";

	public String lastValue = "";

	public final long validityMillis;
	public final long paramTimestampMillis;

	/**
	 * Timestamp and validity are given in seconds.
	 */
	public UnitStatus(final String paramId, final String paramUnit,
					  final String paramLastValue,
					  final String paramTs, final String paramValidity) {
		// Both values arrive as decimal seconds, so "30" becomes 30000 ms. A null or non-numeric
		// string makes Long.valueOf throw NumberFormatException, and construction fails.
		validityMillis      = 1000 * Long.valueOf(paramValidity);
		paramTimestampMillis= 1000 * Long.valueOf(paramTs);
		unit                = paramUnit;
		unitId              = paramId;
		lastValue           = paramLastValue;
	}

	public final boolean hasUnit() {
		return null != unit && !unit.isEmpty();
	}

	@Override
	public final String toString() {
		return "{LastValue: " + lastValue + ", Unit: " + unit + ", UnitID: " + unitId
				+ ", ParamTS: " + paramTimestampMillis + "}";
	}
}
