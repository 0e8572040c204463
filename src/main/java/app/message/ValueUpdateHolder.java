/*
 * Command response holding one Order value, null until setValue is called.
 */
package app.message;

import xml.CommandResponse;

import app.model.display.Order;

public final class ValueUpdateHolder extends CommandResponse {

    public Order value;

    public final void setValue(Order value) {
        this.value = value;
    }
}
