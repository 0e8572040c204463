/*
 * Command response subclass adding a public, untyped ArrayList named items.
 */
package app.model2;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ListNode extends CommandResponse {
    public ArrayList items;
}
