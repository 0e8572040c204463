package app.dataset;

import app.message.CommandResponse;

/**
 * Carries no fields beyond CommandResponse, so only its type tells it apart.
 */
public final class EmptyRecord extends CommandResponse {
}
