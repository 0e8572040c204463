/*
 * Holds a user's call id, names, initials, numeric id and profile picture URL, and can be written
 * to and rebuilt from a Parcel. The Parcel constructor reads the six values in the same order that
 * writeToParcel writes them, so the two must change together.
 */
package com.ralvenex.uniteidentityprovider.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class AxessUser implements Parcelable {

    private String mCallId;
    private String mFirstName;
    private Integer mId;
    private String mInitials;
    private String mLastName;
    private String mProfilePictureUrl;

    /**
     * Values are stored as given; the class never derives mInitials from the names.
     */
    public AxessUser(String mCallId, String mFirstName, Integer mId, String mInitials, String mLastName, String mProfilePictureUrl) {
        this.mCallId = mCallId;
        this.mFirstName = mFirstName;
        this.mId = mId;
        this.mInitials = mInitials;
        this.mLastName = mLastName;
        this.mProfilePictureUrl = mProfilePictureUrl;
    }

    public AxessUser(Parcel in) {
        mCallId = in.readString();
        mFirstName = in.readString();
        // The id comes back as a plain int, so a round trip never yields a null mId.
        mId = in.readInt();
        mInitials = in.readString();
        mLastName = in.readString();
        mProfilePictureUrl = in.readString();
    }

    /**
     * CREATOR is the public static field the Parcel machinery looks up to rebuild instances, as
     * AxessDataForLoggedInUser does when it reads its nested user.
     */
    public static final Creator<AxessUser> CREATOR = new Creator<AxessUser>() {
        @Override
        public AxessUser createFromParcel(Parcel in) {
            return new AxessUser(in);
        }

        @Override
        public AxessUser[] newArray(int size) {
            return new AxessUser[size];
        }
    };

    /**
     * All fields are null after this constructor, mId included.
     */
    public AxessUser(){}

    public String getmCallId() {
        return mCallId;
    }

    public String getmFirstName() {
        return mFirstName;
    }

    public Integer getmId() {
        return mId;
    }

    public String getmInitials() {
        return mInitials;
    }

    public String getmLastName() {
        return mLastName;
    }

    public String getmProfilePictureUrl() {
        return mProfilePictureUrl;
    }

    public void setmCallId(String mCallId) {
        this.mCallId = mCallId;
    }

    public void setmFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public void setmId(Integer mId) {
        this.mId = mId;
    }

    public void setmInitials(String mInitials) {
        this.mInitials = mInitials;
    }

    public void setmLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public void setmProfilePictureUrl(String mProfilePictureUrl) {
        this.mProfilePictureUrl = mProfilePictureUrl;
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
        dest.writeString(mCallId);
        dest.writeString(mFirstName);
        // mId is unboxed, so it must be non-null when the object is written; the strings around it
        // may be null.
        dest.writeInt(mId);
        dest.writeString(mInitials);
        dest.writeString(mLastName);
        dest.writeString(mProfilePictureUrl);
    }
}
