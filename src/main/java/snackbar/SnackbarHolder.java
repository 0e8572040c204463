package snackbar;

import androidx.annotation.NonNull;

/**
 * Struct class which holds a reference to a {@link BaseSnackbar}.
 */
public final class SnackbarHolder {

    /**
     * The show message handler hands this holder on to the behavior holder.
     */
    @NonNull
    public final BaseSnackbar snackbar;

    public SnackbarHolder(@NonNull BaseSnackbar snackbar) {
        this.snackbar = snackbar;
    }
}
