/*
 * Holds the single NO_OWNER marker, built the same way as the semaphore state markers.
 */
package app.semaphore;

import app.fennelia.ui.DispatchListener;

public abstract class SemaphoreOwners {
    public static final DispatchListener noOwner = new DispatchListener(24, "NO_OWNER");
}
