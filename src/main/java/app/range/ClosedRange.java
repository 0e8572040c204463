/*
 * Declares a range by its start and its inclusive end, both as Comparable values.
 */
package app.range;

public interface ClosedRange
{
    Comparable getStart();
    Comparable getEndInclusive();
}
