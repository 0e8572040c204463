/*
 * Formats floats with digit grouping and a number of decimals fixed at construction.
 */
package formatter;

import java.text.DecimalFormat;

import formatter.ValueFormatter;

public final class FixedDecimalFormatter extends ValueFormatter {

   public final DecimalFormat formatter;

   public final int decimalPlaces;

   public FixedDecimalFormatter(int decimalPlaces) {
      // Only stored; formatting uses the pattern, where 3 places appends .000 to ###,###,###,##0.
      this.decimalPlaces = decimalPlaces;
      StringBuffer xs = new StringBuffer();
      for (int i = 0; i < decimalPlaces; i++) {
         if (i == 0) {
            xs.append(".");
         }
         xs.append("0");
      }
      formatter = new DecimalFormat("###,###,###,##0" + xs.toString());
   }

   @Override
   public final String getFormattedValue(float value) {
      return formatter.format(value);
   }
}
