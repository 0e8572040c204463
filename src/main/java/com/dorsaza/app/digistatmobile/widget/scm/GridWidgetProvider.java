/*
 * Drives the scm grid home-screen widget: it picks a layout from the widget's size, fills it from
 * the first item held by DGMWidgetManager and pushes it to AppWidgetManager. New data arrives
 * through handleDataChange, which stores the parceled item in the manager and then runs onUpdate
 * for that widget, unless a steady unreliable-system state makes it skip. onUpdate and
 * onAppWidgetOptionsChanged follow the same order: getRemoteViews, then setupRemoteViews, then
 * updateAppWidget. Only the widget id the manager matches to this class shows data, and the list
 * rows come from GridWidgetService.
 */
package com.dorsaza.app.digistatmobile.widget.scm;

import app.widget2.WidgetUpdateTask;

import app.archive.Logger2;

import app.motion.MotionUtils;

import app.widget.DGMWidgetManager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.dorsaza.app.digistatmobile.R;

import com.dorsaza.app.digistatmobile.widget.base.DGMAppWidgetProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import settings.QuareriaSettings;

public class GridWidgetProvider extends DGMAppWidgetProvider {

    /**
     * Last unreliable-system flag seen in a data intent. It is static so it outlives the provider
     * object, which Android creates anew for each broadcast; handleDataChange compares each new
     * intent against it to detect a change of state.
     */
    public static boolean s_bolIsSystemUnReliable = false;

    /**
     * Chooses the layout from the size the host reports. A zero or negative width or height
     * returns the wide layout at once. Otherwise the column count from
     * MotionUtils.computeStepCount picks the narrow layout for exactly one column and the wide one
     * for two or more; rows are computed only for the log.
     */
    public static RemoteViews getRemoteViews(Context context, int width, int height, int appWidgetId) {
        int rows;
        int columns;
        RemoteViews layout = null;

        if (width > 0 && height > 0) {
            rows = MotionUtils.computeStepCount(height);
            columns = MotionUtils.computeStepCount(width);
            Logger2.info("GridWidgetProvider", String.format(Locale.getDefault(), "getRemoteViews: appWidgetId=%d, area=%dx%d --> grid=%dx%d", appWidgetId, width, height, rows, columns));
        }
        else {
            Logger2.info("GridWidgetProvider", String.format(Locale.getDefault(), "getRemoteViews: appWidgetId=%d check size %dx%d!", appWidgetId, width, height));
            layout = new RemoteViews(context.getPackageName(), R.layout.scm_widget_wide);
            return layout;
        }

        if (columns >= 4)
            layout = new RemoteViews(context.getPackageName(), R.layout.scm_widget_wide);
        else if (columns == 3)
            layout = new RemoteViews(context.getPackageName(), R.layout.scm_widget_wide);
        else if (columns == 2)
            layout = new RemoteViews(context.getPackageName(), R.layout.scm_widget_wide);
        else if (columns == 1)
            layout = new RemoteViews(context.getPackageName(), R.layout.scm_widget_narrow);

        return layout;
    }

