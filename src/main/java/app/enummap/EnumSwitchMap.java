/*
 * Maps each Kind ordinal to a small case number so that a switch over Kind can branch on a plain
 * int; ordinals never assigned stay 0.
 */
package app.enummap;

import kotlin.reflect.jvm.internal.impl.load.kotlin.header.KotlinClassHeader.Kind;

public abstract class EnumSwitchMap {
   // Case label for each Kind ordinal
   public static final int[] $SwitchMap$app$kind$Kind;

   static {
      // Sized by the number of Kind constants, so the fixed indexes 0 to 4 below need at least
      // five constants.
      int[] caseByOrdinal = new int[Kind.values().length];
      try {
         caseByOrdinal[4] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         caseByOrdinal[2] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         caseByOrdinal[3] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         caseByOrdinal[1] = 4;
      } catch (NoSuchFieldError e) {
      }

      try {
         caseByOrdinal[0] = 5;
      } catch (NoSuchFieldError e) {
      }

      $SwitchMap$app$kind$Kind = caseByOrdinal;
   }
}
