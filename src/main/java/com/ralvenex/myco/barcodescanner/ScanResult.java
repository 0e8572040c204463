package com.ralvenex.myco.barcodescanner;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds scan results; include symbology and raw data.
 */
public final class ScanResult implements Parcelable {

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(final Parcel in) {
            return new ScanResult(in);
        }

        @Override
        public ScanResult[] newArray(final int size) {
            return new ScanResult[size];
        }
    };

    private final List<byte[]> mData;
    private final String mDataAsString;
    private final Symbology mSymbology;

    /**
     * Constructs a scan result.
     *
     * @param symbology symbology of the scan data
     * @param data      raw data for the scan
     * @param dataAsString text coded data of the scan
     */
    public ScanResult(@NonNull final Symbology symbology, @NonNull final List<byte[]> data, @NonNull final String dataAsString) {
        mSymbology = symbology;
        mData = data;
        mDataAsString = dataAsString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get all the data from this scan.
     *
     * @return list of data arrays
     */
    public List<byte[]> getAllData() {
        // The stored list itself is returned, so changes made by the caller show in this result.
        return mData;
    }

    /**
     * Returns the first data array scanned.
     * <p>
     * Note: A single scan can produce more than one data array.
     *
     * @return raw data array if available, or an empty byte array.
     * @see #getAllData()
     */
    public byte[] getData() {
        // With no data, this returns a fresh zero-length array instead of null or throwing.
        return mData.isEmpty() ? new byte[0] : mData.get(0);
    }

    /**
     * Returns the text coded data of the scan. Use this when all you need is the raw text.
     *
     * @return the data as a readable text
     */
    @NonNull
    public String getDataAsString() {
        return mDataAsString;
    }

    /**
     * Returns the symbology of the scan result.
     *
     * @return symbology
     */
    @NonNull
    public Symbology getSymbology() {
        return mSymbology;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder("(").append(mSymbology.toString()).append(')');
        if (mData.size() > 1) {
            stringBuilder.append(" [").append(mData.size()).append(']');
        }
        // The text is appended only when present, since readString can yield null.
        if (mDataAsString != null) {
            stringBuilder.append(" : ").append(mDataAsString);
        }
        return stringBuilder.toString();
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        // The field order written here must match the read order in the Parcel constructor:
        // symbology, then the data list, then the string.
        mSymbology.writeToParcel(dest, flags);
        dest.writeList(mData);
        dest.writeString(mDataAsString);
    }

    private ScanResult(final Parcel in) {
        mSymbology = Symbology.CREATOR.createFromParcel(in);
        mData = new ArrayList<>();
        // writeList stores each element as a byte array, and readList rebuilds them into the new
        // list.
        in.readList(mData, byte[].class.getClassLoader());
        mDataAsString = in.readString();
    }
}
