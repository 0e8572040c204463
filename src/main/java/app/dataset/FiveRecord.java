/*
 * Plain holder of five strings, all null until assigned.
 */
package app.dataset;

public final class FiveRecord {
    public String fifth;
    public String third;
    public String second;
    public String fourth;
    public String first;
}
