package dataset;

import xml.CommandResponse;

/**
 * The server's answer with the sub-item that matches one parameter of a patient's dataset.
 */
public final class SubItemFromParameterRecord extends CommandResponse {
    public String patientId;
    public String bedId;
    public String itemId;
    public int resultCode;
    public String subItemId;
}
