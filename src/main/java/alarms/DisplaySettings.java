package alarms;

import android.graphics.Color;

import java.util.ArrayList;

import l6.n_2;

/**
 * Plain defaults. Every field can be overwritten except the label list reference.
 */
public final class DisplaySettings {
   public int dangerColor = Color.RED;
   public int warningColor = Color.YELLOW;
   public int normalColor = Color.BLUE;
   public final ArrayList timeLabels = n_2.f0(new String[]{"hrs", "mins", "NOW"});
   public String emptyText = "No data";
}
