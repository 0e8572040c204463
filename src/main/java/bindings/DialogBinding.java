package bindings;

/**
 * Receives the entry that the user picked in a dialog's list.
 */
public interface DialogBinding {
    void onSuccess(Object item);
}
