/*
 * Event types that Tracker groups by category; VITALSMOBILE and DEFAULT fall only under ALL.
 */
package app.tracking;

/**
 * Types of tracked events.
 */
public enum EventType {
	MEMORY,

	NETWORK,

	COMMAND,

	RESOURCE,

	BATTERY,

	INFO,

	DISK,

	APPS,

	SESSION,

	SERVICE,

	ALARM,

	INTERACTION,

	MYPATIENTS,

	FENNELIA,

	VITALS,

	VOICE,

	IDENTITY,

	COLLECT,

	VITALSMOBILE,

	CLINICAL,

	DEFAULT
}
