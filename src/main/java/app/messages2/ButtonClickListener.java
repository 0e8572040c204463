/*
 * CommandResponse subtype holding one untyped ArrayList, created empty and never reassigned.
 */
package app.messages2;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ButtonClickListener extends CommandResponse {
    public final ArrayList items;

    public ButtonClickListener() {
        super();
        this.items = new ArrayList();
    }
}
