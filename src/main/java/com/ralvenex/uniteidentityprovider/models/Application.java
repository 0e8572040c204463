/*
 * Holds an app package name and an id, and can be written to and rebuilt from a Parcel.
 */
package com.ralvenex.uniteidentityprovider.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class Application implements Parcelable {

    private String appPackageName;
    private String id;

    public Application() {
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, package name then id;
     * reordering either side swaps the values.
     */
    public Application(Parcel in) {
        appPackageName = in.readString();
        id = in.readString();
    }
    /**
     * Leaves id null until setId is called.
     */
    public Application(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getId() {
        return id;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public static final Creator<Application> CREATOR = new Creator<Application>() {
        @Override
        public Application createFromParcel(Parcel in) {
            return new Application(in);
        }

        @Override
        public Application[] newArray(int size) {
            return new Application[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Null strings survive the round trip, since writeString and readString both encode null.
        dest.writeString(appPackageName);
        dest.writeString(id);
    }
}
