/*
 * Plain holder of three strings, index, value and id, all null until set.
 */
package app.dataset;

public final class Item {
    public String index;
    public String value;
    public String id;
}
