package app.dataset;

import app.form.model.DatasetItem;
import app.form.model.FieldKey;

import java.util.ArrayList;

/**
 * A dataset's history as a grid: one field key a row label and one item a recorded dataset.
 */
public final class DatasetCollection {
    public ArrayList<FieldKey> keys = new ArrayList<>();
    public ArrayList<DatasetItem> items = new ArrayList<>();
}
