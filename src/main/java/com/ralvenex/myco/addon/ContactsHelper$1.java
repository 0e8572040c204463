/*
 * A ResultReceiver built with a null Handler, so results are delivered on the thread that sends
 * them.
 */
package com.ralvenex.myco.addon;

import android.os.Bundle;
import android.os.ResultReceiver;

final class ContactsHelper$1 extends ResultReceiver {

    @Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
        throw new RuntimeException("stub");
 	}

    protected ContactsHelper$1() {
        super(null);
    }
}
