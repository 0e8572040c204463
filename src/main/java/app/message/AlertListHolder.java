/*
 * Command response whose alert list is returned live for callers to fill.
 */
package app.message;

import xml.CommandResponse;

import java.util.ArrayList;

public final class AlertListHolder extends CommandResponse {
    public final ArrayList alerts = new ArrayList();

    public final ArrayList getAlerts() {
        return alerts;
    }
}
