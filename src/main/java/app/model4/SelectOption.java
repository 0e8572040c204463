/*
 * One entry of a selection list with a selected flag. Its getters return display text that is
 * never null: the label falls back to defaultLabel and then to '', and the color gets a leading
 * '#'. toString prints these derived values instead of the raw fields.
 */
package app.model4;

import app.util.StringUtils;

import java.util.Arrays;

public final class SelectOption {
   public String id;
   public Boolean selected;
   public String label;
   public String defaultLabel;
   public String value;
   public String colorCode;

   public final String getColor() {
      String color = this.colorCode;
      String result;
      if (color != null) {
         result = color;
         if (!StringUtils.startsWith(color, "#", false)) {
            result = "#".concat(color);
         }
      } else {
         result = "";
      }

      return result;
   }

   public final String getLabel() {
      String result = this.label;
      if (result == null) {
         String fallback = this.defaultLabel;
         result = fallback;
         if (fallback == null) {
            result = "";
         }
      }

      return result;
   }

   @Override
   public final String toString() {
      return String.format("id: %s, value: %s, label: %s, color: %s", Arrays.copyOf(new Object[]{this.id, this.value, this.getLabel(), this.getColor()}, 4));
   }
}
