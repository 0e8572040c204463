package com.ralvenex.myco.profile;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Named set of settings plus actions run on activation and deactivation. Instances come from
 * Builder or from a Parcel.
 */
public final class Profile implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Writes or reads an int length prefix covering a parceled object, prefix included. The size
     * lets a reader skip bytes it did not consume, so extra trailing bytes do not shift the
     * objects that follow. Create it before the first field and call finish() after the last.
     */
    public static final class ParcelSizeRecorder {
        private final Parcel mParcel;

        private final int mStartPos;

        private int mSize;

        private ParcelSizeRecorder(@NonNull final Parcel p, final boolean reading) {
            mParcel = p;
            mStartPos = mParcel.dataPosition();
            if (reading) {
                startRead();
            }
            else {
                startWrite();
            }
        }

        public static ParcelSizeRecorder forReading(@NonNull final Parcel p) {
            return new ParcelSizeRecorder(p, true);
        }

        public static ParcelSizeRecorder forWriting(@NonNull final Parcel p) {
            return new ParcelSizeRecorder(p, false);
        }

        private void startRead() {
            mSize = mParcel.readInt();
        }

        private void startWrite() {
            mParcel.writeInt(0);
            mSize = 0;
        }

        public void finish() {
            // A writer is recognized by mSize still being 0; a written size is at least 4 because
            // it covers the prefix itself.
            if (mSize > 0) {
                // Reading: skip unread trailing bytes. If the reader already went past the
                // recorded end, the position is left where it is.
                final int eop = mStartPos + mSize;
                if (eop > mParcel.dataPosition()) {
                    mParcel.setDataPosition(eop);
                }
            }
            else {
                // Writing: backpatch the prefix. Example: start at 100, prefix plus 36 bytes of
                // content end at 140, so 40 is written at 100 and the position returns to 140.
                mSize = mParcel.dataPosition() - mStartPos;
                mParcel.setDataPosition(mStartPos);
                mParcel.writeInt(mSize);
                mParcel.setDataPosition(mStartPos + mSize);
            }
        }
    }

    public static final Creator<Profile> CREATOR = new Creator<>() {
        @Override
        public Profile createFromParcel(final Parcel source) {
            return new Profile(source);
        }

        @Override
        public Profile[] newArray(final int sz) {
            return new Profile[sz];
        }
    };

    /**
     * All action match helpers compare only the action code, so data never affects lookups or
     * duplicate checks.
     */
    private static boolean matchActivateAction(final int actionCode, @NonNull final ProfileAction pa) {
        return pa.getAction() == actionCode;
    }

    private static boolean matchActivateActionCode(final int actionCode, @NonNull final ProfileAction pa) {
        return pa.getAction() == actionCode;
    }

    private static boolean matchDeactivateAction(final int actionCode, @NonNull final ProfileAction pa) {
        return pa.getAction() == actionCode;
    }

    private static boolean matchDeactivateActionCode(final int actionCode, @NonNull final ProfileAction pa) {
        return pa.getAction() == actionCode;
    }

    private static boolean matchHasActivateAction(final int actionCode, @NonNull final ProfileAction pa) {
        return pa.getAction() == actionCode;
    }

    private static boolean matchHasDeactivateAction(final int actionCode, @NonNull final ProfileAction pa) {
        return pa.getAction() == actionCode;
    }

    private static boolean matchSettingKey(final String key, @NonNull final ProfileSetting ps) {
        return ps.getKey().equals(key);
    }

    private static void describeActivateAction(@NonNull final StringBuilder b, @NonNull final ProfileAction pa) {
        b.append("  ").append(pa).append("\n");
    }

    private static void describeDeactivateAction(@NonNull final StringBuilder b, @NonNull final ProfileAction pa) {
        b.append("  ").append(pa).append("\n");
    }

    private static void describeSetting(@NonNull final StringBuilder b, @NonNull final ProfileSetting pa) {
        b.append("  ").append(pa).append("\n");
    }

    /**
     * Rejects duplicate action codes within each list and duplicate setting keys. Lists keep
     * insertion order, which is the dispatch order.
     */
    public static final class Builder {
        private final List<ProfileSetting> mSettings = new ArrayList<>();
        private final List<ProfileAction> mActivateActions = new ArrayList<>();
        private final List<ProfileAction> mDeactivateActions = new ArrayList<>();

        private final String mName;

        /**
         * Constructs a builder for a new Profile with no configuration changes.
         *
         * @param name  Name of the profile.
         */
        public Builder(@NonNull final String name) {
            mName = name;
        }

        /**
         * Register an action that is performed when the profile is activated. Actions are dispatched
         * in the order they were added. At most one of each type of action can be added.
         *
         * @param action Action code to register from {@link ProfileAction.Action}.
         * @param data   Action data to apply.
         * @throws IllegalArgumentException if an action of this type is already added.
         * @return The receiver
         */
        public Builder addActivateAction(@ProfileAction.Action final int action, @Nullable final Object data) {
            if (mActivateActions.stream().anyMatch(p -> matchActivateActionCode(action, p))) {
                throw new IllegalArgumentException("Activate action " + action + " already added to profile.");
            }
            mActivateActions.add(new ProfileAction(action, data));
            return this;
        }

        /**
         * Register an action that is performed when the profile is deactivated. Actions are dispatched
         * in the order they were added. At most one of each type of action can be added.
         *
         * @param action Action code to register from {@link ProfileAction.Action}.
         * @param data   Action data to apply.
         * @throws IllegalArgumentException if an action of this type is already added.
         * @return The receiver
         */
        public Builder addDeactivateAction(@ProfileAction.Action final int action, @Nullable final Object data) {
            if (mDeactivateActions.stream().anyMatch(p -> matchDeactivateActionCode(action, p))) {
                throw new IllegalArgumentException("Deactivate action " + action + " already added to profile.");
            }
            mDeactivateActions.add(new ProfileAction(action, data));
            return this;
        }

        /**
         * Add a settings change to the Profile to be applied when activated and cleared when deactivated.
         *
         * @param key    Key to the setting to change.
         * @param data   Data to apply for this key.
         * @return The receiver
         */
        public Builder addSetting(final String key, @NonNull final Object data) {
            if (mSettings.stream().anyMatch(p -> matchSettingKey(key, p))) {
                throw new IllegalArgumentException("Setting with key " + key + " already added to profile.");
            }
            mSettings.add(new ProfileSetting(key, data));
            return this;
        }

        /**
         * Returns a new profile with config changes as constructed by the Builder.
         *
         * @return A new profile according to the description set during Builder construction.
         */
        public Profile build() {
            // The builder's lists are copied, so entries added after build() do not show in the
            // built profile.
            return new Profile(mName, new ArrayList<>(mSettings), new ArrayList<>(mActivateActions),
                new ArrayList<>(mDeactivateActions));
        }
    }

    private final @NonNull String mName;

    private final @NonNull List<ProfileAction> mActivateActions;
    private final @NonNull List<ProfileAction> mDeactivateActions;

    private final @NonNull List<ProfileSetting> mSettings;

    /**
     * Compare this profile to another object.
     *
     * @param obj   The object to compare with.
     * @return Returns {@code true} if {@code obj} is a profile and compares equally to the receiver.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final Profile profile = (Profile) obj;
        // List equality is order-sensitive: the same entries added in a different order make
        // profiles unequal.
        return
            mName.equals(profile.getName()) &&
                mActivateActions.equals(profile.getActivateActions()) &&
                mDeactivateActions.equals(profile.getDeactivateActions()) &&
                mSettings.equals(profile.getSettings());
    }

    /**
     * Returns the activate action for a specific action code, if set.
     *
     * @param action Action code to set from {@link ProfileAction.Action}.
     * @return The ProfileAction that performs the given action code if set; otherwise {@code null}.
     */
    public @Nullable ProfileAction getActivateAction(@ProfileAction.Action final int action) {
        // Returns the first match only. The builder allows at most one per code, but a profile
        // read from a Parcel is not checked for duplicates.
        return mActivateActions.stream().filter(p -> matchActivateAction(action, p)).findFirst().orElse(null);
    }

    /**
     * Get the set of actions performed when the Profile is activated.
     *
     * @return List of ProfileAction.
     */
    public @NonNull List<ProfileAction> getActivateActions() {
        return mActivateActions;
    }

    /**
     * Returns the deactivate action for a specific action code, if set.
     *
     * @param action Action code to set from {@link ProfileAction.Action}.
     * @return The ProfileAction that performs the given action code if set; otherwise {@code null}.
     */
    public @Nullable ProfileAction getDeactivateAction(@ProfileAction.Action final int action) {
        return mDeactivateActions.stream().filter(p -> matchDeactivateAction(action, p)).findFirst().orElse(null);
    }

    /**
     * Get the set of actions performed when the Profile is deactivated.
     *
     * @return List of ProfileAction.
     */
    public @NonNull List<ProfileAction> getDeactivateActions() {
        return mDeactivateActions;
    }

    /**
     * The name of this profile.
     *
     * @return Profile name.
     */
    public @NonNull String getName() {
        return mName;
    }

    /**
     * The setting for a specific key, if set.
     *
     * @param key Configuration key to query.
     * @return The ProfileSetting that performs the given configuration if set; otherwise {@code null}.
     */
    public @Nullable ProfileSetting getSetting(final String key) {
        return mSettings.stream().filter(p -> matchSettingKey(key, p)).findFirst().orElse(null);
    }

    /**
     * Get the set of settings applied when the Profile is activated, and cleared when it is deactivated.
     *
     * @return List of ProfileSetting.
     */
    public @NonNull List<ProfileSetting> getSettings() {
        return mSettings;
    }

    /**
     * Returns true if this Profile performs an action on activation.
     *
     * @param action Action code to set from {@link ProfileAction.Action}.
     * @return {@code true} if this Profile has an action to perform the specified action; otherwise {@code false}.
     */
    public boolean hasActivateAction(@ProfileAction.Action final int action) {
        return mActivateActions.stream().anyMatch(p -> matchHasActivateAction(action, p));
    }

    /**
     * Returns true if this Profile performs an action on deactivation.
     *
     * @param action Action code to set from {@link ProfileAction.Action}.
     * @return {@code true} if this Profile has an action to perform the specified action; otherwise {@code false}.
     */
    public boolean hasDeactivateAction(@ProfileAction.Action final int action) {
        return mDeactivateActions.stream().anyMatch(p -> matchHasDeactivateAction(action, p));
    }

    /**
     * Returns a hash code that represents this Profile.
     *
     * @return A hash code for this {@link Profile}.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mName, mActivateActions, mDeactivateActions, mSettings);
    }

    /**
     * Produces a descriptive string summarizing the profile and associated configuration.
     *
     * @return A description of this profile and represented configuration.
     */
    @Override
    public @NonNull String toString() {
        // Layout: the quoted name, one indented line per setting, then "on activate" and "on
        // deactivate", each followed by its indented actions.
        final StringBuilder b = new StringBuilder("profile \"");
        b.append(mName).append("\"\n");
        mSettings.forEach(p -> describeSetting(b, p));
        b.append("on activate\n");
        mActivateActions.forEach(p -> describeActivateAction(b, p));
        b.append("on deactivate\n");
        mDeactivateActions.forEach(p -> describeDeactivateAction(b, p));
        return b.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        // Field order here must match the Parcel constructor exactly. Each ProfileAction also
        // writes its own size prefix.
        final var sizeRecorder = ParcelSizeRecorder.forWriting(dest);
        dest.writeString(mName);
        dest.writeTypedList(mSettings);
        dest.writeTypedList(mActivateActions);
        dest.writeTypedList(mDeactivateActions);
        sizeRecorder.finish();
    }

    private Profile(@NonNull final String name, @NonNull final List<ProfileSetting> settings,
        @NonNull final List<ProfileAction> activate, @NonNull final List<ProfileAction> deactivate) {
        mName = name;
        mSettings = Collections.unmodifiableList(settings);
        mActivateActions = Collections.unmodifiableList(activate);
        mDeactivateActions = Collections.unmodifiableList(deactivate);
    }

    private Profile(@NonNull final Parcel in) {
        // Bypasses Builder's duplicate checks and ProfileAction's data validation. Nulls become
        // empty values so the @NonNull getters hold.
        final var sizeRecorder = ParcelSizeRecorder.forReading(in);
        final String name = in.readString();
        mName = (name == null) ? "" : name;

        List<ProfileSetting> settings = in.createTypedArrayList(ProfileSetting.CREATOR);
        mSettings = Collections.unmodifiableList(settings == null ? Collections.emptyList() : settings);

        List<ProfileAction> activate = in.createTypedArrayList(ProfileAction.CREATOR);
        mActivateActions = Collections.unmodifiableList(activate == null ? Collections.emptyList() : activate);

        List<ProfileAction> deactivate = in.createTypedArrayList(ProfileAction.CREATOR);
        mDeactivateActions = Collections.unmodifiableList(deactivate == null ? Collections.emptyList() : deactivate);
        // Skips any bytes after the four known fields, up to the recorded size.
        sizeRecorder.finish();
    }
}
