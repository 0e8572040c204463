package app.dataset;

import xml.CommandResponse;

public final class AHolder extends CommandResponse {
    /**
     * A final kind-0 ActualDatasetInfo, created with the response.
     */
    public final ActualDatasetInfo holder = new ActualDatasetInfo(0);
}
