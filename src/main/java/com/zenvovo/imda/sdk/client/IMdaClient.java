package com.zenvovo.imda.sdk.client;

import com.zenvovo.imda.sdk.client.callbacks.IMdaEventListener;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.models.IMdaUserIdentity;

/**
 * A connection to the Mobile Desktop Agent.
 */
public interface IMdaClient {
    void connect(IMdaServiceConnectionListener listener);

    void disconnect();

    boolean isConnected();

    int getServerApiVersion() throws MdaSdkException;

    void subscribeForMdaEvents(IMdaEventListener listener) throws MdaSdkException;

    IMdaUserIdentity getUserIdentity() throws MdaSdkException;
}
