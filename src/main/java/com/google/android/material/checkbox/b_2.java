/*
 * Rebuilds MaterialCheckBox$SavedState objects from a Parcel: after the constructor has taken the
 * parcel, one more value is read with readValue into f, so that value may be null.
 */
package com.google.android.material.checkbox;

import android.os.Parcel;
import android.os.Parcelable;

public final class b_2 implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        MaterialCheckBox$SavedState state = new MaterialCheckBox$SavedState(parcel);
        state.f = (Integer) parcel.readValue(MaterialCheckBox$SavedState.class.getClassLoader());
        return state;
    }

    @Override
    public final Object[] newArray(int size) {
        return new MaterialCheckBox$SavedState[size];
    }

}
