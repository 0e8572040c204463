package app.messages2;

import xml.CommandResponse;

/**
 * Server message DeviceDriverEdited_RQ: only its status and error.
 */
public final class DeviceDriverEditedRq extends CommandResponse {
}
