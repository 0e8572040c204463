package app.messages2;

import xml.CommandResponse;

/**
 * Server answer ValidateAssociation: whether a device may be associated, with the reasons.
 */
public final class ValidateAssociation extends CommandResponse {
    public boolean valid;

    public String descriptions = "";

    public final void setValid(boolean valid) {
        this.valid = valid;
    }
}
