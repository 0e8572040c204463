package app.messages2;

import xml.CommandResponse;

/**
 * Server message DeletePatientPicture_RS: only its status and error.
 */
public final class DeletePatientPictureRs extends CommandResponse {
}
