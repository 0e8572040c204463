/*
 * Formats floats with digit grouping and a number of decimals that setDecimalPlaces can change
 * later.
 */
package formatter;

import java.text.DecimalFormat;

import formatter.ValueFormatter;

public final class AdjustableDecimalFormatter extends ValueFormatter {

   public DecimalFormat formatter;

   public AdjustableDecimalFormatter(int decimalPlaces) {
      setDecimalPlaces(decimalPlaces);
   }

   @Override
   public final String getFormattedValue(float value) {
      return formatter.format(value);
   }

   /**
    * Two places builds the pattern ###,###,###,##0.00; zero or fewer adds no decimal point.
    */
   public final void setDecimalPlaces(int decimalPlaces) {
      StringBuffer xs = new StringBuffer();
      for (int i = 0; i < decimalPlaces; i++) {
         if (i == 0) {
            xs.append(".");
         }
         xs.append("0");
      }
      formatter = new DecimalFormat("###,###,###,##0" + xs.toString());
   }
}
