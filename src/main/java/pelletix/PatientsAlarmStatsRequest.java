/*
 * Builds the XML text of a mobile message that asks for alarm event statistics for a set of
 * patients. toXml puts one paRef element per schedule value inside a fixed header naming source,
 * destination and command, optionally adds a start time, then closes the open elements.
 */
package pelletix;

import app.timing.TimingSchedule;
import app.messaging.AlarmNode;

public final class PatientsAlarmStatsRequest extends AlarmNode {
	public final TimingSchedule criteria;

	public final boolean includeStartTime;

	public PatientsAlarmStatsRequest(TimingSchedule criteria, boolean includeStartTime) {
		this.criteria = criteria;
		this.includeStartTime = includeStartTime;
	}

	@Override
	public String toXml() {
		TimingSchedule criteria = this.criteria;
		String paElements = "";
		// Each value goes in as its toString text, unchanged; an empty list yields an empty
		// PatientRefs element.
		for (Object ref : criteria.values)
			paElements += String.format("<paRef>%s</paRef>", ref);

		String rq =
				String.format(
						"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
								"<MobileMessage>" +
								"<SourceModule>%s</SourceModule>" +
								"<DestinationModule>%s</DestinationModule>" +
								"<Command>%s</Command>" +
								"<Body>" +
								"<PatientsAlarmStatistics>" +
								"<PatientRefs>%s</PatientRefs>",
						"ALARMSTATISTICSMOBILE",
						"AlarmStatisticsMobileManager",
						"GetPatientsDevicesEventsStats_RQ",
						paElements);

		if (this.includeStartTime) {
			long startTime = criteria.startTime;
			// -1 means no start time; an empty element is sent then
			rq += String.format("<StartDateTime>%s</StartDateTime>",
					startTime != -1L ? String.valueOf(startTime) : "");
		}

		// Closes PatientsAlarmStatistics, Body and MobileMessage, which the header left open.
		return rq + "</PatientsAlarmStatistics></Body></MobileMessage>";
	}
}
