/*
 * Response with string settings that default to lastId "-1" and priority "0", with name and note
 * empty.
 */
package app.settings3;

import xml.CommandResponse;

public final class SessionSettings extends CommandResponse {
    public String lastId = "-1";
    public String name = "";
    public String priority = "0";
    public String note = "";
}
