/*
 * Holds one feature record and lets it travel inside a Parcel. writeToParcel and the Parcel
 * constructor walk the fields in the same order, three strings then one byte. CREATOR sends all
 * unparcelling through that constructor. The rest are plain getters and setters with no checks.
 */
package com.ralvenex.uniteidentityprovider.models;

import android.os.Parcel;
import android.os.Parcelable;

public class FeatureModel implements Parcelable {


    private String mFeaturePrimaryKey;
    private String mId;
    private String mReceiver;
    private boolean mLicensed;


    /**
     * Leaves every string null and the licensed flag false until setters run.
     */
    public FeatureModel()
    {
    }



    public String getmFeaturePrimaryKey() {
        return mFeaturePrimaryKey;
    }

    public String getmId() {
        return mId;
    }

    public String getmReceiver() {
        return mReceiver;
    }

    public boolean ismLicensed() {
        return mLicensed;
    }

    public void setmFeaturePrimaryKey(String mFeaturePrimaryKey) {
        this.mFeaturePrimaryKey = mFeaturePrimaryKey;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public void setmLicensed(boolean mLicensed) {
        this.mLicensed = mLicensed;
    }


    public void setmReceiver(String mReceiver) {
        this.mReceiver = mReceiver;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mFeaturePrimaryKey);
        parcel.writeString(mId);
        parcel.writeString(mReceiver);
        // Parcel has no boolean write here, so true goes as 1 and false as 0; the reader treats
        // any nonzero byte as true.
        byte b = mLicensed ? (byte)1 : (byte)0;
        parcel.writeByte(b);
    }


    /**
     * Android finds this static field by name to rebuild instances, so it must stay public, static
     * and named CREATOR.
     */
    public static final Creator<FeatureModel> CREATOR = new Creator<FeatureModel>() {
        @Override
        public FeatureModel createFromParcel(Parcel in) {
            return new FeatureModel(in);
        }

        @Override
        public FeatureModel[] newArray(int size) {
            return new FeatureModel[size];
        }
    };

    public FeatureModel(String featurePrimaryKey, String Id, String receiver, boolean licenced) {
        this.mFeaturePrimaryKey = featurePrimaryKey;
        this.mId = Id;
        this.mReceiver = receiver;
        this.mLicensed = licenced;
    }

    public FeatureModel(Parcel parcel)
    {
        // Reads must match writeToParcel's order exactly; swapping two of these lines would
        // silently mix up the strings, since all three have the same type.
        mFeaturePrimaryKey = parcel.readString();
        mId = parcel.readString();
        mReceiver = parcel.readString();
        mLicensed = parcel.readByte() != 0;

    }
}
