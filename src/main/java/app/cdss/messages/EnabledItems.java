/*
 * Response message with an item list whose reference never changes, an enabled flag and an integer
 * count, each settable independently of the others.
 */
package app.cdss.messages;

import xml.CommandResponse;

import java.util.ArrayList;

public final class EnabledItems extends CommandResponse {

    public final ArrayList items = new ArrayList();
    public boolean enabled;
    public int count;

    public final ArrayList getItems() {
        return this.items;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setCount(int count) {
        this.count = count;
    }

}
