package app.model2;

import app.command.CommandResponse;

/**
 * Adds no members beyond CommandResponse; only its type distinguishes it.
 */
public final class Stub extends CommandResponse {
}
