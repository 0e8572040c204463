/*
 * CommandResponse subtype carrying one BedCounter, created at construction and held in a final
 * field.
 */
package app.messages2;

import xml.CommandResponse;

import app.ui.dispatch.BedCounter;

public final class BaseTableHolder extends CommandResponse {
    public final BedCounter counter;

    public BaseTableHolder() {
        super();
        this.counter = new BedCounter();
    }
}
