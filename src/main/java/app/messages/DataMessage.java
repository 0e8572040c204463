/*
 * Response type holding one data string that starts out empty.
 */
package app.messages;

import xml.CommandResponse;

public final class DataMessage extends CommandResponse {
    public String data = "";
}
