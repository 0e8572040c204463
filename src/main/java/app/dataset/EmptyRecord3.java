package app.dataset;

import app.message.CommandResponse;

public final class EmptyRecord3 extends CommandResponse {
}
