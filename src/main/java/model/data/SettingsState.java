/*
 * CommandResponse subclass with no members of its own; only its type distinguishes it.
 */
package model.data;

import xml.CommandResponse;

public final class SettingsState extends CommandResponse {

}
