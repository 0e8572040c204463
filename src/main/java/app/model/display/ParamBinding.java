/*
 * Pairs an OrderStatus descriptor with a key; both stay null until assigned.
 */
package app.model.display;

import app.cynelio.listeners2.OrderStatus;

public final class ParamBinding {
    public OrderStatus descriptor;
    public String key;
}
