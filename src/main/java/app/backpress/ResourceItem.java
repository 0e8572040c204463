/*
 * Plain mutable holder for a label, count, resource id and drawable icon.
 */
package app.backpress;

import android.graphics.drawable.Drawable;

public final class ResourceItem {
    public String label;
    public int count;
    public int resId;
    public Drawable icon;

}
