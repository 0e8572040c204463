package app.service.helper;

import app.error.ErrorInfo;

/**
 * The helper casts internalListener to this type before every call, so that activity must
 * implement it.
 */
public interface ConnectionListener {

    /**
     * Triggers when connection to the service is completed.
     */
    void onServiceBound(ErrorInfo error);


    /**
     * Triggers when the service is disconnected or unbound.
     *
     * @param
     * error The error, or null after a regular unbind
     */
    void onServiceUnbound(ErrorInfo error);


    void onServiceBoundCheckConnection();
}
