package app.form.model;

/**
 * One field of a form list: the key its value has in an element's display map, the field's id, and
 * the label and value shown for it.
 */
public final class FieldKey {
    public String id = "";
    public String key = "";
    public String label = "";
    public String value = "";
}
