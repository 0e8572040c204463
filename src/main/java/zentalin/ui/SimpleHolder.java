/*
 * Final subclass of InputHolder whose constructor only forwards the item view.
 */
package zentalin.ui;

import android.view.View;

public final class SimpleHolder extends InputHolder {
    public SimpleHolder(View view) {
        super(view);
    }
}
