/*
 * Base widget provider that turns incoming broadcasts into calls to overridable hooks and keeps
 * per-provider state in DGMWidgetManager, keyed by the subclass's simple name, instead of in
 * fields. onReceive reads the widget id and extras and stores any error description as the
 * provider's module label. It then routes options changes to onUpdate, data-change broadcasts to
 * handleDataChange and click broadcasts to onWidgetClick, before handing the intent to the
 * framework. Click intents come from createIntent, whose ACTION_ONCLICK action DGMRemoteView
 * extends with a view-id suffix. isErrorMode and isInitialized read the stored label and flag
 * back, and markInitialized sets the flag.
 */
package com.dorsaza.app.digistatmobile.widget.base;

import app.widget.DGMWidgetManager;

import app.archive.Logger2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("unused")
public class DGMAppWidgetProvider extends AppWidgetProvider {
    // private constants
    private static final String TAG="DGMAppWidgetProvider";
    /**
     * Returns null for an invalid id, so callers must check the result. The bare ACTION_ONCLICK
     * set here reaches onReceive with view id 0 unless a suffix is added later.
     */
    static public Intent createIntent( @NonNull Context context,
                                       @NonNull Class cls,
                                       int appWidgetId) {
        if( appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Logger2.warn(TAG, "createIntent: WARN: invalid appWidgetId");
            return null;
        }
        Logger2.verbose(TAG, String.format(Locale.getDefault(),"createIntent: appWidgetId=%d, widgetProvider=%s",
                appWidgetId, cls.getSimpleName()));

        Intent intent = new Intent(context, cls);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setAction(ACTION_ONCLICK);
        return intent;
    }

    //
    // BASE METHODS
    //
    /**
     * handle data change:
     *      update widget data
     *
     * @param intent    Intent intent
     * @param context   Context
     * @param appWidgetId appWidgetId
     */
    public void handleDataChange(Intent intent, final Context context, final int appWidgetId ) {
        // Base version only logs; onReceive calls it only for ACTION_ONDATA_CHANGE with a valid
        // widget id.
        Logger2.verbose(TAG, String.format(Locale.getDefault(), "handle_on_data_change: {%s} appWidgetId=%d, isErrorMode=%s, hashCode=@%s",
                     getClass().getSimpleName(), appWidgetId, isErrorMode(context), hashCode() ) );
    }

    public void onWidgetClick(Context context, int widgetId, int clickedViewId, int viewId) {
       // Base version only logs. viewId is the number parsed from the action suffix and
       // clickedViewId the value of the clicked-view extra; DGMRemoteView sets both to the same
       // id.
       Logger2.verbose(TAG, String.format( Locale.getDefault(), "onClick: widgetId=%d, viewId=%d, context=%s", widgetId, viewId, context ));
    }

    //
    // PUBLIC OVERRIDE
    //
    @Override
    public void onUpdate(
            @NonNull Context context,
            @NonNull AppWidgetManager appWidgetManager,
            @NonNull int[] appWidgetIds ) {
        Logger2.verbose(TAG, "onUpdate: {"+getClass().getSimpleName()+
                        "} isInitialized=" + isInitialized(context) +
                        ", isErrorMode=" + isErrorMode(context) +
                        ", hashCode=@" + hashCode());
    }

    @Override
    public void onDisabled(@NonNull Context context) {
        Logger2.debug(TAG, "onDisabled: {"+getClass().getSimpleName()+"}");
        super.onDisabled(context);
    }
    @Override
    public void onEnabled(@NonNull Context context) {
        Logger2.debug(TAG, "onEnabled: {"+getClass().getSimpleName()+"}");
        super.onEnabled(context);
    }

