package app.dataset;

import xml.CommandResponse;

public final class EnableDatasetRecord extends CommandResponse {
}
