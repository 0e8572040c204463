package Y3;

/**
 * A location assignment of the user: its position in the list and the location's id.
 */
public final class LabelledItem {
    public Integer index;
    public String locationId;
}
