package dataset;

import xml.CommandResponse;

/**
 * The server's answer with the score computed for one item of a patient's dataset.
 */
public final class ScoreValueRecord extends CommandResponse {
    public String patientId;
    public String bedId;
    public String itemId;
    public int resultCode;
    public String scoreId;
}
