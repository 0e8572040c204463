/*
 * Adds a long timestamp, zero by default, to SheetSettleHelper.
 */
package app.record;

import app.ui.util.SheetSettleHelper;

public final class RecordEntry extends SheetSettleHelper {
    public long timestamp;
}
