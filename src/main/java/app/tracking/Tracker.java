/*
 * Turns an integer bitmask into a set of enabled event types. A static table maps each category to
 * its types, and the constructor adds the types of every category whose mask bit is set.
 */
package app.tracking;

import app.faults.ErrorMode;
import app.faults.FaultHandler;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;

public final class Tracker implements FaultHandler {
    /**
     * Shared by all instances and filled once in the static block; ALL maps to every EventType.
     */
    public static final HashMap categoryTypes = new HashMap();
	public final EnumSet enabledTypes = EnumSet.noneOf(EventType.class);
    public final EnumSet sourceFlags = EnumSet.allOf(ErrorMode.class);

	public int enabledMask = 0;

    static {
        categoryTypes.put(EventCategory.ALL, EnumSet.allOf(EventType.class));
        categoryTypes.put(EventCategory.SYSTEM, EnumSet.of(EventType.MEMORY, EventType.NETWORK, EventType.COMMAND, EventType.RESOURCE, EventType.BATTERY, EventType.INFO, EventType.DISK));
        categoryTypes.put(EventCategory.USAGE, EnumSet.of(EventType.APPS, EventType.SESSION, EventType.SERVICE, EventType.ALARM));
        categoryTypes.put(EventCategory.INTERACTION, EnumSet.of(EventType.INTERACTION, EventType.MYPATIENTS, EventType.FENNELIA, EventType.VITALS, EventType.VOICE, EventType.IDENTITY, EventType.COLLECT));
        categoryTypes.put(EventCategory.CLINICAL, EnumSet.of(EventType.CLINICAL));
    }

    public Tracker(int trackingMask) {
        // Only the four concrete categories are checked, never ALL, so VITALSMOBILE and DEFAULT
        // are never enabled here. Example: mask 0b0101 enables the SYSTEM and INTERACTION types.
        enabledTypes.clear();
        this.enabledMask = trackingMask;
        enableCategory(EventCategory.SYSTEM);
        enableCategory(EventCategory.USAGE);
        enableCategory(EventCategory.INTERACTION);
        enableCategory(EventCategory.CLINICAL);
    }


    public final void enableCategory(EventCategory category) {
        // Any overlapping bit enables the category; a zero mask enables nothing.
        if (0 != (category.mask & this.enabledMask)) {
            Collection types = (Collection) categoryTypes.get(category);
            this.enabledTypes.addAll(types);
        }
    }

}
