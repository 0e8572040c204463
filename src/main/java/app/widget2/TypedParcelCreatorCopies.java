package app.widget2;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.material.internal.ParcelableSparseBooleanArray;
import com.google.android.material.internal.ParcelableSparseIntArray;

import java.util.Locale;

/**
 * The creators of TypedParcelCreator's types 1 to 4 and its default: copies of the chart entry's,
 * Material's sparse arrays' and badge state's and the support library's result receiver's parcel
 * creators, as TypedParcelCreator held them; only type 0 (GridWidgetItem) is created.
 */
public final class TypedParcelCreatorCopies {
    public final Object[] newArray(int type, int i)
    {
        switch (type)
        {
            case 4:
                return new com.github.mikephil.charting.data.Entry[i];
            case 3:
                return new com.google.android.material.internal.ParcelableSparseIntArray[i];
            case 2:
                return new com.google.android.material.internal.ParcelableSparseBooleanArray[i];
            default:
                return new com.google.android.material.badge.BadgeState.State[i];
            case 1:
                return new android.support.v4.os.ResultReceiver[i];
        }
    }

    public final Object createFromParcel(int kind, Parcel parcel)
    {
        Object parceledBadgeState;
        int type;
        proxyAutoClose.IResultReceiver receiverInterface = null;
        int size = 0;
        switch (kind)
        {
            case 4:
                // A new entry starts cleared, so anything not read keeps a known value. Here x is
                // read before y, and the parcelable data follows only when a flag int of 1
                // precedes it.
                parceledBadgeState = new com.github.mikephil.charting.data.Entry();
                ((com.github.mikephil.charting.data.Entry)parceledBadgeState).setX(parcel.readFloat());
                ((com.github.mikephil.charting.data.Entry)parceledBadgeState).setY(parcel.readFloat());

                // the data object is present only when flagged
                if (parcel.readInt() == 1)
                {
                    ((com.github.mikephil.charting.data.Entry)parceledBadgeState).setData(parcel.readParcelable(Object.class.getClassLoader()));
                }
                return parceledBadgeState;
            case 3:
                // The count comes first. A negative count throws NegativeArraySizeException, and
                // readIntArray throws if the stored array length differs from the count.
                type = parcel.readInt();

                ParcelableSparseIntArray sparseIntArray = new ParcelableSparseIntArray(type);

                int[] intKeys = new int[type];

                int[] intValues = new int[type];
                parcel.readIntArray(intKeys);
                parcel.readIntArray(intValues);

                // size starts at 0 from its declaration. Every case returns, so it is never
                // carried over between cases.
                for(; size < type; ++size)
                {
                    sparseIntArray.put(intKeys[size], intValues[size]);
                }

                return sparseIntArray;
            case 2:
                // Same layout as case 3, but with booleans: count, key array, then value array.
                type = parcel.readInt();

                ParcelableSparseBooleanArray sparseBooleanArray = new ParcelableSparseBooleanArray(type);

                int[] booleanKeys = new int[type];
                boolean[] booleanValues = new boolean[type];
                parcel.readIntArray(booleanKeys);
                parcel.readBooleanArray(booleanValues);

                for(; size < type; ++size)
                {
                    sparseBooleanArray.put(booleanKeys[size], booleanValues[size]);
                }

                return sparseBooleanArray;
            default:
                // Defaults are set before reading, but each of them is overwritten below. Boxed
                // fields go through readSerializable so a null survives the round trip, and each
                // cast throws ClassCastException if the stream holds another type.
                parceledBadgeState = new com.google.android.material.badge.BadgeState.State(0);

                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).n = 255;
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).p = -2;
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).q = -2;
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).r = -2;
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).y = true;

                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).f = parcel.readInt();

                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).g = ((Integer)parcel.readSerializable());
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).h = ((Integer)parcel.readSerializable());
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).i = ((Integer)parcel.readSerializable());
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).j = ((Integer)parcel.readSerializable());
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).k = ((Integer)parcel.readSerializable());
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).l = ((Integer)parcel.readSerializable());
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).m = ((Integer)parcel.readSerializable());

                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).n = parcel.readInt();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).o = parcel.readString();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).p = parcel.readInt();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).q = parcel.readInt();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).r = parcel.readInt();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).t = parcel.readString();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).u = parcel.readString();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).v = parcel.readInt();

                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).x = (Integer)parcel.readSerializable();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).z = (Integer)parcel.readSerializable();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).A = (Integer)parcel.readSerializable();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).B = (Integer)parcel.readSerializable();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).C = (Integer)parcel.readSerializable();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).D = (Integer)parcel.readSerializable();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).E = (Integer)parcel.readSerializable();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).H = (Integer)parcel.readSerializable();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).F = (Integer)parcel.readSerializable();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).G = (Integer)parcel.readSerializable();

                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).y = (Boolean)parcel.readSerializable();
                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).s = (Locale)parcel.readSerializable();

                ((com.google.android.material.badge.BadgeState.State)parceledBadgeState).I = (Boolean)parcel.readSerializable();
                return parceledBadgeState;
            case 1:
                parceledBadgeState = new android.support.v4.os.ResultReceiver();

                // A null binder leaves the receiver interface null.
                IBinder binder = parcel.readStrongBinder();
                int transactionCode = proxyAutoClose.ResultReceiverStub.transactionCode;
                if (binder != null)
                {
                    // In the same process the binder hands back the local IResultReceiver, which
                    // is used directly. Across processes it is wrapped in a proxy that forwards to
                    // the binder.
                    IInterface localInterface = binder.queryLocalInterface(proxyAutoClose.IResultReceiver.DESCRIPTOR);
                    if (localInterface != null && localInterface instanceof proxyAutoClose.IResultReceiver)
                    {
                        receiverInterface = (proxyAutoClose.IResultReceiver)localInterface;
                    }
                    else
                    {
                        receiverInterface = new proxyAutoClose.ResultReceiverProxy();
                        ((proxyAutoClose.ResultReceiverProxy)receiverInterface).remote = binder;
                    }
                }

                ((android.support.v4.os.ResultReceiver)parceledBadgeState).f = receiverInterface;
                return parceledBadgeState;
        }
    }
}
