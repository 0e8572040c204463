/*
 * Command response whose item list is returned live for callers to fill.
 */
package app.message;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ItemList extends CommandResponse {
    public final ArrayList items = new ArrayList();

    public final ArrayList getItems() {
        return items;
    }

}
