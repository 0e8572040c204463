/*
 * A command response carrying an untyped list of reconnection items.
 */
package xml.message;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ReconnectBatch extends CommandResponse {
    public final ArrayList items = new ArrayList<>();
}
