/*
 * A mutable holder for one String, null until assigned.
 */
package app.model7;

public final class TextHolder {
    public String value;
}
