/*
 * Holds one profile setting as a string key plus a value, and carries it through Parcel and Java
 * serialization. The public constructor checks the value with the ProfileData validators. The
 * parcel constructor accepts any key and leaves the value null when the key is not one of the four
 * Key constants. getValue and toString expose the value through a ProfileData whose two suppliers
 * read this setting's key and value back. Writing and reading a parcel are each wrapped in a
 * Profile.ParcelSizeRecorder and must keep the same order: the key string, then at most one int.
 */
package com.ralvenex.myco.profile;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

@SuppressWarnings("unused")
public final class ProfileSetting implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Key {
        /**
         * Volume level is {@code -1} (silent), {@code 0} (vibrate) or {@code 1..16}.
         *
         * <p><b>Type</b>: {@link Integer}</p>
         */
        String VOLUME = "volume";

        /**
         * <p><b>Type</b>: {@link Integer} <i>(see {@link ProfileData.Screensaver})</i></p>
         */
        String SCREENSAVER = "screensaver";

        /**
         * <p><b>Type</b>: {@link Integer} <i>(see {@link ProfileData.Presence})</i></p>
         */
        String PRESENCE = "presence";

        /**
         * <p><b>Type</b>: {@link Integer} <i>(see {@link ProfileData#DEVICE_UNATTENDED})</i></p>
         */
        String DEVICE_UNATTENDED = "device_unattended";
    }

    public static final Creator<ProfileSetting> CREATOR = new Creator<ProfileSetting>() {
        @Override
        public ProfileSetting createFromParcel(Parcel parcel) {
            return new ProfileSetting(parcel);
        }

        @Override
        public ProfileSetting[] newArray(int size) {
            return new ProfileSetting[size];
        }
    };

    /**
     * Unknown keys are rejected, so only the four Key constants pass the public constructor. For
     * example, VOLUME with 17 fails because isValidAsVolume accepts only -1 to 16.
     */
    private static boolean isValueValid(@NonNull @Key String key, @NonNull Object value) {
        switch (key) {
            case Key.VOLUME:
                return ProfileData.isValidAsVolume(value);
            case Key.SCREENSAVER:
                return ProfileData.isValidAsScreensaver(value);
            case Key.PRESENCE:
                return ProfileData.isValidAsPresence(value);
            case Key.DEVICE_UNATTENDED:
                return ProfileData.isValidAsDeviceUnattended(value);
            default:
                return false;
        }
    }

    private final @NonNull @Key String mKey;
    /**
     * Null only for a setting read from a parcel whose key readValue does not know; the public
     * constructor never stores null.
     */
    private final @Nullable Object mValue;

    /**
     * Static bridges let ProfileSettingValueSupplier read the private fields.
     */
    public static Object extractKey(ProfileSetting setting) {
        return setting.keyObject();
    }

    public static Object extractValue(ProfileSetting setting) {
        return setting.valueObject();
    }

    private Object keyObject() {
        return mKey;
    }

    private Object valueObject() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProfileSetting that = (ProfileSetting) o;
        // mKey is never null because the parcel path substitutes an empty string, so it is
        // compared directly; mValue may be null and goes through Objects.equals.
        return mKey.equals(that.mKey) && Objects.equals(mValue, that.mValue);
    }

    /**
     * @return This setting's key.
     */
    public @NonNull @Key String getKey() {
        return mKey;
    }

    /**
     * @return This setting's value, or null if the stored value is unknown.
     */
    public @Nullable ProfileData getValue() {
        // A setting with an unknown value yields null instead of a ProfileData whose supplier
        // would hand back null.
        if (mValue == null) return null;
        // Kind 0 supplies the key and kind 1 the value, matching the key-then-data argument order
        // of ProfileData.
        return new ProfileData(new ProfileSettingValueSupplier(this, 0), new
                ProfileSettingValueSupplier(this, 1));
    }

    @Override
    public int hashCode() {
        return Objects.hash(mKey, mValue);
    }

    @Override
    public @NonNull String toString() {
        if (mValue == null) {
            return mKey + "=(unknown)";
        }
        // Concatenation calls ProfileData.toString, so a volume of 0 prints volume=VIBRATE.
        return mKey + "=" + getValue();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        Profile.ParcelSizeRecorder recorder = Profile.ParcelSizeRecorder.forWriting(dest);
        dest.writeString(mKey);
        // writeValue throws for a null value or an unknown key, so a setting read with an unknown
        // key cannot be written back.
        writeValue(dest);
        recorder.finish();
    }

    private ProfileSetting(@NonNull Parcel in) {
        Profile.ParcelSizeRecorder recorder = Profile.ParcelSizeRecorder.forReading(in);
        String key = in.readString();
        // A null key becomes an empty string, which readValue treats as unknown, so no int is read
        // and the value stays null.
        mKey = key != null ? key : "";
        mValue = readValue(mKey, in);
        recorder.finish();
    }

    @Nullable
    private static Object readValue(@NonNull @Key String key, @NonNull Parcel in) {
        switch (key) {
            case Key.VOLUME:
            case Key.DEVICE_UNATTENDED:
            case Key.PRESENCE:
            case Key.SCREENSAVER:
                // No range check happens here, unlike the public constructor, so any int read for
                // a known key is kept.
                return in.readInt();
            default:
                return null;
        }
    }

    private void writeValue(@NonNull Parcel out) {
        // Throws NullPointerException before the key switch when the value is null.
        Objects.requireNonNull(mValue);
        switch (mKey) {
            case Key.VOLUME:
            case Key.DEVICE_UNATTENDED:
            case Key.PRESENCE:
            case Key.SCREENSAVER:
                // The unboxing cast relies on every value of a known key being an Integer, which
                // both the constructor and readValue ensure.
                out.writeInt((int) mValue);
                break;
            default:
                throw new IllegalArgumentException("Unknown key: " + mKey);
        }
    }

    /**
     * @param key From {@link Key}.
     * @param value Setting value. For {@link Key#PRESENCE}, see {@link ProfileData.Presence}.
     * For {@link Key#SCREENSAVER}, see {@link ProfileData.Screensaver}. For {@link Key#VOLUME},
     * see {@link ProfileData.Volume}.
     */
    public ProfileSetting(@NonNull @Key String key, @NonNull Object value) {
        // A null value or key ends in NullPointerException rather than IllegalArgumentException,
        // raised inside the check or while building the message.
        if (!isValueValid(key, value)) throw new IllegalArgumentException("Unexpected type " +
                value.getClass().getName() + " for key " + key);
        mKey = key;
        mValue = value;
    }
}
