package privacy;

/**
 * Told by the alarm module when the user's session is refreshed and when its status changes.
 */
public interface CameraPrivacyListener {
    void onSessionRefreshed();

    void onStatusChanged();
}
