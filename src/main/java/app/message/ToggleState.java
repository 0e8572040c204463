/*
 * Command response with one flag, false until setEnabled changes it.
 */
package app.message;

import xml.CommandResponse;

public final class ToggleState extends CommandResponse {
    public boolean enabled;

    public final void setEnabled(boolean active) {
        this.enabled = active;
    }
}
