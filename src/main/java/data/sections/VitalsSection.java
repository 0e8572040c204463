/*
 * CommandResponse subtype carrying an untyped entries list, null until assigned.
 */
package data.sections;

import xml.CommandResponse;

import java.util.ArrayList;

public final class VitalsSection extends CommandResponse {
        public ArrayList entries;
    }
