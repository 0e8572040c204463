package app.messages2;

import xml.CommandResponse;

/**
 * Server answer ResolveResourceCode_RS: the resource code a scanned code stands for.
 */
public final class ResolveResourceCodeRs extends CommandResponse {
    public String resourceCode;

    public final void setResourceCode(String resourceCode) {
        this.resourceCode = resourceCode;
    }
}
