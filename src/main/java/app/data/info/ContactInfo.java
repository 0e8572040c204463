/*
 * Plain holder of four string fields: code, label, value and extra.
 */
package app.data.info;

public final class ContactInfo {
    public String code;
    public String label;
    public String value;
    public String extra;
}
