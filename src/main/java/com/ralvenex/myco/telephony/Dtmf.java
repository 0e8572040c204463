package com.ralvenex.myco.telephony;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

/**
 * <p>
 * Provides access to DTMF tones used for the following activities.
 * <ul>
 *     <li>
 *         Send DTMF tones
 *         <p>This requires the
 *             <code>com.ralvenex.myco.permission.SEND_DTMF</code> permission.
 *         </p>
 *     </li>
 * </ul>
 * </p>
 */

public final class Dtmf {
    /**
     * Broadcast action for sending DTMF tones via the Dialer app
     */
    public static final String ACTION_SEND_DTMF = "com.ralvenex.myco.telephony.action.SEND_DTMF";

    /**
     * <code>extra</code> that references the string representation of a sequence of DTMF tones
     */
    public static final String EXTRA_DTMF_TONES = "com.ralvenex.myco.telephony.extra.tones";

    /**
     * Make the default <i>private</i> to prevent class instantiation
     */
    private Dtmf() {
    }


    /**
     * Sends a sequence of DTMF tones via the Dialer app.
     *
     * @param context context which sends the request
     * @param tones   sequence of tones to be played
     */

    @RequiresPermission("com.ralvenex.myco.permission.SEND_DTMF")
    public static void sendDtmf(@NonNull Context context, @NonNull String tones) {
        // The receiving package follows the Android version, as for the other telephony requests.
        Intent intent = new Intent(ACTION_SEND_DTMF);
        intent.setPackage(PackageResolver.getTargetPackageName());
        // The tone string is passed as is. This class does not check its characters or its length.
        intent.putExtra(EXTRA_DTMF_TONES, tones);
        // The result is not reported back, and there is no callback.
        context.sendBroadcast(intent);

    }
}
