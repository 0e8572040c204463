package app.messages2;

import messaging.CommandResponse;

public final class DataPoint extends CommandResponse {
    /**
     * Left null until set, unlike IdClickHandler whose value starts empty.
     */
    public String value;

    public DataPoint() {
        super();
    }
}
