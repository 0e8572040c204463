/*
 * Pairs an int count with a SheetSettleHelper created along with each Session.
 */
package app.record;

import app.ui.util.SheetSettleHelper;

public final class Session {
    public int count;
    public SheetSettleHelper details = new SheetSettleHelper();
}