    @Override
    public final void handleDataChange(Intent data_intent, Context context, int appWidgetId) {
        super.handleDataChange(data_intent, context, appWidgetId);

        boolean isUnReliableStatusChanged;

        boolean bolCurrentUnReliableStatus = s_bolIsSystemUnReliable;
        // A missing extra reads as false, so an intent without it counts as reliable and can clear
        // a stored true.
        boolean bolNewUnReliableStatus = data_intent.getBooleanExtra(".GridWidget_Param_SystemUnreliable", false);

        // Example: stored false and intent true is a change, so this intent still refreshes the
        // widget into the unreliable view; a following intent that again says true is unchanged
        // and, once initialized, is skipped below.
        if (bolCurrentUnReliableStatus != bolNewUnReliableStatus)
            isUnReliableStatusChanged = true;
        else
            isUnReliableStatusChanged = false;

        Logger2.verbose("GridWidgetProvider", "isUnReliableStatusChanged: bolCurrentUnReliableStatus=" + s_bolIsSystemUnReliable + ", bolNewUnReliableStatus=" + bolNewUnReliableStatus + ", isStatusChanged=" + isUnReliableStatusChanged);

        if (isUnReliableStatusChanged == true)
            Logger2.info("GridWidgetProvider", "handle_on_data_change: isUnReliableStatusChanged! new status: " + DGMWidgetManager.getInstance(context).systemUnreliable);

        // aggiorna la variabile.
        s_bolIsSystemUnReliable = data_intent.getBooleanExtra(".GridWidget_Param_SystemUnreliable", false);

        // get item from passed intent.
        GridWidgetItem item = data_intent.getExtras() == null ? null : data_intent.getExtras().getParcelable(".GridWidgetItem");

        // Without an item the method stops before touching the manager or the views, but the flag
        // above is already saved.
        if (item == null) {
            Logger2.info("GridWidgetProvider", "handle_on_data_change: WARN: GridWidgetItem not found!");
            return;
        }

        // salva il dato passato all'interno del manager.
        DGMWidgetManager.getInstance(context).initData(appWidgetId, item);

        // check if system has became unreliable; if true, interrompe ogni altro aggiornamento da data-intent data, .. tranne -allineamento-.
        if (isInitialized(context) && s_bolIsSystemUnReliable && isUnReliableStatusChanged == false) {
            // Skipping needs all three conditions: a first onUpdate has completed, the system is
            // unreliable and the flag did not change. The item has already reached the manager
            // above, so a later refresh will show it.
            Logger2.debug("GridWidgetProvider", "handle_on_data_change: update skipped because system unreliable");
            return;
        }

        // forza il refresh.
        onUpdate(context, AppWidgetManager.getInstance(context), new int[]{appWidgetId});
    }

    /**
     * Runs the base click handling first, then lets the manager react to a tap on this widget id.
     */
    @Override
    public final void onWidgetClick(Context context, int appWidgetId, int clicked_view, int triggered_event) {
        super.onWidgetClick(context, appWidgetId, clicked_view, triggered_event);
        Logger2.debug("GridWidgetProvider", String.format(Locale.getDefault(), "onClick: appWidgetId=%d", appWidgetId));
        DGMWidgetManager.getInstance(context).onWidgetClicked(appWidgetId);
    }

    /**
     * Fills the given views for one widget from the first item in the manager's gridItems. The
     * list adapter and click templates are wired before any state check, so even a widget without
     * data, or one that is not the matched widget, keeps its list and tap handling. The visual
     * state is then chosen in this order: not the matched widget, no data, system unreliable,
     * badge above zero, badge -1, and anything else shown as offline.
     */
    public final void setupRemoteViews(Context context, int appWidgetId, RemoteViews remoteViews, int width, int height) {

        // An invalid id returns with the views untouched, so a caller that still applies them
        // sends the bare layout from getRemoteViews.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Logger2.warn("GridWidgetProvider", "setupRemoteViews: WARN: invalid appWidgetId");
            return;
        }

        Logger2.debug("GridWidgetProvider",String.format(Locale.getDefault(), "setupRemoteViews: appWidgetId=%s, remoteViews=%s, size=%dx%d", appWidgetId, remoteViews, width, height));

        // get data items.
        ArrayList<GridWidgetItem> lstItems = DGMWidgetManager.getInstance(context).gridItems;

        // Taken here only for the log below; it is read from the list again once the list is known
        // to be non-empty.
        GridWidgetItem objItem =  lstItems != null && lstItems.size() != 0 ? DGMWidgetManager.getInstance(context).gridItems.get(0) : null;

        // set up the collection widget by setting the remote adapter (GridRemoteViewsFactory)
        Logger2.verbose("GridWidgetService", String.format(Locale.getDefault(), "createIntent: widgetId: %d, %s, context=%s", appWidgetId, objItem, context));
        if (objItem == null)
            Logger2.warn("GridWidgetService", "createIntent: objItem data is null");

        Intent listViewIntent = new Intent(context, GridWidgetService.class);
        listViewIntent.setData(Uri.parse(listViewIntent.toUri(Intent.URI_INTENT_SCHEME)));
        listViewIntent.putExtra("appWidgetId", appWidgetId);
        // GridWidgetService gets this intent in onGetViewFactory and reads the widget id from the
        // appWidgetId extra.
        remoteViews.setRemoteAdapter(R.id.list, listViewIntent);

