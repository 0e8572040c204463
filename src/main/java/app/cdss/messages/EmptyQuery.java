/*
 * Query message type that adds no fields or behaviour to CommandResponse.
 */
package app.cdss.messages;

import xml.CommandResponse;

public final class EmptyQuery extends CommandResponse {

}
