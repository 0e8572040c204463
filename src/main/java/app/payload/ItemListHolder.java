/*
 * A command response that carries an untyped list of items.
 */
package app.payload;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ItemListHolder extends CommandResponse {
    public ArrayList items;
}
