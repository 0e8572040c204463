/*
 * A command response owning one kind-0 Tools, created with it and never replaced.
 */
package app.dataset;

import xml.CommandResponse;

public final class ToolHolder extends CommandResponse {
    public final Tools tool = new Tools(0);
}
