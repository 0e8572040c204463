/*
 * Response message that holds an item list, whose reference never changes but whose contents can,
 * plus an integer count.
 */
package app.cdss.messages;

import xml.CommandResponse;

import java.util.ArrayList;

public final class CountedItemsB extends CommandResponse {

    public final ArrayList items = new ArrayList();
    public int count;

    public final ArrayList getItems() {
        return this.items;
    }

    public final void setCount(int count) {
        this.count = count;
    }

}
