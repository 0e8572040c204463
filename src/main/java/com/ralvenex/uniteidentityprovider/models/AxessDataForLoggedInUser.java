/*
 * Bundles a signed-in user's AxessUser record with session and settings values, so the set can be
 * passed between components as one Parcelable. writeToParcel and the Parcel constructor form a
 * pair: both walk the fields in one fixed order, and the nested AxessUser is written and read
 * through its own Parcelable code. A field added to one side must be added at the same position on
 * the other.
 */
package com.ralvenex.uniteidentityprovider.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * The model, corresponding to the logged in user.
 * Contains&holds the following data:
 * 1. AxessUser
 * 2. Current session id
 * 3. Session validity time
 * 4. External prefix
 * 5. Information if Remember me option is chosen.
 * 6. User name
 * 7. Information if content is shown in notifications
 * 8. Information if services are enabled
 */
public class AxessDataForLoggedInUser implements Parcelable{

    private String mExternalPrefix;
    /**
     * Held as text rather than as a boolean; this class does not interpret it.
     */
    private String mIsServicesEnabled;
    private Boolean mRememberMe;
    private String mSessionId;
    private Long mSessionValidTo;
    private AxessUser mUser;
    private String mUserName;
    private Boolean mShowContentInNotification;

    /**
     * Arguments are stored as given, with no checks; allowContentInNotification fills
     * mShowContentInNotification.
     */
    public AxessDataForLoggedInUser(String mExternalPrefix, String mIsServicesEnabled, Boolean mRememberMe, String mSessionId, Long mSessionValidTo, AxessUser mUser, String mUserName, Boolean allowContentInNotification) {
        this.mExternalPrefix = mExternalPrefix;
        this.mIsServicesEnabled = mIsServicesEnabled;
        this.mRememberMe = mRememberMe;
        this.mSessionId = mSessionId;
        this.mSessionValidTo = mSessionValidTo;
        this.mUser = mUser;
        this.mUserName = mUserName;
        this.mShowContentInNotification = allowContentInNotification;
    }

    public AxessDataForLoggedInUser(Parcel in) {
        mExternalPrefix = in.readString();
        mIsServicesEnabled = in.readString();
        // Any nonzero byte reads back as true, matching the 1 or 0 that writeToParcel stores.
        mRememberMe = in.readByte() != 0;
        mSessionId = in.readString();
        // readLong always yields a value, so after a round trip mSessionValidTo is never null.
        mSessionValidTo = in.readLong();
        // The AxessUser class loader lets the parcel find that class's CREATOR for the nested
        // object.
        mUser = in.readParcelable(AxessUser.class.getClassLoader());
        mUserName = in.readString();
    }

    public static final Creator<AxessDataForLoggedInUser> CREATOR = new Creator<AxessDataForLoggedInUser>() {
        @Override
        public AxessDataForLoggedInUser createFromParcel(Parcel in) {
            return new AxessDataForLoggedInUser(in);
        }

        @Override
        public AxessDataForLoggedInUser[] newArray(int size) {
            return new AxessDataForLoggedInUser[size];
        }
    };

    /**
     * Every field stays null until it is set.
     */
    public AxessDataForLoggedInUser(){}

    public Boolean getShowContentInNotification() {
        return mShowContentInNotification;
    }

    public String getmExternalPrefix() {
        return mExternalPrefix;
    }

    public String getmIsServicesEnabled() {
        return mIsServicesEnabled;
    }

    public Boolean getmRememberMe() {
        return mRememberMe;
    }

    public String getmSessionId() {
        return mSessionId;
    }

    public Long getmSessionValidTo() {
        return mSessionValidTo;
    }

    public AxessUser getmUser() {
        return mUser;
    }

    public String getmUserName() {
        return mUserName;
    }

    public void setShowContentInNotification(Boolean showContentInNotification) {
        this.mShowContentInNotification = showContentInNotification;
    }

    public void setmExternalPrefix(String mExternalPrefix) {
        this.mExternalPrefix = mExternalPrefix;
    }

    public void setmIsServicesEnabled(String mIsServicesEnabled) {
        this.mIsServicesEnabled = mIsServicesEnabled;
    }

    public void setmRememberMe(Boolean mRememberMe) {
        this.mRememberMe = mRememberMe;
    }

    public void setmSessionId(String mSessionId) {
        this.mSessionId = mSessionId;
    }

    public void setmSessionValidTo(Long mSessionValidTo) {
        this.mSessionValidTo = mSessionValidTo;
    }

    public void setmUser(AxessUser mUser) {
        this.mUser = mUser;
    }

    public void setmUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes this object to a Parcel.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mExternalPrefix);
        dest.writeString(mIsServicesEnabled);
        // mRememberMe and mSessionValidTo are unboxed here, so both must be non-null before the
        // object is written.
        dest.writeByte((byte) (mRememberMe ? 1 : 0));
        dest.writeString(mSessionId);
        dest.writeLong(mSessionValidTo);
        // The flags are passed through, so the nested AxessUser is written with the same write
        // flags as this object.
        dest.writeParcelable(mUser, flags);
        dest.writeString(mUserName);
    }
}
