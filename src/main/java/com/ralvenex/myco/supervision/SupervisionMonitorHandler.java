package com.ralvenex.myco.supervision;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Supervision Monitor Handler, forwarding supervision callbacks to the application's listener.
 *
 * @see SupervisionMonitorService
 */
public class SupervisionMonitorHandler extends ISupervisee.Stub
{
	private final Context mContext;
	private final SupervisionListener mListener;

	/**
	 * Construct with the specified context and the listener specified by the application. The listener may be null,
	 * in which case supervision callbacks are ignored.
	 *
	 * @param context the context passed to the listener
	 * @param listener the listener to notify, or null
	 */
	public SupervisionMonitorHandler(@NonNull Context context, @Nullable SupervisionListener listener)
	{
		mContext = context;
		mListener = listener;
	}

	/**
	 * Notifies the listener that supervision has started. The listener is specified in the AndroidManifest by the client
	 * application, as in the snippet below. May be null if the client has not declared a SupervisionListener.
	 *
	 * <pre>{@code <application>
	 *    <meta-data android:name="com.ralvenex.myco.supervision.SUPERVISION_LISTENER" android:value="your.custom.class"/>
	 *     ...
	 * </application>}</pre>
	 *
	 * @see SupervisionListener
	 * @see Context
	 */
	@Override public void onSupervisionStarted()
	{
		// The listener is null when the manifest declares none or it failed to instantiate. The
		// binder call still returns normally.
		if(mListener!=null){
			// For a remote caller this runs on a binder thread, not the main thread.
			mListener.onSupervisionStarted(mContext);
		}
	}
}
