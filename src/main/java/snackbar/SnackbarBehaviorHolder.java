package snackbar;

/**
 * Holds a reference to a {@link SnackbarHolder}.
 */
public final class SnackbarBehaviorHolder {

    /**
     * Null until the show message handler assigns the snackbar's holder.
     */
    public SnackbarHolder snackbarRef;
}
