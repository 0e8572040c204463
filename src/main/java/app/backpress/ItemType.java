package app.backpress;

/**
 * The kinds of rows in the list of patients, with the view type each one is given.
 */
public enum ItemType {
    TYPE_BED(1),
    TYPE_SEPARATOR(2);

    public final int value;

    ItemType(int value) {
        this.value = value;
    }
}
