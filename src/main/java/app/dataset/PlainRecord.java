/*
 * Plain holder of four strings, all null until assigned.
 */
package app.dataset;

public final class PlainRecord {
    public String third;
    public String second;
    public String fourth;
    public String first;
}
