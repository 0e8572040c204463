package bindings;

import android.view.View;

/**
 * The views of a dialog's layout, starting from its root view.
 */
public final class DialogBinding {
    public final View root;

    public DialogBinding(View root) {
        this.root = root;
    }
}
