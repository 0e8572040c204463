package app.ui.util;

import java.util.ArrayList;

/**
 * A settle record: a target state, a posted flag, a callback and the sheet's items.
 */
public class SheetSettleHelper {
    public final int type;
    public final Object sheet;
    public int targetState;
    public Object settleCallback;
    public boolean settlePosted;

    /**
     * Has no sheet behavior and no runnable callback; sheet is a list of items.
     */
    public SheetSettleHelper() {
        this.type = 1;
        this.settleCallback = "";
        this.targetState = 0;
        this.sheet = new ArrayList<>();
        this.settlePosted = false;
    }
}
