package labels;

/**
 * An item shown under a label.
 */
public final class LabelledItem {
    public String label;
}
