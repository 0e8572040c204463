package app.form.model;

import app.form.values.ValueHolderAttribute;
import app.model4.DisplayElement;

/**
 * One row of a form list: the element it displays and the value it holds.
 */
public final class DatasetItem {
    public DisplayElement element;
    public ValueHolderAttribute valueHolder;
}
