package formatter;

import com.github.mikephil.charting.charts.PieChart;

import java.text.DecimalFormat;

import formatter.ValueFormatter;

public final class PieValueFormatter extends ValueFormatter {

   /**
    * Never assigned here, so it must be set before getFormattedValue or formatLabel runs.
    */
   public DecimalFormat formatter;
   /**
    * Chart whose setting decides whether chart labels get the percent sign
    */
   public PieChart pieChart;

   /**
    * If set to true, prepends a space before the percent symbol.
    */
   public boolean showSpace;

   /**
    * If set to true, hides "0" value entries
    */
   public boolean hideZero;


   /**
    * Zero gives an empty string only with hideZero set. Every other value gets the percent sign,
    * preceded by a space when showSpace is set.
    */
   @Override
   public final String getFormattedValue(float value) {
      if (value == 0 && hideZero) {
         return "";
      } else {
         final StringBuilder sb = new StringBuilder();
         sb.append(formatter.format(value));
         sb.append(showSpace ? " %" : "%");
         return sb.toString();
      }
   }


   /**
    * Without a chart, or with percent values off, both the percent sign and zero hiding are skipped.
    */
   @Override
   public final String formatLabel(float value) {
      PieChart pieChart = this.pieChart;
      if (pieChart != null && pieChart.isUsePercentValuesEnabled()) {
         return getFormattedValue(value);
      } else {
         return formatter.format(value);
      }
   }

}
