package com.dorsaza.commonlib.ui;

/**
 * UMSBarTimeReceiver calls this on each ACTION_TIME_TICK with the current wall clock time.
 */
public interface IUMSBarTimeReceiver {
	// Note: timestamp is in seconds units
	void onTimeChange(long lngTimeStampSeconds);
}
