/*
 * Declares the callbacks the service makes on its bound activity for connection, session,
 * configuration, user and device events. Most are default no-ops, so an implementer only supplies
 * the abstract ones, which cover connection progress, bootstrap and web configuration completion,
 * network reliability, enable availability and the patient, label, share and anonymize settings.
 * Helper tasks in this package cast the service's boundActivity field to this type and invoke one
 * method per run.
 */
package app.service.helper;

import app.error.ErrorInfo;

import java.util.Map;

/**
 * Notifications that DGMService sends to its bound activity.
 */

public interface DGMServiceListener {

    default void onOnlineStateChanged(boolean isOnline) {
    }

    default void onUserChanged() {
    }

    /**
     * ListenerCallTask passes its timestamp field as elapsed and its flag as isReclaimable.
     */
    default void onElapsedUpdate(long elapsed, boolean isReclaimable) {
    }

    void onConnected();

    // Called when the service gets disconnected.
    void onDisconnected(final ErrorInfo error);

    void onAnonymizeStatusChange(boolean isAnonymizeActive);

    default void onModuleBadgesUpdated() {
    }
    default void onSessionExpired() {
    }

    void onPatientFormatChange();
    void onAutoEnableMyPatientsChange(String patientUid);

    void onDISLabelChange();
    /**
     * BooleanStatusTask calls this for every mode other than 0 and 1, passing its boolean value.
     */
    void onShowDISLabelChange(boolean hide);

    default void onNavigationConfigChange() {
    }
    default void onShowRackVisibilityChange() {
    }
    default void onMyPatientModeChange() {
    }
    void onShareModeChange(String mode);

    default void onSessionCleared() {
    }

    // Receiver of the requestToast
    default void showMessage(String message) {
    }

    void onConnecting();
    default void onReconnecting() {
    }
    default void onReconnectAttempt() {
    }
    void onBootstrapCompleted();
    void onWebApiConfigurationCompleted();
    void onNetworkReliabilityChange(long latencyMs, boolean isReliable);
    void onEnableAvailabilityChange(boolean isEnableAvailable);
    default void onUserUniteAssignmentsUpdated(Map userUniteAssignments) {
    }
    default void onEmptyEvent() {
    }
    default void refresh() {
    }

    default void updateUserUniteAssignmentsReceived(Map userUniteAssignments) {
    }
    default void onSettingAvailabilityChanged() {
    }
    default void onNetworkStatus() {
    }
    default void onBatteryRegular(int value) {
    }
    default void onRxRegular() {
    }
    default void onTxRegular() {
    }
}