        // set up the empty (default) view of the list view, in case the collection widget runs into trouble.
        remoteViews.setEmptyView(R.id.list, R.id.list_empty);

        // set up pending intent for main button, to handle widget refreshing.
        Intent clickIntent = DGMAppWidgetProvider.createIntent(context, GridWidgetProvider.class, appWidgetId);

        // sdk >= 31 requires an explicit mutability flag.
        PendingIntent clickPendingIntentTemplate;
        // The template must be mutable where the flag exists because the host fills in each list
        // row's intent before sending it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        else
            clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setPendingIntentTemplate(R.id.list, clickPendingIntentTemplate);
        // The same broadcast is attached to the top layer, badge layer and root, so a tap outside
        // the list rows reaches the provider the same way a row tap does.
        remoteViews.setOnClickPendingIntent(R.id.high_layer, clickPendingIntentTemplate);
        remoteViews.setOnClickPendingIntent(R.id.badge_layer, clickPendingIntentTemplate);
        remoteViews.setOnClickPendingIntent(R.id.root_layout, clickPendingIntentTemplate);

        // requestCounter counts factory requests made in this process; zero means
        // GridWidgetService has not built a factory yet, and that is only logged.
        if (GridWidgetService.requestCounter <= 0)  {
            Logger2.warn("GridWidgetProvider", "setupRemoteViews: WARN: service not initialized");
        }

        // widget #1 safe-check.
        if (DGMWidgetManager.getInstance(context).matchesWidgetId(this.getClass(), appWidgetId) == false) {
            // Any instance other than the one the manager maps to this class hides the badge and
            // top layers, shows the single-widget notice and returns before any data is read.
            Logger2.warn("GridWidgetProvider", "setupRemoteViews: this is not the main widget #1!");
            remoteViews.setViewVisibility(R.id.high_layer, View.GONE);

            remoteViews.setViewVisibility(R.id.badge_container_triangle, View.GONE);
            remoteViews.setViewVisibility(R.id.badge_icon, View.GONE);
            remoteViews.setViewVisibility(R.id.badge_container, View.GONE);

            remoteViews.setViewVisibility(R.id.error_view, View.VISIBLE);
            remoteViews.setTextViewText(R.id.broken_text, context.getString(R.string.src_scm_only_one_widget_is_operative_mm_info));

            // disabilita progress-bar.
            remoteViews.setViewVisibility(R.id.progress_bar, View.GONE);
            return;
        }

        if (lstItems == null || lstItems.size() == 0) {
            // With no items, the progress bar stays visible as a loading state and no text is set.
            Logger2.warn("GridWidgetProvider", "setupRemoteViews: no data from manager");

            remoteViews.setViewVisibility(R.id.progress_bar, View.VISIBLE);
            return;
        }

        objItem = lstItems.get(0);
        remoteViews.setViewVisibility(R.id.progress_bar, View.GONE);
        remoteViews.setTextViewText(R.id.status_text, objItem.description);
        remoteViews.setViewVisibility(R.id.error_view, View.GONE);

