/*
 * Abstract holder for a float interval with public start and end fields.
 */
package app.carousel;

public abstract class Range
{
    public float end;
    public float start;
}
