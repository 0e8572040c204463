/*
 * A command response with three string fields that start as empty strings rather than null.
 */
package app.dataset;

import xml.CommandResponse;

public final class NewScoreRecord extends CommandResponse {
    public String second;
    public String third;
    public String first;

    public NewScoreRecord() {
        this.second = "";
        this.third = "";
        this.first = "";
    }
}