        if (DGMWidgetManager.getInstance(context).systemUnreliable == true) {
            // An unreliable system overrides any badge: the badge and top layers are hidden and
            // the error view shows the unreliable notice. The left and right texts are still set
            // after the branches.
            Logger2.info("GridWidgetProvider", "setupRemoteViews: SystemUnreliable!");
            remoteViews.setViewVisibility(R.id.high_layer, View.GONE);

            remoteViews.setViewVisibility(R.id.badge_container_triangle, View.GONE);
            remoteViews.setViewVisibility(R.id.badge_icon, View.GONE);
            remoteViews.setViewVisibility(R.id.badge_container, View.GONE);

            remoteViews.setViewVisibility(R.id.error_view, View.VISIBLE);
            remoteViews.setTextViewText(R.id.broken_text, context.getString(R.string.src_scm_system_unreliable_mm_info));
        }
        else if (DGMWidgetManager.getInstance(context).matchesWidgetId(this.getClass(), appWidgetId) == false) {
            // Same test as the earlier check; reached only when the system is not flagged
            // unreliable.
            Logger2.warn("GridWidgetProvider", "setupRemoteViews: this is not the main widget #2!");

            remoteViews.setViewVisibility(R.id.high_layer, View.GONE);

            remoteViews.setViewVisibility(R.id.badge_container_triangle, View.GONE);
            remoteViews.setViewVisibility(R.id.badge_icon, View.GONE);
            remoteViews.setViewVisibility(R.id.badge_container, View.GONE);

            remoteViews.setViewVisibility(R.id.error_view, View.VISIBLE);
            remoteViews.setTextViewText(R.id.broken_text, context.getString(R.string.src_scm_only_one_widget_is_operative_mm_info));
        }
        else if (objItem.getBadgeIdInt() > 0) {
            // Badge state. getBadgeIdInt parses badgeId, so "3" lands here, while "-1", "0" or
            // text that fails to parse falls to the else branch.
            remoteViews.setViewVisibility(R.id.badge_layer, View.VISIBLE);

            // handle image
            int imageResource = 0;

            // duhTheme picks the blue images and the duh colors below. Power codes 4, 3, 2 and 1
            // choose the alarm, xx, standby and shutdown art; 2 and 1 share one background and
            // text color.
            boolean isNerdTheme = QuareriaSettings.getInstance(context.getApplicationContext()).duhTheme;
            int powerState = objItem.powerState.code;

            if (powerState == 4)
                imageResource = isNerdTheme ? R.drawable.ic_dgm_widget_alarm_image_blue : R.drawable.ic_dgm_widget_alarm_image;
            else if (powerState == 3)
                imageResource = isNerdTheme ? R.drawable.ic_dgm_widget_xx_image_blue : R.drawable.ic_dgm_widget_xx_image;
            else if (powerState == 2)
                imageResource = isNerdTheme ? R.drawable.ic_dgm_widget_standby_image_blue : R.drawable.ic_dgm_widget_standby_image;
            else if (powerState == 1)
                imageResource = isNerdTheme ? R.drawable.ic_dgm_widget_shutdown_image_blue : R.drawable.ic_dgm_widget_shutdown_image;

            // setup
            remoteViews.setImageViewResource(R.id.badge_image, imageResource);

            // background layer settings
            int backgroundColorResource = 0;


            // get background-layer color
            if (powerState == 4)
                backgroundColorResource = isNerdTheme ? R.color.src_scm_widget_duh_alarm_darker : R.color.src_scm_widget_diva_alarm_darker;
            else if (powerState == 3)
                backgroundColorResource = isNerdTheme ? R.color.src_scm_widget_duh_xx_darker : R.color.src_scm_widget_diva_xx_darker;
            else if (powerState == 2 || powerState == 1)
                backgroundColorResource = isNerdTheme ? R.color.src_scm_widget_duh_standby_darker : R.color.src_scm_widget_diva_standby_darker;

            // corner radius and border size.
            final float cornerRadius = context.getResources().getDimension(R.dimen.corner_radius);
            final int borderSize = (int) context.getResources().getDimension(R.dimen.corner_border_size);

            Logger2.verbose("a", String.format(Locale.getDefault(), "getBackgroundRoundedBitmap: size=%dx%d, cornerRadius=%.2f, border=%d", -1, -1, cornerRadius, borderSize));

            // get round shape.
            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{-1, -1});
            float xdpi = context.getResources().getDisplayMetrics().xdpi;
            float density = context.getResources().getDisplayMetrics().density;
            // The bitmap is 160 by 80 density-independent pixels converted to pixels; for example,
            // density 2.0 gives 320 by 160. Both gradient stops have the same value, so the fill
            // is flat and only the rounded stroke carries the state color.
            Bitmap background = Bitmap.createBitmap(Math.round(160 * density), Math.round(80 * density), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(background);
            shape.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            shape.setCornerRadius(cornerRadius);
            int backgroundColor = ContextCompat.getColor(context, backgroundColorResource);
            shape.setStroke(borderSize, backgroundColor);
            shape.draw(canvas);

            // setup.
            remoteViews.setImageViewBitmap(R.id.background_container_bitmap, background);
            // The same state color goes to the badge background, so the badge matches the bitmap's
            // border.
            remoteViews.setInt(R.id.badge_background, "setBackgroundColor", backgroundColor);

            // text color: white or black?
            int textColorResource = 0;

            // For code 3, both themes use a black shade. For codes 4, 2 and 1, the non-duh theme
            // uses ghost white and the duh theme a black shade.
            if (powerState == 4)
                textColorResource = isNerdTheme ? R.color.src_scm_widget_black_20 : R.color.src_scm_widget_ghost_white;
            else if (powerState == 3)
                textColorResource = isNerdTheme ? R.color.src_scm_widget_black_70 : R.color.src_scm_widget_black_20;
            else if (powerState == 2 || powerState == 1)
                textColorResource = isNerdTheme ? R.color.src_scm_widget_black_70 : R.color.src_scm_widget_ghost_white;

            int textColor = ContextCompat.getColor(context, textColorResource);

            // setup.
            remoteViews.setTextColor(R.id.left_text, textColor);
            remoteViews.setTextColor(R.id.right_text, textColor);

            remoteViews.setViewVisibility(R.id.badge_container_triangle, View.VISIBLE);   // triangembo di sotto.
            // The badge state hides the offline container and top layer, which the offline branch
            // below turns on.
            remoteViews.setViewVisibility(R.id.badge_container, View.GONE);
            remoteViews.setViewVisibility(R.id.high_layer, View.GONE);
        }
        else {
            // A badge of zero or below hides the badge layer and its triangle before choosing
            // between error and offline.
            remoteViews.setViewVisibility(R.id.badge_layer, View.GONE);
            remoteViews.setViewVisibility(R.id.badge_container_triangle, View.GONE);         // triangolino di sotto.

            // -1 marks error mode, where the item's own description becomes the error text instead
            // of a fixed string.
            if (objItem.getBadgeIdInt() == -1) {
                Logger2.verbose("GridWidgetProvider", "setupRemoteViews: isErrorMode, desc: " + objItem.description);
                remoteViews.setViewVisibility(R.id.high_layer, View.GONE);

                remoteViews.setViewVisibility(R.id.badge_container_triangle, View.GONE);
                remoteViews.setViewVisibility(R.id.badge_icon, View.GONE);
                remoteViews.setViewVisibility(R.id.badge_container, View.GONE);

                remoteViews.setViewVisibility(R.id.error_view, View.VISIBLE);
                remoteViews.setTextViewText(R.id.broken_text, objItem.description);
            }
            else { // offline.
                // Any other value, including 0 from a failed parse or the default "0", shows the
                // top layer with the connection-error text.
                remoteViews.setViewVisibility(R.id.high_layer, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.badge_icon, View.GONE);
                remoteViews.setViewVisibility(R.id.badge_container, View.VISIBLE);
                remoteViews.setTextViewText(R.id.offline_text, context.getString(R.string.src_scm_connection_error_mm_info));
                remoteViews.setViewVisibility(R.id.error_view, View.GONE);
            }
        }

