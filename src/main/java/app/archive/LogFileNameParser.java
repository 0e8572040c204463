/*
 * Extracts the yyyyMMdd date embedded in a log or zip file name, and carries the directory and
 * prefix that archiveLogFiles reads back.
 */
package app.archive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LogFileNameParser {
	public static final Locale LOCALE = Locale.US;
	/**
	 * Matches an underscore, eight digits and a dot; group 1 holds the digits, so
	 * "d_yyyyMMdd.log.zip" still yields its day.
	 */
	public static final Pattern DATE_PATTERN = Pattern.compile("\\_(\\d\\d\\d\\d\\d\\d\\d\\d)\\" + "." + "(.*?)");

	public final String directory;
	public final String prefix;

	public LogFileNameParser(String directory, String prefix) {
		this.directory = directory;
		this.prefix = prefix;
	}

	/**
	 * Returns midnight of that day in the default time zone, or null when nothing matches or
	 * parsing throws.
	 */
	public final Date parseDate(String fileName) {
		String dateString = null;

		Matcher matcher = DATE_PATTERN.matcher(fileName);

		if (matcher.find()) {
			dateString = matcher.group(1);
		} else {
			Logger2.warn("c", "getDateFromFilename: WARN: not matched! [" + fileName + "]");
		}

		if (dateString != null) {
			SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMdd", LOCALE);
			try {
				return dateParser.parse(dateString);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		return null;
	}

}
