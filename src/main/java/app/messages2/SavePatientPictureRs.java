package app.messages2;

import xml.CommandResponse;

/**
 * Server message SavePatientPicture_RS: only its status and error.
 */
public final class SavePatientPictureRs extends CommandResponse {
}
