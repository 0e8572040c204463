/*
 * Builds the XML text of a GetSystemStatus_RS reply with status OK and the current UTC time in
 * whole seconds. The reply goes to the given destination, or to SystemStatusManager when that is
 * null or empty. With a source set, the Body holds the source as ReqID and a Base64 Message: a
 * configuration error without a buffer, OK when all entries are inactive, or else error and
 * warning sections taken from the buffer.
 */
package systemstatus;

import xml.CommandResponse;

import android.util.Base64;

import app.entries.EntryBuffer;

// Builds the GetSystemStatus_RS response message.
public final class SystemStatusMessage extends CommandResponse {

	public EntryBuffer data;
	public String source;
	public String destination;

	public final String build() {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<MobileMessage>" +
				"<SourceModule>SystemStatus</SourceModule>";

		if (destination == null || destination.isEmpty()) {
			xml = xml + "<DestinationModule>SystemStatusManager</DestinationModule>";
		} else {
			xml = xml +
					"<DestinationModule>" +
					destination +
					"</DestinationModule>";
		}
		xml = xml + "<Command>GetSystemStatus_RS</Command>" +
				"<UTCTimestamp>" + (String.valueOf((System.currentTimeMillis()) / 1000L)) + "</UTCTimestamp>" +
				"<Status>OK</Status>" +
				"<Body>";

		// Without a source the Body element is empty.
		if (source != null) {
			String xml2 = xml +
					"<SystemInfo>" +
					"<ReqID>" +
					source +
					"</ReqID>" +
					"<Message>";
			// A missing buffer reports an error text instead of OK.
			if (data == null) {
				xml2 = xml2 +
						Base64.encodeToString("ERROR: System check not configured.".getBytes(), Base64.NO_WRAP);
			} else if (data.allInactive()) {
				xml2 = xml2 +
						Base64.encodeToString("OK".getBytes(), Base64.NO_WRAP);
			} else {
				// The errors section, when present, comes before the warnings section; each header
				// and list ends with a newline.
				StringBuilder sb = new StringBuilder();

				String errors = data.joinKindOne();
				if (errors != null && !errors.isEmpty()) {
					sb.append(" - ERRORS:\n")
							.append(errors)
							.append("\n");
				}

				String warnings = data.joinKindTwo();
				if (warnings != null && !warnings.isEmpty()) {
					sb.append(" - WARNINGS:\n")
							.append(warnings)
							.append("\n");
				}

				String content = sb.toString();
				// getBytes uses the platform default charset, which is UTF-8 on Android.
				xml2 = xml2 + Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
			}
			xml = xml2 +
					"</Message>" +
					"</SystemInfo>";
		}

		xml = xml +
				"</Body>" +
				"</MobileMessage>";
		return xml;
	}
}
