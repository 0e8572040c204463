package dataset;

import xml.CommandResponse;

/**
 * The server's answer with the sub-item that matches a value entered for one item of a patient's dataset.
 */
public final class SubItemFromValueRecord extends CommandResponse {
    public String patientId;
    public String bedId;
    public String itemId;
    public int resultCode;
    public String subItemId;
}
