/*
 * Command response carrying its products in an untyped ArrayList, null until set.
 */
package app.data.catalog;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ProductList extends CommandResponse {
    public ArrayList products;
}
