/*
 * Command response with an insertion-ordered map, returned live, so entries keep the order they
 * are added in.
 */
package app.message;

import xml.CommandResponse;

import java.util.LinkedHashMap;

public final class MapHolder extends CommandResponse {
    public final LinkedHashMap entries = new LinkedHashMap();

    public final LinkedHashMap getEntries() {
        return entries;
    }
}
