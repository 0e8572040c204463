/*
 * Response message that pairs an item list whose reference never changes with an integer count set
 * through setCount.
 */
package app.cdss.messages;

import xml.CommandResponse;

import java.util.ArrayList;

public final class LimitedItems extends CommandResponse {
    public final ArrayList items = new ArrayList();
    public int count;

    public final ArrayList getItems() {
        return this.items;
    }

    public final void setCount(int count) {
        this.count = count;
    }

}
