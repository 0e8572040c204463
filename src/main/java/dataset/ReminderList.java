package dataset;

import java.util.ArrayList;

import xml.CommandResponse;

/**
 * The server's answer with the reminders due: one entry per expired dataset of a patient.
 */
public final class ReminderList extends CommandResponse {
    public ArrayList items = new ArrayList();
}
