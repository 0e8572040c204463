package app.dataset;

import app.message.CommandResponse;

/**
 * Carries no fields of its own beyond CommandResponse.
 */
public final class EmptyRecord2 extends CommandResponse {
}
