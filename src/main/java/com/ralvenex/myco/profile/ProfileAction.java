/*
 * Immutable pairing of an action code with optional data, checked at construction so LOGOUT
 * carries null and the volume and presence actions carry data that ProfileData accepts. It is
 * parcelled as a size-prefixed block through Profile.ParcelSizeRecorder: the code as an int, then
 * one int of data only for SET_VOLUME and SET_PRESENCE. readData mirrors writeData, so reading
 * consumes exactly the fields that were written. Equality and hashing use both the code and the
 * data.
 */
package com.ralvenex.myco.profile;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

public final class ProfileAction implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * SOURCE retention makes this a lint-time check only, so codes outside these three can still
     * arrive from a parcel at runtime.
     */
    @IntDef({
        Action.LOGOUT,
        Action.SET_VOLUME,
        Action.SET_PRESENCE,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {
        int LOGOUT = 0;
        int SET_VOLUME = 1;
        int SET_PRESENCE = 2;
    }

    /**
     * Must match writeData case by case. For example, code 1 reads one int, while code 0 or any
     * unknown code reads nothing and yields null.
     */
    private static Object readData(@Action final int action, @NonNull final Parcel p) {
        switch (action) {
            case Action.SET_VOLUME:
            case Action.SET_PRESENCE:
                return p.readInt();

            default:
                return null;
        }
    }

    public static final Creator<ProfileAction> CREATOR = new Creator<>() {
        @Override
        public ProfileAction createFromParcel(final Parcel source) {
            return new ProfileAction(source);
        }

        @Override
        public ProfileAction[] newArray(final int size) {
            return new ProfileAction[size];
        }
    };

    /**
     * The default false means any code outside the three makes the public constructor throw.
     */
    private static boolean isDataValid(@Action final int action, @Nullable final Object data) {
        switch (action) {
            case Action.LOGOUT:
                return (data == null);

            case Action.SET_VOLUME:
                return ProfileData.isValidAsVolume(data);

            case Action.SET_PRESENCE:
                return ProfileData.isValidAsPresence(data);

            default:
                return false;
        }
    }

    @Action
    private final int mAction;

    private final @Nullable Object mData;

    /**
     * Read lazily through the suppliers that getData hands to ProfileData.
     */
    private Object getActionCodeValue() {
        return mAction;
    }

    private Object getDataValue() {
        return mData;
    }

    private void writeData(@NonNull final Parcel dest) {
        switch (mAction) {
            case Action.SET_VOLUME:
            case Action.SET_PRESENCE:
                // Data must be non-null for these two codes; requireNonNull throws
                // NullPointerException otherwise, before anything is written.
                Objects.requireNonNull(mData);
                dest.writeInt((Integer) mData);
                break;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ProfileAction action = (ProfileAction) obj;
        return (mAction == action.mAction) && Objects.equals(mData, action.mData);
    }

    public @Action int getAction() {
        return mAction;
    }

    public @Nullable ProfileData getData() {
        // Returns null when there is no data, as for LOGOUT; each call builds a new wrapper.
        return (mData != null) ? new ProfileData(() -> getActionCodeValue(), () -> getDataValue()) : null;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mAction, mData);
    }

    @Override
    public @NonNull String toString() {
        final StringBuilder b = new StringBuilder();
        switch (mAction) {
            case Action.LOGOUT:
                b.append("LOGOUT");
                break;

            case Action.SET_VOLUME:
                b.append("SET_VOLUME to ").append(getData());
                break;

            case Action.SET_PRESENCE:
                b.append("SET_PRESENCE to ").append(getData());
                break;

            default:
                // An unknown code such as 7 prints as "7 (unknown)".
                b.append(mAction).append(" (unknown)");
        }
        return b.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        // The recorder writes a placeholder int, and finish() back-fills the block length. For
        // SET_VOLUME that length is 4 size bytes + 4 code bytes + 4 data bytes = 12.
        final var sizeRecorder = Profile.ParcelSizeRecorder.forWriting(dest);
        dest.writeInt(mAction);
        writeData(dest);
        sizeRecorder.finish();
    }

    public ProfileAction(@Action final int action, @Nullable final Object data) {
        if (!isDataValid(action, data)) {
            throw new IllegalArgumentException("Data is not valid for action " + action);
        }
        mAction = action;
        mData = data;
    }

    private ProfileAction(@NonNull final Parcel in) {
        // On read, finish() moves the position to start plus the recorded length, skipping any
        // trailing bytes a longer layout wrote. The isDataValid check does not run here, so code
        // and data are kept as read.
        final var sizeRecorder = Profile.ParcelSizeRecorder.forReading(in);
        mAction = in.readInt();
        mData = readData(mAction, in);
        sizeRecorder.finish();
    }
}
