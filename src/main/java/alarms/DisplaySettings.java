/*
 * Holds editable display defaults: red, yellow and blue for danger, warning and normal levels,
 * three time labels, and empty-data text.
 */
package alarms;

import android.graphics.Color;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class DisplaySettings {
   public int dangerColor = Color.RED;
   public int warningColor = Color.YELLOW;
   public int normalColor = Color.BLUE;
   public final ArrayList<String> timeLabels = CollectionsKt.arrayListOf(new String[]{"hrs", "mins", "NOW"});
   public String emptyText = "No data";
}
