/*
 * Command response carrying SelectionState items; the list is null until assigned.
 */
package app.data.state;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ResultList extends CommandResponse {
    public ArrayList<SelectionState> items;
}
