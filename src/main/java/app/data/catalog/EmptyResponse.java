/*
 * Command response subtype with no fields, for replies that carry no data.
 */
package app.data.catalog;

import xml.CommandResponse;

public final class EmptyResponse extends CommandResponse {
}
