package app.cdss.messages;

import app.cdss.model.Rule2;

import xml.CommandResponse;

public final class PayloadHolder extends CommandResponse {
    /**
     * Starts with a fresh Rule2, but setPayload can still replace it with null.
     */
    public Rule2 payload = new Rule2();

    public final void setPayload(Rule2 payload) {
        this.payload = payload;
    }

}
