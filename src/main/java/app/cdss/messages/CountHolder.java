/*
 * Response message that adds an integer count field settable through setCount.
 */
package app.cdss.messages;

import xml.CommandResponse;

public final class CountHolder extends CommandResponse {
    public int count;

    public final void setCount(int count) {
        this.count = count;
    }

}
