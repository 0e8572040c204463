/*
 * Mutable lab result holder whose toString prints the six string fields, with null shown as
 * "null". The items list is not part of the output.
 */
package app.diary.model;

import java.util.ArrayList;

public final class LabResult {
	public String value;
	public String resultStatus;
	public String code;
	public String observationDateUtc;
	public String text;
	public String abnormalFlags;
	public ArrayList items;

	@Override
	public final String toString() {
		return String.format("{value: %s, resultStatus: %s, code: %s, observationDateUtc: %s, text: %s, abnormalFlags: %s}",
				value == null ? "null" : value, resultStatus == null ? "null" : resultStatus, code == null ? "null" : code,
				observationDateUtc == null ? "null" : observationDateUtc, text == null ? "null" : text,
				abnormalFlags == null ? "null" : abnormalFlags);
	}
}
