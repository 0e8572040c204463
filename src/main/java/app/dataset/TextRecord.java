/*
 * A command response holding one string that starts empty, not null.
 */
package app.dataset;

import xml.CommandResponse;

public final class TextRecord extends CommandResponse {
    public String text = "";
}
