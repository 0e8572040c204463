/*
 * Command response whose event list is returned live for callers to fill.
 */
package app.message;

import xml.CommandResponse;

import java.util.ArrayList;

public final class EventListHolder extends CommandResponse {

    public final ArrayList events = new ArrayList();

    public final ArrayList getEvents() {
        return events;
    }
}
