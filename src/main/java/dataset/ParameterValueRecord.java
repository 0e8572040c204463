package dataset;

import xml.CommandResponse;

/**
 * The server's answer with the value of one parameter of a patient's dataset.
 */
public final class ParameterValueRecord extends CommandResponse {
    public String patientId;
    public String bedId;
    public String itemId;
    public int resultCode;
    public String datasetId;
    public String unit;
}
