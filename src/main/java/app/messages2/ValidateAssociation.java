package app.messages2;

import xml.CommandResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Server answer ValidateAssociation: whether a device may be associated, with the reasons.
 */
public final class ValidateAssociation extends CommandResponse {
    public boolean valid;

    public List<String> descriptions = new ArrayList<>();

    public final void setValid(boolean valid) {
        this.valid = valid;
    }
}
