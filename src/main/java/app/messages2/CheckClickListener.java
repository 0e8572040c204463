/*
 * CommandResponse subtype with a boolean flag that defaults to false and a non-final ArrayList
 * that starts empty.
 */
package app.messages2;

import xml.CommandResponse;

import java.util.ArrayList;

public final class CheckClickListener extends CommandResponse {
    public boolean flag;
    public ArrayList items;

    public CheckClickListener() {
        super();
        this.items = new ArrayList();
    }
}
