package app.messages2;

import messaging.CommandResponse;

public final class IdClickHandler extends CommandResponse {
    /**
     * Starts as the empty string, so readers never see null.
     */
    public String value = "";

    public IdClickHandler() {
        super();
    }
}
