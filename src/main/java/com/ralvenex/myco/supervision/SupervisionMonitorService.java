package com.ralvenex.myco.supervision;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Bound service exposing an {@link ISupervisee} binder to the supervisor. Supervision callbacks are forwarded to the
 * SupervisionListener declared in the application manifest meta-data.
 */
public class SupervisionMonitorService extends Service
{
	private SupervisionMonitorHandler mSupervisionMonitorHandler; // Monitor adapting interface
	@VisibleForTesting static final String SUPERVISION_LISTENER_KEY = "com.ralvenex.myco.supervision.SUPERVISION_LISTENER";
	private static final String LOG_TAG = "MonitorService";

	/**
	 * Inspects the application metadata to instantiate the supervision listener specified under the
	 * "com.ralvenex.myco.supervision.SUPERVISION_LISTENER" meta-data field.
	 *
	 * @return the registered supervision listener, if any
	 *
	 * @see SupervisionListener
	 */
	@SuppressWarnings("SameReturnValue") @VisibleForTesting
	@Nullable public SupervisionListener createSupervisionListener()
	{
		// Starts as an empty string so the error log has a value when getApplicationInfo fails
		// before the key is read.
		String supervisionListenerClass = "";
		try{
			// Fetch the client class meta-data located within the manifest application tag.
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(),
																					 PackageManager.GET_META_DATA);
			// With no meta-data block at all, the method returns null without logging.
			if(applicationInfo!=null&&applicationInfo.metaData!=null){
				supervisionListenerClass = applicationInfo.metaData.getString(SUPERVISION_LISTENER_KEY);
				// Covers both a missing key (null) and an empty value.
				if(TextUtils.isEmpty(supervisionListenerClass)){ // A log just warns you that this is an optional interface
					Log.i(LOG_TAG, "No "+SUPERVISION_LISTENER_KEY
							+" meta-data defined in manifest. Client will NOT receive supervision callbacks.");
					return null;
				}
				// The class needs a public no-argument constructor. Otherwise
				// NoSuchMethodException is logged and null is returned.
				Constructor<?> ctor = Class.forName(supervisionListenerClass).getConstructor();
				// A class that does not implement SupervisionListener throws ClassCastException,
				// which is caught below.
				return SupervisionListener.class.cast(ctor.newInstance());
			}
		}catch(InstantiationException | InvocationTargetException | NoSuchMethodException | PackageManager.NameNotFoundException | IllegalAccessException | ClassNotFoundException | ClassCastException e){
			Log.e(LOG_TAG,
				  "Failed to instantiate class \""+supervisionListenerClass+"\"\n\n"+e.getMessage());
		}
		return null;
	}

	/**
	 * Creates the binder handler, with the listener declared in the manifest.
	 *
	 * @return a new supervision monitor handler
	 */
	@VisibleForTesting public SupervisionMonitorHandler createSupervisionMonitorHandler()
	{
		return new SupervisionMonitorHandler(this, createSupervisionListener());
	}

	/**
	 * Called when a client binds to the supervision monitor service.
	 *
	 * @see Service#onBind
	 */
	@Nullable @Override public IBinder onBind(Intent intent)
	{
		// Every binding client gets the same handler, built in onCreate.
		return mSupervisionMonitorHandler;
	}

	/**
	 * Called when the service is created; builds the handler that will serve binding clients.
	 *
	 * @see Service#onCreate
	 */
	@Override public void onCreate()
	{
		super.onCreate();
		// The listener is instantiated once per service instance, not once per bind.
		mSupervisionMonitorHandler = createSupervisionMonitorHandler();
	}

	/**
	 * Called when the service is destroyed; releases the handler.
	 *
	 * @see Service#onDestroy
	 */
	@Override public void onDestroy()
	{
		// Drops the handler and, with it, the listener and the service context.
		mSupervisionMonitorHandler = null;
		super.onDestroy();
	}
}
