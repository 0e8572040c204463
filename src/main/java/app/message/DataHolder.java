/*
 * Command response holding one Intervals, which starts as a new Intervals rather than null.
 */
package app.message;

import xml.CommandResponse;

import app.dataset.Intervals;

public final class DataHolder extends CommandResponse {

    public Intervals data = new Intervals();

    public final void setData(Intervals data) {
        this.data = data;
    }
}
