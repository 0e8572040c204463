/*
 * CommandResponse subclass that exposes an untyped list of items through a public field.
 */
package model.data;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ItemList extends CommandResponse {

    public ArrayList items;
}
