package formatter;

/**
 * Turns chart values into the text of value and axis labels. A subclass overrides
 * getFormattedValue or formatLabel; both lead to the same text unless a subclass splits them.
 */
public abstract class ValueFormatter {

    /** Returns the text for a chart value; by default the axis label text. */
    public String getFormattedValue(float value) {
        return formatLabel(value);
    }

    /** Returns the text of an axis label; by default the plain number. */
    public String formatLabel(float value) {
        return String.valueOf(value);
    }

    /** Returns the text that is drawn for the value. */
    public final String format(float value) {
        return getFormattedValue(value);
    }
}
