package app.form.values;

/**
 * The value a form row holds and the colour it shows it in; both start empty.
 */
public final class ValueHolderAttribute {
    public String value = "";
    public String color = "";
}
