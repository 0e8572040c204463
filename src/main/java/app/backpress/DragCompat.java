/*
 * Static helpers that wrap LocaleList construction and comparison, and that start platform
 * drag-and-drop on three view types; every drag call passes flag value 0.
 */
package app.backpress;

import android.content.ClipData;
import android.os.LocaleList;
import android.view.View;

import app.formula.view.OperandItemView;
import app.formula.view.OperatorItemView;
import app.alarm.rule.ViewDragShadow;

import java.util.Locale;

public abstract class DragCompat {
   public static LocaleList createLocaleList(Locale[] locales) {
      return new LocaleList(locales);
   }

   public static void getFirstLocale(LocaleList list) {
      list.get(0);
   }

   public static boolean isSameLocaleList(Object other, LocaleList list) {
      // Equality is called on the given list, so a null other yields false, while a null list
      // throws NullPointerException.
      return list.equals(other);
   }

   public static void prepareDrag() {
   }

   public static void startDragFromLegacy(OperatorItemView view, ClipData data, ViewDragShadow shadow, Object localState) {
      view.startDragAndDrop(data, shadow, localState, 0);
   }

   public static void startDragFromView(View view, ClipData data, ViewDragShadow shadow, View localState) {
      view.startDragAndDrop(data, shadow, localState, 0);
   }

   public static void startDragWithEventData(OperandItemView view, ClipData data, ViewDragShadow shadow, Object localState) {
      view.startDragAndDrop(data, shadow, localState, 0);
   }
}