        // Every state past the no-data check reaches this point, so the left and right texts carry
        // description and secondaryText even when error or unreliable views are shown.
        String left_str = objItem.description;
        remoteViews.setTextViewText(R.id.left_text, left_str);

        String right_str = objItem.secondaryText;
        remoteViews.setTextViewText(R.id.right_text, right_str);

        Logger2.verbose("GridWidgetProvider", "setupRemoteViews: left_str=" + left_str + ", right_str=" + right_str);

        return;
    }

    /**
     * Rebuilds the widget after a resize. Sizes are read again from the manager's stored options
     * rather than from newOptions; the minimum width and height pick the layout, and the maximum
     * values are only logged. An invalid id is logged, but processing goes on, and the layout is
     * applied before the base class is called.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager widgetManager, int appWidgetId, Bundle newOptions) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Logger2.warn("GridWidgetProvider", "onAppWidgetOptionsChanged: WARN: invalid appWidgetId");
        }

        int width, height, width_max, height_max;
        Logger2.debug("GridWidgetProvider", "onAppWidgetOptionsChanged: Changed dimensions");

        Bundle options = widgetManager.getAppWidgetOptions(appWidgetId);

        width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        width_max = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        height_max = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        Logger2.verbose("GridWidgetProvider", String.format(Locale.getDefault(), "onAppWidgetOptionsChanged: area: min%dx%d, max=%dx%d", width, height, width_max, height_max));

        // compute layout sizes.
        RemoteViews layout = GridWidgetProvider.getRemoteViews(context, width, height, appWidgetId);

        this.setupRemoteViews(context, appWidgetId, layout, width, height);

        // applica le modifiche richieste.
        widgetManager.updateAppWidget(appWidgetId, layout);

        super.onAppWidgetOptionsChanged(context, widgetManager, appWidgetId, newOptions);
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);

        Logger2.info("GridWidgetProvider", String.format("onDisabled: %s", context));

        DGMWidgetManager.getInstance(context).requestDataUpdate(this.getClass());
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        Logger2.info("GridWidgetProvider", String.format("onEnabled: %s", context));

        // pianifica un aggiornamento.
        final Context finalContext = context;
        new Handler().postDelayed(new WidgetUpdateTask(finalContext, 0), 3000L);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager widgetManager, int[] appWidgetIds) {
        Logger2.info("GridWidgetProvider", String.format(Locale.getDefault(), "onUpdate: isInitialized: %s, found n. %d widgets", isInitialized(context), appWidgetIds.length));

        // update widget se non era inizializzato e una sola istanza rileavta, prova a riottenere tutte quelle esistenti.
        if (isInitialized(context) == false && appWidgetIds.length == 1) {
            appWidgetIds = DGMWidgetManager.getInstance(context).fetchAllWidgetIds(this.getClass());
            Logger2.debug("GridWidgetProvider", String.format(Locale.getDefault(), "onUpdate: not initialized: fetched ids, found n. %d widgets: %s", appWidgetIds.length, Arrays.toString(appWidgetIds)));
        }

        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            Logger2.verbose("GridWidgetProvider", String.format(Locale.getDefault(), "onUpdate: processing appWidgetId=%d", appWidgetId));

            // inizia - salva il riferimento all'interno del widgetManager.
            DGMWidgetManager widgetManagerInstance = DGMWidgetManager.getInstance(context);

            // ottimizza la allocazione: aggiungi il widgetId solo se non già esistente.
            // se il widgetId passato NON viene trovato, e la stessa class non possie già un id.
            if (widgetManagerInstance.addToMap(appWidgetId, widgetManagerInstance.getModuleNameFromProviderClass(this.getClass())) == false && widgetManagerInstance.getWidgetIdFromMap(this.getClass()) != appWidgetId)
                // widgetId non aggiunto, ma sembra nuovo, stampa errore.
                Logger2.warn("GridWidgetProvider", String.format(Locale.getDefault(), "onUpdate: WARN: addToMap failed for '%d'", appWidgetId));

            // Invalid ids are only logged; the map step above has already run for them. For valid
            // ids, the layout comes from the minimum size, and after updateAppWidget,
            // notifyAppWidgetViewDataChanged makes the list's factory reload its rows.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                Logger2.warn("GridWidgetProvider", "onUpdate: WARN: invalid appWidgetId!");
            }
            else {
                // check bundle
                Bundle options = widgetManager.getAppWidgetOptions(appWidgetId);

                // get widget size.
                int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                // compute layout sizes.
                RemoteViews layout = GridWidgetProvider.getRemoteViews(context, width, height, appWidgetId);

                // update widget views.
                setupRemoteViews(context, appWidgetId, layout, width, height);

                // applica le modifiche richieste.
                widgetManager.updateAppWidget(appWidgetId, layout);

                // forza il systemManager all'aggiornamento.
                widgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);
            }
        }

        // aggiornamento completato. imposta globalmente.
        markInitialized(context);

        // forza il refresh del widgetProvider.
        super.onUpdate(context, widgetManager, appWidgetIds);
    }
}
