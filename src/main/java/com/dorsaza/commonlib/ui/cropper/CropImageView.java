package com.dorsaza.commonlib.ui.cropper;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The cropper's options and the result of a crop.
 */
public final class CropImageView {

    private CropImageView() {
    }

    /** When the crop guidelines show. */
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    /** Shape of the crop window. */
    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    /**
     * A finished crop: the saved image, or the error that stopped it.
     */
    public static class CropResult implements Parcelable {

        public static final Creator<CropResult> CREATOR = new Creator<CropResult>() {
            @Override
            public CropResult createFromParcel(Parcel in) {
                Uri uri = in.readParcelable(Uri.class.getClassLoader());
                Exception error = (Exception) in.readSerializable();
                return new CropResult(uri, error);
            }

            @Override
            public CropResult[] newArray(int size) {
                return new CropResult[size];
            }
        };

        private final Uri uri;
        private final Exception error;

        public CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public final Uri getUri() {
            return this.uri;
        }

        public final Exception getError() {
            return this.error;
        }

        public final boolean isSuccessful() {
            return this.error == null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.uri, flags);
            dest.writeSerializable(this.error);
        }
    }
}
