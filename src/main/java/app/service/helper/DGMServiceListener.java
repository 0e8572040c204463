package app.service.helper;

import app.error.ErrorInfo;

/**
 * Notifications that DGMService sends to its bound activity.
 */

public interface DGMServiceListener {

    void onOnlineStateChanged(boolean isOnline);

    void onUserChanged();

    /**
     * ListenerCallTask passes its timestamp as elapsed and its flag as isReclaimable.
     */
    void onElapsedUpdate(long elapsed, boolean isReclaimable);

    void onConnected();

    // Called when the service gets disconnected.
    void onDisconnected(final ErrorInfo error);

    void onAnonymizeStatusChanged(boolean isAnonymizeActive);

    void onModuleBadgesUpdated();
    void onSessionExpired();

    void onPatientFormatChanged();
    void onAutoEnableMyPatients(String patientUid);

    void onDISLabelChanged();
    /**
     * BooleanStatusTask passes its value here unchanged.
     */
    void onShowDISLabelChanged(boolean hide);

    void onNavigationConfigChanged();
    void onShowRackVisibilityChanged();
    void onMyPatientModeChanged();
    void onShareModeChanged(String mode);

    void onSessionCleared();

    // Receiver of the requestToast
    void onToastRequested(String message);
}
