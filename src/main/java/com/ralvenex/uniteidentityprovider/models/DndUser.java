package com.ralvenex.uniteidentityprovider.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Model that holds a DND user with first name, last name and id.
 */
public class DndUser implements Parcelable{

    /**
     * first name
     */
    private String mFirstName;

    /**
     * last name
     */
    private String mLastName;

    /**
     * id
     */
    private Integer mId;

    /**
     * constructor
     * @param firstName
     * @param lastName
     * @param id
     */
    public DndUser(String firstName, String lastName, Integer id) {
        this.mFirstName = firstName;
        this.mLastName = lastName;
        this.mId = id;
    }

    /**
     * @return first name
     */
    public String getmFirstName() {
        return mFirstName;
    }

    /**
     * @return id
     */
    public Integer getmId() {
        return mId;
    }

    /**
     * @return last name
     */
    public String getmLastName() {
        return mLastName;
    }

    /**
     * sets first name
     * @param mFirstName
     */
    public void setmFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    /**
     * sets id
     * @param mId
     */
    public void setmId(Integer mId) {
        this.mId = mId;
    }

    /**
     * sets last name
     * @param mLastName
     */
    public void setmLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        // A leading presence byte lets a null id round-trip. 0 means absent and 1 means present,
        // followed by the int.
        if (mId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mId);
        }
    }

    public static final Creator<DndUser> CREATOR = new Creator<DndUser>() {
        @Override
        public DndUser createFromParcel(Parcel in) {
            // Relies on the Parcel constructor reading the same fields in the same order as
            // writeToParcel.
            return new DndUser(in);
        }

        @Override
        public DndUser[] newArray(int size) {
            return new DndUser[size];
        }
    };

    public DndUser(Parcel in) {
        mFirstName = in.readString();
        mLastName = in.readString();
        // Any nonzero flag is treated as present, and then exactly one int is read. A missing flag
        // byte would shift every later read.
        if (in.readByte() == 0) {
            mId = null;
        } else {
            mId = in.readInt();
        }
    }
}
