/*
 * Extends CommandResponse with a single text field, null until set.
 */
package app.forms;

import xml.CommandResponse;

public final class TextValue extends CommandResponse {
    public String text;
}
