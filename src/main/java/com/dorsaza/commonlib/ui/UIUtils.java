/*
 * Static helpers: a thread-safe view ID counter and a check of which network types the
 * ConnectivityManager reports.
 */
package com.dorsaza.commonlib.ui;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.concurrent.atomic.AtomicInteger;

public class UIUtils {
	private static final AtomicInteger mintNextGeneratedId = new AtomicInteger(1);

	public static int generateViewId() {

		// Compare-and-set loop: if another thread changed the counter between get and set, retry
		// with its new value. At 0x00FFFFFF it returns that value and stores 1.
		for (;;) {
			final int intResult = mintNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int intNewValue = intResult + 1;

			if (intNewValue > 0x00FFFFFF) {
				intNewValue = 1; // Roll over to 1, not 0.
			}

			if (mintNextGeneratedId.compareAndSet(intResult, intNewValue)) {
				return intResult;
			}
		}
	}

	public static int getUMSBarViewMode(final Context context) {
		ConnectivityManager objWifiMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isWifiConnected = (objWifiMgr != null && objWifiMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null);
		ConnectivityManager objMobileDataMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isMobileConnected = (objMobileDataMgr != null && objMobileDataMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null);

		// Returns 0 when both Wi-Fi and mobile entries exist, 2 when the Wi-Fi entry is missing,
		// and 1 when only Wi-Fi exists.
		if (isWifiConnected && isMobileConnected) {
			return 0;
		}
		else {
			if (!isWifiConnected) {
				return 2;
			} else {
				return 1;
			}
		}
	}
}
