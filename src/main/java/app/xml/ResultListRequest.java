/*
 * CommandResponse holding a final raw list of entries that starts empty.
 */
package app.xml;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ResultListRequest extends CommandResponse {
    public final ArrayList entries = new ArrayList();
}
