package app.backpress;

import com.dorsaza.app.digistatmobile.R;

public abstract class AttrIdsHolder {
    /**
     * Holds a single attribute id, read at index 0.
     */
    public static final int[] attrIds = {R.attr.dgmMaxHeight};
}
