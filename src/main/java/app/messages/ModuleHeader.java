/*
 * Response type holding destination and source strings, both null until assigned.
 */
package app.messages;

import xml.CommandResponse;

public final class ModuleHeader extends CommandResponse {
    public String destination;
    public String source;
}
