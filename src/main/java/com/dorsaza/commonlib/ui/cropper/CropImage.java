package com.dorsaza.commonlib.ui.cropper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the image cropper and reads its result. The cropper lets the user pick an image, cuts it
 * to the requested aspect ratio and size, and returns the saved file.
 */
public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    /** Authority of the app's FileProvider, set by callers; the cropped file comes back as a file URI. */
    public static String mstrFileProvider = null;

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * @return the result the cropper returned in data, or null when data holds none.
     */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        return data == null ? null : (CropImageView.CropResult) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT);
    }

    /**
     * Options of one crop, and the start of the cropper with them.
     */
    public static final class ActivityBuilder {

        public final Bundle options = new Bundle();

        public final ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.options.putString("guidelines", guidelines.name());
            return this;
        }

        public final ActivityBuilder setActivityTitle(CharSequence title) {
            this.options.putCharSequence("activityTitle", title);
            return this;
        }

        public final ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            this.options.putInt("aspectRatioX", aspectRatioX);
            this.options.putInt("aspectRatioY", aspectRatioY);
            return this;
        }

        public final ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            this.options.putString("cropShape", cropShape.name());
            return this;
        }

        public final ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            this.options.putCharSequence("cropMenuCropButtonTitle", title);
            return this;
        }

        public final ActivityBuilder setRequestedSize(int width, int height) {
            this.options.putInt("requestedWidth", width);
            this.options.putInt("requestedHeight", height);
            return this;
        }

        public final ActivityBuilder setCropMenuCropButtonIcon(int drawableResource) {
            this.options.putInt("cropMenuCropButtonIcon", drawableResource);
            return this;
        }

        public final void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(CROP_IMAGE_EXTRA_OPTIONS, this.options);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
