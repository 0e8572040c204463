/*
 * Concrete Range that adds no behaviour; start and end default to 0.
 */
package app.carousel;

public final class SimpleRange extends Range
{

   public SimpleRange()
    {
    }
}
