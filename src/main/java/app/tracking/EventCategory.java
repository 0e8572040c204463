package app.tracking;

/**
 * Categories of events, each with a bitmask used for categorization logic.
 */
public enum EventCategory {
	/**
	 * System events: memory, network, command, resource, battery, info and disk.
	 */
	SYSTEM(0b1),

	/**
	 * Usage events: apps, session, service and alarm.
	 */
	USAGE(0b10),

	/**
	 * Interaction events: interaction, my patients, smart central, vitals, voice,
	 * identity and collect.
	 */
	INTERACTION(0b100),

	/**
	 * Clinical events.
	 */
	CLINICAL(0b1000),

	/**
	 * Represents a category that includes all event types.
	 * A bitmask value of `-1` ensures all flags are set.
	 */
	ALL(-1);

	/**
	 * Constructor to associate each category with a bitmask value.
	 *
	 * @param number a bitmask representing the category.
	 */
	EventCategory(int number) {
		// Each single category owns one distinct bit, so masks can be ORed, e.g. 0b101 means
		// SYSTEM and INTERACTION. ALL, which is -1, matches every bit.
		this.mask = number;
	}

	/**
	 * The bitmask value associated with the category.
	 */
	public final int mask;
}
