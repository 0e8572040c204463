package app.form.model;

/**
 * One field of a form list: the key its value has in an element's display map, and the field's id.
 */
public final class FieldKey {
    public String id = "";
    public String key = "";
}
