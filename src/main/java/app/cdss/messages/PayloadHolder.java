package app.cdss.messages;

import app.cdss.model.CdssRule;

import xml.CommandResponse;

public final class PayloadHolder extends CommandResponse {
    /**
     * Starts with a fresh CdssRule, but setPayload can still replace it with null.
     */
    public CdssRule payload = new CdssRule();

    public final void setPayload(CdssRule payload) {
        this.payload = payload;
    }

}
