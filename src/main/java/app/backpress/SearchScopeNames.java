/*
 * A shared SparseArray mapping key 0 to the name "_all"; a get for any other key returns null.
 */
package app.backpress;

import android.util.SparseArray;

public abstract class SearchScopeNames {
    public static final SparseArray keyNames;

    static {
        SparseArray sparseArray = new SparseArray(1);
        keyNames = sparseArray;
        sparseArray.put(0, "_all");
    }
}
