// Stand-in for the Mobile Desktop Agent SDK: a device without the agent, whose clients never connect.
package com.zenvovo.imda.sdk;

import android.content.Context;

import com.zenvovo.imda.sdk.client.IMdaClient;
import com.zenvovo.imda.sdk.client.callbacks.IMdaEventListener;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.models.IMdaUserIdentity;

/**
 * Entry point of the Mobile Desktop Agent SDK: its version and its clients.
 */
public final class MdaSdk {

    public static final int VERSION = 1;

    private MdaSdk() {
    }

    public static int getVersion() {
        return VERSION;
    }

    public static IMdaClient createClient(Context context) {
        return new Client();
    }

    /**
     * A client whose agent is absent: each connect fails and each request throws.
     */
    static final class Client implements IMdaClient {

        @Override
        public final void connect(IMdaServiceConnectionListener listener) {
            listener.onConnectionFailed(MdaSdkResult.failure);
        }

        @Override
        public final void disconnect() {
        }

        @Override
        public final boolean isConnected() {
            return false;
        }

        @Override
        public final int getServerApiVersion() throws MdaSdkException {
            throw new MdaSdkException("Not connected to the Mobile Desktop Agent", MdaSdkResult.failure);
        }

        @Override
        public final void subscribeForMdaEvents(IMdaEventListener listener) throws MdaSdkException {
            throw new MdaSdkException("Not connected to the Mobile Desktop Agent", MdaSdkResult.failure);
        }

        @Override
        public final IMdaUserIdentity getUserIdentity() throws MdaSdkException {
            throw new MdaSdkException("Not connected to the Mobile Desktop Agent", MdaSdkResult.failure);
        }
    }
}
