/*
 * Command response holding a final list of NamedList groups, created empty.
 */
package app.data.state;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ListContainer extends CommandResponse {
    public final ArrayList<NamedList> items = new ArrayList<>();
}
