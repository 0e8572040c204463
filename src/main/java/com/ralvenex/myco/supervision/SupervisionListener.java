package com.ralvenex.myco.supervision;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * A supervision listener is called when the supervisor application has started supervising this application.
 *
 * <p>A client application declares its implementation in the manifest meta-data read by
 * {@link SupervisionMonitorService}.
 */
public interface SupervisionListener
{
	/**
	 * Called when supervision of the application has started.
	 *
	 * @param context the context of the supervision monitor service
	 *
	 * @see Context
	 */
	void onSupervisionStarted(@NonNull Context context);
}
