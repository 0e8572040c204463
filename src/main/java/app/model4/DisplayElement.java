/*
 * Holds the display attributes of one element: texts, weight, border resources, icon, nested items
 * and free-form attributes. Its only logic turns the stored color code into a string with a
 * leading '#'.
 */
package app.model4;

import types.DatasetType;
import app.util.StringUtils;
import resource.ResourceInfo;

import java.util.ArrayList;
import java.util.HashMap;

public final class DisplayElement {
   public Boolean enabled;
   public String tooltip;
   public String text;
   public String subtitle;
   public String title;
   public String placeholder;
   public String colorCode;
   public Double weight;
   public ResourceInfo topBorder;
   public ResourceInfo leftBorder;
   public ResourceInfo rightBorder;
   public String description;
   public ArrayList items;
   public DatasetType icon;
   public HashMap attributes;

   public final String getColor() {
      String color = this.colorCode;
      String result;
      if (color != null) {
         result = color;
         // '00AA00' becomes '#00AA00', a code that already starts with '#' is returned as it is,
         // and a null code gives ''.
         if (!StringUtils.startsWith(color, "#", false)) {
            result = "#".concat(color);
         }
      } else {
         result = "";
      }

      return result;
   }
}
