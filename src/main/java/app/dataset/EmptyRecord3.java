package app.dataset;

import xml.CommandResponse;

public final class EmptyRecord3 extends CommandResponse {
}
