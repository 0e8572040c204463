/*
 * Mutable holder of a block id, event level and counter, with a toString that prints all three.
 */
package app.diary.model;

import model.EventLevel;

public final class BlockEvent {
	public int counter;
	public static final int NO_LEVEL = 0;
	public EventLevel eventLevel;
	public int blockId;

	@Override
	public final String toString() {
		return String.format("{blockId: %d, eventLevel: %s, counter: %d}", blockId, eventLevel, counter);
	}
}
