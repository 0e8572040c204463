package app.dataset;

import java.util.ArrayList;

/**
 * One parameter of a standard dataset as the server describes it, with its options.
 */
public final class StandardDatasetItem {
    public String id;
    public String name;
    public String description;
    public String unit;
    public String minValue;
    public String maxValue;
    public String typeCode;
    public String format;
    public String canBeRequested;
    public String groupId;
    public String position;
    public String scoreId;
    public String formula;
    public String defaultValue;
    public ArrayList options = new ArrayList();
}