    @Override
    public void onReceive(@NonNull Context context,
                          @NonNull Intent intent) {
        // A missing action becomes "", so the switch and the string checks below never see null.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "";

        final String className = getClass().getSimpleName();
        final boolean isInitialized = isInitialized(context);
        final int hashCode = hashCode();
        Logger2.verbose(TAG, new StringBuilder("onReceive: {").append(className).append("} action=").append(action).append(", isInitialized=").append(isInitialized) .append(", hashCode=@").append(hashCode).toString());

        AppWidgetManager gm  = AppWidgetManager.getInstance(context);
        // A missing id yields INVALID_APPWIDGET_ID, which only the data-change branch rejects; the
        // click branch passes it on unchanged.
        int widgetManagerId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        int widgetClickedViewId = intent.getIntExtra( DGMAppWidgetProvider.EXTRA_WIDGET_CLICKED_VIEW_ID, 0);
        int widgetIndex = intent.getIntExtra( DGMAppWidgetProvider.EXTRA_WIDGET_CLICKED_VIEW_ID, 0);
        String onErrorDesc = intent.getStringExtra(EXTRA_WIDGET_ONERROR_DESC);
        int onErrorCode = intent.getIntExtra(EXTRA_WIDGET_ONERROR_CODE, 0);

        // The error mode logged here is read before this intent's description is stored below.
        Logger2.debug(TAG, String.format(Locale.getDefault(), "onReceive: {%s} error=%d/%s ---- isErrorMode: %s", getClass().getSimpleName(), onErrorCode, onErrorDesc, !DGMWidgetManager.getInstance(context).getModuleLabel(this.getClass()).isEmpty() ));
        if ( onErrorDesc != null ) {
            // store the error description for this provider
            DGMWidgetManager widgetManager = DGMWidgetManager.getInstance(context);
            String providerName = this.getClass().getSimpleName();
            Logger2.verbose("a", "setErrorMode: {" + providerName + "} " + onErrorDesc);
            // Overwrites any earlier description for this provider. An intent without the extra
            // leaves the stored label untouched, so error mode lasts until the label is replaced.
            widgetManager.moduleLabels.put(providerName, onErrorDesc);
        }
        
        switch ( action ) {
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE: // android.appwidget.action.APPWIDGET_UPDATE
                break;
            case AppWidgetManager.ACTION_APPWIDGET_DELETED:
                break;
            case AppWidgetManager.ACTION_APPWIDGET_DISABLED:
                break;
            case AppWidgetManager.ACTION_APPWIDGET_ENABLED:
                break;
            case AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED:
                // An options change is handled as an update of just that one widget;
                // super.onReceive still runs afterwards.
                int[] appWidgetIds = new int[] { widgetManagerId };
                onUpdate(context, gm, appWidgetIds);
                break;
        }

        // our action
        if ( action.equals(ACTION_ONDATA_CHANGE)) {
            // An invalid id returns from the whole method here, so super.onReceive is skipped for
            // such intents.
            if ( widgetManagerId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                Logger2.warn(TAG, "onReceive::ACTION_ONDATA_CHANGE: WARN: invalid appWidgetId");
                return;
            }

            handleDataChange(intent, context, widgetManagerId);
        }

        // startsWith matches both the bare action and the suffixed form built by DGMRemoteView.
        if ( action.startsWith(ACTION_ONCLICK) ) {
            int viewId = 0;
            // The view id is the text after the last underscore: "…ACTION_ONCLICK_42" gives 42,
            // while the bare action ends in "ONCLICK", fails to parse and gives 0.
            String[] parts = action.split("_");
            if (parts.length > 1) {
                // last part
                String lastOne = parts[parts.length - 1];
                try{
                    viewId = Integer.parseInt(lastOne);
                } catch (Exception e) {
                    viewId = 0;
                }
            }
            Logger2.verbose("a", String.format(Locale.getDefault(), "extractViewIdFromAction: action=%s, viewId=%d", action, viewId));

            // A nonzero id is dispatched directly, while id 0 is dispatched only for the exact
            // bare action. A suffixed action with a zero or non-numeric suffix therefore calls no
            // hook.
            if ( viewId != 0) {
                onWidgetClick(context, widgetManagerId, widgetClickedViewId, viewId);
            } else if ( action.equals(ACTION_ONCLICK) ) {
                Logger2.verbose(TAG, String.format(Locale.getDefault(), "onReceive: widgetId=%d, viewIndex=%d", widgetManagerId, widgetClickedViewId ));
                onWidgetClick(context, widgetManagerId, widgetClickedViewId, viewId);
            }
        }

        // The framework part then dispatches its standard actions, such as APPWIDGET_UPDATE to
        // onUpdate.
        super.onReceive(context, intent);
    }

    /**
     * Error mode comes from the provider's stored error description (its module label) being
     * non-empty.
     */
    public final boolean isErrorMode(final Context context) {
        return ! DGMWidgetManager.getInstance(context).getModuleLabel(this.getClass()).isEmpty();
    }

    public final boolean isInitialized(final Context context) {
        DGMWidgetManager widgetManager = DGMWidgetManager.getInstance(context);
        String providerName = this.getClass().getSimpleName();
        HashMap initializedMap = widgetManager.initializedMap;
        // A provider name absent from the map counts as not initialized; a stored value is cast
        // from the raw map to Boolean.
        if ( initializedMap.containsKey(providerName) ) {
            return (Boolean) initializedMap.get(providerName);
        }
        return false;
    }
    public final void markInitialized(final Context context) {
        DGMWidgetManager widgetManager = DGMWidgetManager.getInstance(context);
        String providerName = this.getClass().getSimpleName();
        Logger2.verbose("a", "setInitialized: {" + providerName + "} true");
        // Only TRUE is ever written, and no method of this class resets the flag.
        widgetManager.initializedMap.put(providerName, Boolean.TRUE);
    }

    //
    // STATIC COSTANT
    //
    static public final String ACTION_ONDATA_CHANGE="com.dorsaza.app.digistatmobile.widget.APPWIDGET_ONDATA_CHANGE";
    static public final String ACTION_ONCLICK="com.dorsaza.app.digistatmobile.widget.ACTION_ONCLICK";
    static public final String EXTRA_WIDGET_CLICKED_VIEW_ID = ".WidgetClickedViewId";
    static public final String EXTRA_WIDGET_ONERROR_DESC = ".WidgetOnErrorDesc";
    static public final String EXTRA_WIDGET_ONERROR_CODE = ".WidgetOnErrorCode";
}
