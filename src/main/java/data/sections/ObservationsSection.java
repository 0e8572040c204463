/*
 * AlarmNode subtype carrying an untyped entries list, null until assigned.
 */
package data.sections;

import app.messaging.AlarmNode;

import java.util.ArrayList;

public final class ObservationsSection extends AlarmNode {
        public ArrayList entries;
    }
