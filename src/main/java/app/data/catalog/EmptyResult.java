package app.data.catalog;

import app.data.base.CommandResponse;

/**
 * Response with no payload beyond what CommandResponse itself carries.
 */
public final class EmptyResult extends CommandResponse {
}
