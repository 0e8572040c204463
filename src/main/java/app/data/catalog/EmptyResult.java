/*
 * Field-free command response subtype, a separate type from EmptyResponse.
 */
package app.data.catalog;

import xml.CommandResponse;

public final class EmptyResult extends CommandResponse {
}
