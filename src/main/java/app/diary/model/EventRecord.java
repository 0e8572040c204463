/*
 * Mutable event holder whose toString lists every instance field; a null boxed deviceTypeId prints
 * as "null" under %d.
 */
package app.diary.model;

public final class EventRecord {
	public Integer deviceTypeId;
	public Integer eventTypeCode;
	public static final int NO_TYPE = 0;
	public String date;
	public String code;
	public boolean endEvent;
	public String eventID;

	@Override
	public final String toString() {
		return String.format("{eventID: %s, date: %s, deviceTypeID: %d, code: %s, isEndEvent: %s, eventTypeCode: %s}",
				eventID, date, deviceTypeId, code, endEvent, eventTypeCode);
	}
}
