package app.dataset;

import java.util.ArrayList;

/**
 * A page of dataset history: the field keys shown as rows and the dataset items shown as columns.
 */
public final class DatasetCollection {
    public ArrayList<FieldKey> keys = new ArrayList<>();
    public ArrayList<DatasetItem> items = new ArrayList<>();
}
