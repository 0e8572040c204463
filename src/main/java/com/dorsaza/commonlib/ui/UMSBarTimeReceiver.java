/*
 * Bridges the system minute tick to an IUMSBarTimeReceiver: startTracking registers for
 * ACTION_TIME_TICK on the stored context, each tick passes the current time in whole seconds to
 * the listener, and stopTracking unregisters and then clears both context and listener.
 */
package com.dorsaza.commonlib.ui;

import app.archive.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class UMSBarTimeReceiver extends BroadcastReceiver {

	private static final String TAG = "UMSBarTimeReceiver";
	private Context mobjContext = null;
	private IUMSBarTimeReceiver mobjListener;

	public UMSBarTimeReceiver(final Context ctx, IUMSBarTimeReceiver objListener) {
		mobjListener = objListener;
		setContext(ctx);
	}

	private Context getContext() {
		return mobjContext;
	}

	private void setContext(Context objContext) {
		mobjContext = objContext;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are ignored; a tick arriving after teardown finds no listener and only
		// logs.
		if ((intent != null) && (intent.getAction() != null) && (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0)) {
			if (mobjListener == null) {
				Logger2.warn(TAG, "onReceive: WARN: no listener attached");
				return;
			}

			mobjListener.onTimeChange(System.currentTimeMillis() / 1000L /* in seconds */);

		}
	}

	public void startTracking() {
		getContext().registerReceiver(this, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	public void stopTracking() {
		getContext().unregisterReceiver(this);

		teardown();
	}

	public void teardown() {
		setContext(null);
		mobjListener = null;
	}
}
