package app.tracking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackerTest {
    @Test
    public void trackingMaskEnablesOnlyTheEventTypesOfItsCategories() {
        Tracker tracker = new Tracker(EventCategory.SYSTEM.mask | EventCategory.USAGE.mask);

        assertTrue(tracker.enabledTypes.contains(EventType.NETWORK));
        assertTrue(tracker.enabledTypes.contains(EventType.ALARM));
        assertFalse(tracker.enabledTypes.contains(EventType.FENNELIA));
        assertFalse(tracker.enabledTypes.contains(EventType.CLINICAL));
    }
}
