/*
 * Command response carrying its child entries in an untyped ArrayList.
 */
package app.data.catalog;

import xml.CommandResponse;

import java.util.ArrayList;

public final class CategoryList extends CommandResponse {
    public ArrayList children;
}
