/*
 * A mutable pair of a key string and a value string, both starting null.
 */
package app.modules2;

public final class KeyValuePair {
    public String key;
    public String value;
}
