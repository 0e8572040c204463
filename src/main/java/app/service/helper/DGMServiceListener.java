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

    void onConnecting();

    void onConnected();

    // Called when the service gets disconnected.
    void onDisconnected(final ErrorInfo error);

    void onAnonymizeStatusChange(boolean isAnonymizeActive);

    void onModuleBadgesUpdated();
    void onSessionExpired();

    void onPatientFormatChange();
    void onAutoEnableMyPatientsChange(String patientUid);

    void onDISLabelChange();
    /**
     * BooleanStatusTask passes its value here unchanged.
     */
    void onShowDISLabelChange(boolean hide);

    void onNavigationConfigChange();
    void onShowRackVisibilityChange();
    void onMyPatientModeChange();
    void onShareModeChange(String mode);

    void onSessionCleared();

    // Receiver of the requestToast
    void onToastRequested(String message);

    void onBootstrapCompleted();

    void onNetworkReliabilityChange(long latencyMs, boolean isReliable);

    void onEnableAvailabilityChange(boolean isEnableAvailable);

    void onWebApiConfigurationCompleted();
}
