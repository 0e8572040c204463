/*
 * CommandResponse carrying one boolean flag, which is true by default.
 */
package app.xml;

import xml.CommandResponse;

public final class FlagRequest extends CommandResponse {
    public boolean enabled = true;
}
