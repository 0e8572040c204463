package privacy;

import records.CameraConfig;

/**
 * Told by the webcam module when a bed's camera is added or removed, when the privacy mode
 * changes and whether privacy is on for a camera.
 */
public interface CameraPrivacyListener {
    void onConfigAdded(CameraConfig config);

    void onConfigRemoved(CameraConfig config);

    void onPrivacyModeChanged(boolean enabled);

    void setPrivacyStatus(CameraConfig config, boolean privacyOn);
}
