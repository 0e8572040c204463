/*
 * Plain holder of three strings; both constructors leave them null.
 */
package app.dataset;

public class BaseRecord {
    public String second;
    public String third;
    public String first;

    public BaseRecord() {
    }

    public BaseRecord(int ignored) {
    }
}
