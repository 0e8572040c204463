package com.zenvovo.imda.sdk.client.callbacks;

import com.zenvovo.imda.sdk.common.MdaEvent;

/**
 * Hears the events of the Mobile Desktop Agent.
 */
public interface IMdaEventListener {
    void onMdaEvent(MdaEvent event);
}
