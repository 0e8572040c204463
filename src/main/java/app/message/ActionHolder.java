/*
 * Command response carrying one Order, which starts as a new Order rather than null.
 */
package app.message;

import xml.CommandResponse;

import app.model.display.Order;

public final class ActionHolder extends CommandResponse {

    public Order action = new Order();

    public final void setAction(Order action) {
        this.action = action;
    }
}
