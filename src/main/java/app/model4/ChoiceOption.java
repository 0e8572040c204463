/*
 * Describes one option entry with its media type, value, range, step, display texts and nested
 * options. Its two getters turn raw fields into display text that is never null. The color gets a
 * leading '#', or becomes an empty string when unset. The label falls back from label to
 * defaultLabel and then to a text chosen by type. toString uses the derived label, not the raw
 * field.
 */
package app.model4;

import types.MediaType;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public final class ChoiceOption {
   public String id;
   public MediaType type;
   public String value;
   public String unit;
   public String icon;
   public String minimum;
   public String maximum;
   public String step;
   public String defaultLabel;
   public String description;
   public String label;
   public String hint;
   public String colorCode;
   public String group;
   public String format;
   public ArrayList options;

   /**
    * Adds '#' only when it is missing, so 'FF0000' becomes '#FF0000', '#FF0000' stays as it is,
    * and a null code gives ''.
    */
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
      String text;
      String fallback;
      String result;
      // The labeled block lets the non-OCR path break past the 'OCR' assignment. So an OCR_IMAGE
      // option with neither label reads 'OCR', and any other type reads ''.
      withFallback: {
         if (this.type == MediaType.OCR_IMAGE) {
            text = this.label;
            if (text != null) {
               result = text;
               return result;
            }

            fallback = this.defaultLabel;
            result = fallback;
            if (fallback != null) {
               return result;
            }
         } else {
            text = this.label;
            if (text != null) {
               result = text;
               return result;
            }

            fallback = this.defaultLabel;
            result = fallback;
            if (fallback != null) {
               return result;
            }

            text = "";
            break withFallback;
         }

         text = "OCR";
      }

      result = text;
      return result;
   }

   @Override
   public final String toString() {
      return String.format("Id: %s, Value: %s, Label: %s", Arrays.copyOf(new Object[]{this.id, this.value, this.getLabel()}, 3));
   }
}
