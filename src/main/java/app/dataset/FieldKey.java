package app.dataset;

/**
 * One field of a dataset's history: its key, the label shown for it and its value.
 */
public final class FieldKey {
    public String key = "";
    public String label = "";
    public String value = "";
}
