/*
 * Uncaught-exception handler that records a crash analytics event tagged with the exception's
 * class name and resets the recorder. It then asks the app to store the exception and passes it on
 * to the wrapped default handler. Both app and defaultHandler are public fields the caller sets;
 * app may be null, but defaultHandler must be set before the handler is installed.
 */
package com.dorsaza.commonlib.exception;

import app.analytics.events.AnalyticsEvent;
import app.analytics.recorder.EventRecorder;
import app.dialog.ContextHolderBase;
import app.faults.ErrorMode;

import android.content.Context;

import com.dorsaza.app.digistatmobile.DGMApp;
import com.dorsaza.commonlib.analytics.model.Event;
import com.dorsaza.commonlib.analytics.schema.Tag;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashReportHandler extends ContextHolderBase implements Thread.UncaughtExceptionHandler {

	public DGMApp app;
	public Thread.UncaughtExceptionHandler defaultHandler;

	public CrashReportHandler(Context ctx)
	{
		super(ctx);
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {

		// The field is read once so the null check and storeException call below use the same
		// value.
		DGMApp currentApp = app;

		try {
			Event event = new AnalyticsEvent(ErrorMode.CRASH);
			event.addTag(Tag.NAME, ex.getClass().getSimpleName());

			EventRecorder.recordEvent(event);
			EventRecorder.reset();
		}
		finally {
			StringWriter w = new StringWriter();
			PrintWriter pw = new PrintWriter(w);
			ex.printStackTrace(pw);
            String exceptionString = w.toString();

			pw.close();

			if (currentApp != null) {
				// The throwable is wrapped as the cause of a new Exception before being stored.
				currentApp.storeException(new Exception(ex));
			}
			// hands the exception on to the wrapped handler
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
