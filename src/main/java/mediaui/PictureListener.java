package mediaui;

import android.graphics.Bitmap;

/**
 * Receives the picture that the camera has taken; the bitmap is null when none could be made.
 */
public interface PictureListener {

    void onPictureTaken(Bitmap bitmap);
}
