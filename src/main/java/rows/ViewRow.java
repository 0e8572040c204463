package rows;

/**
 * A row of a view, at its position in the list.
 */
public final class ViewRow {
    public int index;
}
