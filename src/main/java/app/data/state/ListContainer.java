package app.data.state;

import app.data.base.CommandResponse;

import java.util.ArrayList;

public final class ListContainer extends CommandResponse {
    /**
     * Starts empty rather than null, so callers can add without a check.
     */
    public final ArrayList items = new ArrayList<>();
}
