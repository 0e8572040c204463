package app.style;

/**
 * Why taking, storing or showing a picture for an attachment failed.
 */
public enum ImageError {
    CAN_NOT_TAKE_PIC,
    MISSING_CAMERA_PERMISSION,
    PICTURE_ERROR,
    CAN_NOT_MAKE_THUMBNAIL,
    FILE_TOO_LARGE,
    SIZE_TOO_LARGE,
    STORAGE_CREATE_FILE_FAILURE,
    UNKNOWN
}
