/*
 * Creates a kind-0 ValueHolder on the first setter call and then routes desc to its color, unit to
 * its desc and text to its value; any field never set stays "".
 */
package app.dataset;

public final class EditHolder {
    public ActualDatasetInfo source = null;
    public ValueHolder value = null;

    public final void setDesc(String desc) {
        if (value == null) {
            value = new ValueHolder(0);
        }
        value.color = desc;
    }

    public final void setUnit(String unit) {
        if (value == null) {
            value = new ValueHolder(0);
        }
        value.desc = unit;
    }

    public final void setText(String text) {
        if (value == null) {
            value = new ValueHolder(0);
        }
        value.value = text;
    }
}
