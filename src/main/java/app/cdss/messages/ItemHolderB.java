/*
 * Response message holding one item list whose reference never changes, reachable through the
 * field or getItems.
 */
package app.cdss.messages;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ItemHolderB extends CommandResponse {
    public final ArrayList items = new ArrayList();

    public final ArrayList getItems() {
        return this.items;
    }

}
