package app.message;

import app.protocol.CommandResponse;

/**
 * A response carrying one enabled flag, which is false until it is set.
 */
public final class ToggleState extends CommandResponse {
    public boolean enabled;

    public final void setEnabled(boolean active) {
        this.enabled = active;
    }
}
