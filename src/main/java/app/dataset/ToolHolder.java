package app.dataset;

import app.message.CommandResponse;

public final class ToolHolder extends CommandResponse {
    /**
     * Uses kind 0, so toString uses Object's default.
     */
    public final Tools tool = new Tools(0);
}
