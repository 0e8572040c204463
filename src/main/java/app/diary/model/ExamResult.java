/*
 * Mutable exam result holder. toString reports the results list only by its size, giving 0 when
 * the list is null, writes other null fields as "null", and leaves note out.
 */
package app.diary.model;

import java.util.ArrayList;

public final class ExamResult {
	public ArrayList results;
	public String examId;
	public Boolean isGermFound;
	public String code;
	public String note;
	public String observationDateUtc;
	public Integer dshId;

	@Override
	public final String toString() {
		String examIdString = "null";
		if (examId != null)
			examIdString = examId.toString();

		Object resultsLength = "0";
		if (results != null)
			resultsLength = results.size();

		return String.format("{examId: %s, resultCount: %s, code: %s, dshID: %s, observationDateUtc: %s, isGermFound: %s}",
				examIdString, resultsLength, code ==null ? "null" : code, dshId ==null ? "null" : dshId,
				observationDateUtc == null ? "null" : observationDateUtc, isGermFound == null ? "null" : isGermFound);
	}
}
