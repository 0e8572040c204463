/*
 * Request with a label that starts empty and an item list that getItems returns live for filling
 * in place.
 */
package app.message;

import java.util.ArrayList;

public final class ActionRequest {
    public String label = "";
    public final ArrayList items = new ArrayList();

    public final ArrayList getItems() {
        return items;
    }

    public final void setLabel(String label) {
        this.label = label;
    }
}
