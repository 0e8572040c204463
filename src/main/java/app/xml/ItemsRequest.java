/*
 * CommandResponse wrapping a final raw item list that starts empty.
 */
package app.xml;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ItemsRequest extends CommandResponse {
    public final ArrayList items = new ArrayList();
}
