package app.dataset;

import app.content.model.ItemGroup;

import xml.CommandResponse;

public final class AHolder extends CommandResponse {
    /**
     * A final kind-0 dataset, created with the response; the parser fills its entries.
     */
    public final ActualDatasetInfo holder = new ItemGroup(0);
}
