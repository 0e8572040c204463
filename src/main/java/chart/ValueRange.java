/*
 * An immutable pair of minimum and maximum doubles, with no ordering check.
 */
package chart;

public final class ValueRange {
   public final double min;
   public final double max;

   public ValueRange(double min, double max) {
      this.min = min;
      this.max = max;
   }

}
