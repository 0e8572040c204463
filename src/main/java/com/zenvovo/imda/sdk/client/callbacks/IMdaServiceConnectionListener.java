package com.zenvovo.imda.sdk.client.callbacks;

import com.zenvovo.imda.sdk.common.MdaSdkResult;

/**
 * Hears whether a client reached the Mobile Desktop Agent.
 */
public interface IMdaServiceConnectionListener {
    void onConnected();

    void onConnectionFailed(MdaSdkResult mdaSdkResult);

    void onDisconnected();
}
