package core;

/**
 * The key of a bed: its id as the server sends it, and the number a notification carries for it.
 */
public final class BedKey {
    public String id = "";

    /** The id as a number, or its hash when the id is not numeric. */
    public final int getNumericId() {
        try {
            return Integer.parseInt(this.id);
        } catch (NumberFormatException e) {
            return this.id.hashCode();
        }
    }
}
