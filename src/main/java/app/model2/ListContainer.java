/*
 * Command response carrying an untyped, public list of items.
 */
package app.model2;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ListContainer extends CommandResponse {
    public ArrayList items;
}
