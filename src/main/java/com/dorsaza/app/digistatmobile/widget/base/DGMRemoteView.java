package com.dorsaza.app.digistatmobile.widget.base;

import app.archive.Logger2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import java.lang.ref.WeakReference;

/**
 * RemoteViews bound to one widget id. It keeps only a weak reference to the context.
 */
public class DGMRemoteView extends RemoteViews {
    private static final String TAG="DGMRemoteView";
    /**
     * get() returns null once the context has been collected.
     */
    public final WeakReference<Context>    contextRef;
    public final int                       widgetId;


    /**
     * Instantiates a new Remote views.
     *
     * @param c          the Context which is used to get the PackageName of application
     * @param layoutId   the resource ID of the layout file
     * @param appWidgetId the appWidgetId of the app
     */
    public DGMRemoteView(Context c, int layoutId, int appWidgetId) {
        super(c.getPackageName(), layoutId);
        contextRef = new WeakReference<>(c);
        this.widgetId =     appWidgetId;
    }

    //
    // PUBLIC
    //
    public final void bindClickListener(DGMAppWidgetProvider appWidgetProvider, int viewId) {
        Logger2.verbose(TAG, String.format("setOnClickListener: widgetId=%d, viewId=%d, class=%s, context=%s",
                widgetId, viewId, appWidgetProvider.getClass().getSimpleName(), contextRef.get().getClass().getSimpleName() ) );
        Intent intent = DGMAppWidgetProvider.createIntent( contextRef.get(), appWidgetProvider.getClass(), widgetId );
        if ( intent == null ) {
            Logger2.warn(TAG, "setOnClickListener: WARN: intent is null!");
            return;
        }
        // The per-view action keeps the PendingIntents distinct. Intent matching ignores extras,
        // so with the same action and request code 0, every view would share one PendingIntent and
        // one viewId.
        intent.setAction(String.format("%s_%d", DGMAppWidgetProvider.ACTION_ONCLICK, viewId));
        intent.putExtra( DGMAppWidgetProvider.EXTRA_WIDGET_CLICKED_VIEW_ID, viewId );
        PendingIntent pending ;
        // If app target SDK 31 is running on an Android S or newer device, you must specify one of the mutability flags: PendingIntent#FLAG_IMMUTABLE or PendingIntent#FLAG_MUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pending =
                    PendingIntent.getBroadcast(contextRef.get(),
                            0,
                            intent,
                            PendingIntent.FLAG_MUTABLE);
        } else {
            // Below Android S no mutability flag is required.
            pending = PendingIntent.getBroadcast(contextRef.get(), 0, intent, 0);
        }
        setOnClickPendingIntent( viewId, pending );
    }
}
