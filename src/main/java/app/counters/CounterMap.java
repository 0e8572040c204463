/*
 * Holds CounterEntry values in a public HashMap next to a DomainItem and reports the largest slot
 * for a key name.
 */
package app.counters;

import core.DomainItem;
import core.DomainItemContainer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public final class CounterMap extends DomainItemContainer {

    public HashMap entries;

    public CounterMap(DomainItem item) {
        super(item);
    }

    /** Highest slot among entries whose key matches name (ignoring case), or 0. */
    public final int maxCount(String name) {
        Collection values = entries.values();
        int max = 0;
        Iterator iterator = values.iterator();
        while (iterator.hasNext()) {
            CounterEntry c = (CounterEntry) iterator.next();
            // The map keys are ignored and only the entry keys are compared. Example: slots 3 "hr"
            // and 7 "HR" give maxCount("Hr") = 7, while entries with slot -1 leave the result at
            // 0.
            if (c.key.equalsIgnoreCase(name) && c.slot > max) {
                max = c.slot;
            }
        }
        return max;
    }

}
