package com.ralvenex.myco.profile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.function.Supplier;

/**
 * Value of a {@link ProfileSetting} or {@link ProfileAction}'s data. A key identifies what kind of
 * setting or action it is, and each kind of setting or action has its own format for the data.
 * This class wraps that data object and provides properly typed getter methods, which check the
 * key and the data first to avoid unsafe casts or nulls.
 *
 * @see ProfileSetting
 * @see ProfileAction
 */
@SuppressWarnings("unused")
public final class ProfileData {

    /**
     * Integer data which can be used with setting {@link ProfileSetting.Key#PRESENCE}.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Presence {
        int AVAILABLE = 0;
        int BUSY = 1;
        int DO_NOT_DISTURB = 2;
        int AWAY = 3;
        int OFFLINE = 4;
    }

    /**
     * Boolean data which can be used with setting {@link ProfileSetting.Key#SCREENSAVER}.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Screensaver {
        int OFF = 0;
        int ON = 1;
    }

    /**
     * Integer data used in {@link ProfileSetting.Key#VOLUME} settings or actions.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Volume {
        int SILENT = -1;
        int VIBRATE = 0;
    }

    /**
     * The only value accepted for a device unattended setting. The check uses equals, so only an
     * Integer 1 passes, and a Long 1 or an Integer 0 does not.
     */
    static final int DEVICE_UNATTENDED = 1;

    /**
     * Both suppliers are read again on every getter, is-check and toString call, so this wrapper
     * always reflects what its source returns at call time.
     */
    private final @NonNull Supplier<Object> mDataSupplier;
    private final @NonNull Supplier<Object> mKeySupplier;

    /**
     * A null value throws NullPointerException here instead of returning false.
     */
    public static boolean isValidAsDeviceUnattended(@NonNull Object value) {
        return value.equals(DEVICE_UNATTENDED);
    }

    /**
     * Any Integer passes, including numbers outside the Presence constants.
     */
    public static boolean isValidAsPresence(@Nullable Object value) {
        return value instanceof Integer;
    }

    public static boolean isValidAsScreensaver(@Nullable Object value) {
        return value instanceof Integer;
    }

    public static boolean isValidAsVolume(@Nullable Object value) {
        // The instanceof test runs first, so the casts never see a non-Integer. Accepted range is
        // -1 (silent) to 16, e.g. 0 and 16 pass, but -2 and 17 do not.
        return value instanceof Integer && (int) value >= Volume.SILENT && (int) value <= 16;
    }

    /**
     * @param keySupplier Supplies the key for settings, or an identifier for profile actions.
     * @param dataSupplier Supplies the data object.
     */
    public ProfileData(@NonNull Supplier<Object> keySupplier, @NonNull Supplier<Object> dataSupplier) {
        this.mKeySupplier = keySupplier;
        this.mDataSupplier = dataSupplier;
    }

    /**
     * @return If the setting or action's data represents a device unattended setting.
     * @throws UnsupportedOperationException If the setting or action's data is not for
     * device unattended.
     */
    public boolean getAsDeviceUnattended() {
        // Read the data once, so the value checked is the same object that is returned.
        Object data = mDataSupplier.get();
        // Both the key and the data must match. Valid data under another key is still rejected.
        if (!isDeviceUnattended() || !isValidAsDeviceUnattended(data)) {
            throw new UnsupportedOperationException("Not a device unattended setting.");
        }
        return true;
    }

    /**
     * @return The data as a presence.
     * @throws UnsupportedOperationException If the setting or action's data is not for presence.
     */
    public int getAsPresence() {
        Object data = mDataSupplier.get();
        if (!isPresence() || !isValidAsPresence(data)) {
            throw new UnsupportedOperationException("Not a presence setting.");
        }
        return (int) data;
    }

    /**
     * @return The data as a screensaver.
     * @throws UnsupportedOperationException If the setting or action's data is not for
     * screensaver.
     */
    public int getAsScreensaver() {
        Object data = mDataSupplier.get();
        if (!isScreensaver() || !isValidAsScreensaver(data)) {
            throw new UnsupportedOperationException("Not a screensaver setting.");
        }
        return (int) data;
    }

    /**
     * @return The data as a volume.
     * @throws UnsupportedOperationException If the setting or action's data is not for
     * volume.
     */
    public int getAsVolume() {
        Object data = mDataSupplier.get();
        if (!isVolume() || !isValidAsVolume(data)) {
            throw new UnsupportedOperationException("Not a volume setting or action.");
        }
        return (int) data;
    }

    /**
     * @return Describes the setting or action's data.
     */
    @Override
    public @NonNull String toString() {
        // This method assumes the data is a non-null Integer. Otherwise the cast or the unboxing
        // throws. A presence outside 0..4, or a screensaver other than 0 or 1, falls through to
        // "(unknown)".
        if (isPresence()) {
            int presence = (int) mDataSupplier.get();
            switch (presence) {
                case Presence.OFFLINE:
                    return "OFFLINE";
                case Presence.AWAY:
                    return "AWAY";
                case Presence.BUSY:
                    return "BUSY";
                case Presence.DO_NOT_DISTURB:
                    return "DO_NOT_DISTURB";
                case Presence.AVAILABLE:
                    return "AVAILABLE";
            }
        } else if (isScreensaver()) {
            switch ((int) mDataSupplier.get()) {
                case Screensaver.ON:
                    return "ON";
                case Screensaver.OFF:
                    return "OFF";
            }
        } else if (isVolume()) {
            // Levels 1..16 have no name and print as their number, e.g. "7".
            int volume = (int) mDataSupplier.get();
            switch (volume) {
                case Volume.VIBRATE:
                    return "VIBRATE";
                case Volume.SILENT:
                    return "SILENT";
                default:
                    return Integer.toString(volume);
            }
        } else if (isDeviceUnattended()) {
            // Any value other than 1 prints "NO".
            switch ((int) mDataSupplier.get()) {
                case DEVICE_UNATTENDED:
                    return "YES";
                default:
                    return "NO";
            }
        }
        return "(unknown)";
    }

    /**
     * @return If wrapping a device unattended value.
     */
    private boolean isDeviceUnattended() {
        // Matches only the setting's string key. There is no action code for this kind.
        return ProfileSetting.Key.DEVICE_UNATTENDED.equals(mKeySupplier.get());
    }

    /**
     * @return If wrapping a presence value.
     */
    private boolean isPresence() {
        Object key = mKeySupplier.get();
        // Settings are identified by a string key, actions by an integer code.
        return ProfileSetting.Key.PRESENCE.equals(key) || Integer.valueOf(2).equals(key);
    }

    /**
     * @return If wrapping a screensaver value.
     */
    private boolean isScreensaver() {
        return ProfileSetting.Key.SCREENSAVER.equals(mKeySupplier.get());
    }

    /**
     * @return If wrapping a volume value.
     */
    private boolean isVolume() {
        Object key = mKeySupplier.get();
        // Matches the volume setting key or action code 1.
        return ProfileSetting.Key.VOLUME.equals(key) || Integer.valueOf(1).equals(key);
    }
}
