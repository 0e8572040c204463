/*
 * CommandResponse with one text field, null until assigned.
 */
package app.xml;

import xml.CommandResponse;

public final class TextRequest extends CommandResponse {
    public String text;
}
