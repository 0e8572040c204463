/*
 * Response type holding a final, untyped ArrayList of items that starts empty.
 */
package app.messages3;

public final class FilterList extends xml.CommandResponse {
    public final java.util.ArrayList items = new java.util.ArrayList();
}
