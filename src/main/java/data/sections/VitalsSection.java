package data.sections;

import app.alarm.CommandResponse;

import java.util.ArrayList;

/**
 * Command response carrying a raw, untyped list of entries.
 */
public final class VitalsSection extends CommandResponse {
        public ArrayList entries;
    }
