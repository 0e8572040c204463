/*
 * Carries one tile of the scm grid widget: two texts, a badge id kept as a string, an icon id, an
 * alarmed-bed count and a power state. writeToParcel writes three strings and then three ints,
 * ending with the power state's code, and any reader must take them back in that order.
 */
package com.dorsaza.app.digistatmobile.widget.scm;

import app.widget2.TypedParcelCreator;

import app.archive.Logger2;

import device.PowerState;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/*
Elemento grafico per il widget scm.
*/
public class GridWidgetItem implements Parcelable {

    public String description;
    public String secondaryText;
    public String badgeId;
    public int iconId;
    public int bedsAlarmed;
    public PowerState powerState;

    // costruttore.
    public GridWidgetItem(int id) {
        this.powerState = PowerState.SHUTDOWN;
        this.badgeId = "0";
        this.iconId = id;
        this.bedsAlarmed = 0;
    }

    /**
     * Parses badgeId as a decimal int. A null or non-numeric value such as "abc" is logged and
     * gives 0, which the provider shows as the offline state.
     */
    public final int getBadgeIdInt()
    {
        try {
            return Integer.parseInt(this.badgeId);

        } catch (Exception e) {
            Logger2.warn("GridWidgetItem", "getBadgeIdInt: ERR! '" + e.getMessage() +"'");
            return 0;
        }
    }

    @Override
    public final String toString() {
        return String.format(Locale.getDefault(), "{%s: iconId=%d, badgeId=%s, bedsAlarmed=%d, desc=%s}", "GridWidgetItem", this.iconId, this.badgeId, this.bedsAlarmed, this.description);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(this.description);
        out.writeString(this.secondaryText);
        out.writeString(this.badgeId);
        out.writeInt(this.iconId);
        out.writeInt(this.bedsAlarmed);
        out.writeInt(this.powerState.code);
    }

    public GridWidgetItem() {}

    public static final Creator CREATOR = new TypedParcelCreator(0);

}
