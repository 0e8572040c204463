/*
 * Rebuilds GridWidgetItem objects from a Parcel and allocates arrays of them for Android's
 * Parcelable machinery. Both methods switch on type but have only a default branch, so every type
 * value yields a GridWidgetItem.
 */
package app.widget2;

import app.archive.Logger2;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorsaza.app.digistatmobile.widget.scm.GridWidgetItem;

import java.util.Locale;

import device.PowerState;

/**
 * The grid widget item's parcel creator (type 0); the creators of the other types, copies of
 * library classes, are in TypedParcelCreatorCopies.
 */
public final class TypedParcelCreator implements Parcelable.Creator
{

    public final int type;

    public TypedParcelCreator(int type)
    {
        this.type = type;
    }

    @Override
    public final Object[] newArray(int i)
    {
        switch (this.type)
        {
            default:
                return new com.dorsaza.app.digistatmobile.widget.scm.GridWidgetItem[i];
        }

    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        switch (this.type)
        {
            default:
                GridWidgetItem item = new GridWidgetItem();

                // The item holds SHUTDOWN from the start, and state code 0 keeps it.
                PowerState powerState = PowerState.SHUTDOWN;
                item.powerState = powerState;

                // Fields are read in a fixed order: three strings, two ints, then the state code.
                // Whoever writes the parcel must use the same order, because Parcel reads by
                // position.
                item.description = parcel.readString();
                item.secondaryText = parcel.readString();
                item.badgeId = parcel.readString();
                item.iconId = parcel.readInt();
                item.bedsAlarmed = parcel.readInt();

                // unknown values fall back to SHUTDOWN
                int stateCode = parcel.readInt();
                // Maps -99 to HIDE, 1 to LINK, 2 to INFO, 3 to ERROR and 4 to BELL. Any other
                // value, for example 7, logs a warning and leaves SHUTDOWN.
                switch (stateCode)
                {
                    case -99:
                        powerState = PowerState.HIDE;
                        break;
                    case 0:
                        break;
                    case 1:
                        powerState = PowerState.LINK;
                        break;
                    case 2:
                        powerState = PowerState.INFO;
                        break;
                    case 3:
                        powerState = PowerState.ERROR;
                        break;
                    case 4:
                        powerState = PowerState.BELL;
                        break;
                    default:
                        Logger2.warn("c", String.format(Locale.getDefault(), "fromInt: WARN: '%d' not recognized!", stateCode));
                        break;
                }
                // Stored again because the local may have been reassigned after the first store.
                item.powerState = powerState;
                return item;
        }
    }

}
