package app.data.catalog;

import app.data.base.CommandResponse;

/**
 * Carries nothing of its own; only the CommandResponse fields apply.
 */
public final class EmptyResponse extends CommandResponse {
}
