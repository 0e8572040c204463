/*
 * Pairs a tag with a freshly generated view id and a mutable label that starts empty.
 */
package app.tasks;

import android.view.View;

public final class ViewSlot {
    public final String tag;
    public final int viewId;
    public String label;

    public ViewSlot(String tag) {
        this.tag = tag;
        this.viewId = View.generateViewId();
        this.label = "";
    }
}
