/*
 * Response message holding one initially empty item list, reachable only through its public field.
 */
package app.cdss.messages;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ItemListC extends CommandResponse {
    public final ArrayList items = new ArrayList();

}
