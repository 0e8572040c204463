/*
 * Mutable holder for an integer x/y offset and a float x/y scale.
 */
package app.backpress;

public final class GestureOffset {
   public int offsetX;
   public int offsetY;
   public float scaleX;
   public float scaleY;
}
