/*
 * Renders a vital-signs widget whose only dynamic content is a numeric badge, and passes any tap
 * to DGMWidgetManager. handleDataChange stores the badge count in a static field and calls
 * onUpdate. onUpdate redraws every widget of this class with a light or dark layout, and the same
 * branch order as the login widget picks the loading, error-label or normal body view. The first
 * pass marks the provider initialized.
 */
package com.dorsaza.app.digistatmobile.widget.vitals;

import app.widget.DGMWidgetManager;

import app.widget2.WidgetUpdateTask;

import app.archive.Logger2;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.widget.base.DGMAppWidgetProvider;
import com.dorsaza.app.digistatmobile.widget.base.DGMRemoteView;

import java.util.Arrays;
import java.util.Locale;

import settings.QuareriaSettings;

public class VSWidgetProvider extends DGMAppWidgetProvider {
    public static final String TAG = "VSWidgetProvider";

    /**
     * Static, so it survives across per-broadcast provider instances. It is -1 at start and
     * whenever an intent lacks the extra; any value of 0 or less hides the badge.
     */
    public static int badgeData = -1;

    public VSWidgetProvider() {
        super();
    }

    @Override
    public final void handleDataChange(Intent intent, Context context, int appWidgetId) {
        super.handleDataChange(intent, context, appWidgetId);

        badgeData = intent.getIntExtra(".WidgetBadgeData", -1);
        Logger2.verbose(TAG, String.format(Locale.getDefault(), "handle_on_data_change: appWidgetId=%d, badgeData=%d", appWidgetId, badgeData));

        // Only this id is passed, but onUpdate redraws all widgets of this class.
        onUpdate(context, AppWidgetManager.getInstance(context), new int[]{appWidgetId});
    }

    @Override
    public final void onWidgetClick(Context context, int appWidgetId, int preferredLayout, int clickedViewId) {
        super.onWidgetClick(context, appWidgetId, preferredLayout, clickedViewId);
        Logger2.debug(TAG, String.format(Locale.getDefault(), "onClick: appWidgetId=%d, viewId=%d", appWidgetId, clickedViewId));

        // Every clicked view id is handled the same way; only the widget id is passed on.
        DGMWidgetManager.getInstance(context).onWidgetClicked(appWidgetId);
    }

    /**
     * Handler() binds to the calling thread's Looper; the WidgetUpdateTask runs there after 2000
     * ms.
     */
    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        Logger2.info(TAG, String.format("onEnabled: %s", context));

        // trigger a first update after a short delay
        new Handler().postDelayed(new WidgetUpdateTask(context, 2), 2000);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger2.debug(TAG, "onUpdate: isErrorMode=" + isErrorMode(context) + ", errDesc=" + DGMWidgetManager.getInstance(context).getModuleLabel(this.getClass()));

        boolean isInitialized = isInitialized(context);

        Logger2.debug(TAG, "draw_layout: isInitialized: " + isInitialized + ", isErrorMode: " + isErrorMode(context) + ", class=" + context.getClass().getSimpleName() + ", appWidgetIds=" + Arrays.toString(appWidgetIds));

        for (int appWidgetId : DGMWidgetManager.getInstance(context).fetchAllWidgetIds(getClass())) {
            Logger2.verbose(TAG, String.format("draw_layout: widgetId=%d, class=%s", appWidgetId, getClass().getSimpleName()));

            QuareriaSettings quareriaSettings = QuareriaSettings.getInstance(context.getApplicationContext());
            boolean isLight = quareriaSettings.duhTheme;

            // The theme picks a whole layout here rather than setting colours at runtime.
            int layoutVitals = isLight ?
                    R.layout.widget_main_vitals_simple :
                    R.layout.widget_main_vitals_simple_dark;

            DGMRemoteView dgmRemoteView = new DGMRemoteView(context, layoutVitals, appWidgetId);

            // Checked in order: a non-main widget shows loading, then error mode shows the module
            // label, then an initialized provider gets the body.
            if (!DGMWidgetManager.getInstance(context).matchesWidgetId(this.getClass(), appWidgetId)) {
                Logger2.warn(TAG, "setupRemoteViews: this is not the main widget!");

                dgmRemoteView.setViewVisibility(R.id.widget_body, View.GONE);
                dgmRemoteView.setViewVisibility(R.id.widget_claim_container, View.GONE);
                dgmRemoteView.setViewVisibility(R.id.widget_secondary_container, View.VISIBLE);
                dgmRemoteView.setTextViewText(R.id.widget_secondary_title, context.getString(R.string.generic_loading));

            } else if (isErrorMode(context)) {
                Logger2.warn(TAG, "setupRemoteViews: isErrorMode");

                dgmRemoteView.setViewVisibility(R.id.widget_body, View.GONE);
                dgmRemoteView.setViewVisibility(R.id.widget_claim_container, View.GONE);
                dgmRemoteView.setViewVisibility(R.id.widget_secondary_container, View.VISIBLE);
                dgmRemoteView.setTextViewText(R.id.widget_secondary_title, DGMWidgetManager.getInstance(context).getModuleLabel(this.getClass()));

            } else if (isInitialized) {
                dgmRemoteView.setViewVisibility(R.id.widget_body, View.VISIBLE);
                dgmRemoteView.setViewVisibility(R.id.widget_claim_container, View.GONE);
                dgmRemoteView.setViewVisibility(R.id.widget_secondary_container, View.GONE);

                // The body is clickable only in this branch.
                dgmRemoteView.bindClickListener(this, R.id.widget_body);

                int realBadgeCount = badgeData;
                Logger2.verbose(TAG, String.format(Locale.getDefault(), "update_badge: badgeData=%d", VSWidgetProvider.badgeData));

                // The text is set even when the badge is hidden. For example, badgeData 3 shows
                // "3" on the theme's badge drawable, while 0 or -1 sets the text but hides the
                // view.
                dgmRemoteView.setTextViewText(R.id.widget_vitals_badge, String.format("%d", realBadgeCount));
                if (realBadgeCount > 0) {
                    dgmRemoteView.setViewVisibility(R.id.widget_vitals_badge, View.VISIBLE);

                    // Reads the same setting as isLight above, so it matches the layout's theme.
                    int badgeDrawableRes = QuareriaSettings.getInstance(context.getApplicationContext()).duhTheme ? R.drawable.widget_drawable_badge : R.drawable.widget_drawable_badge_dark;
                    dgmRemoteView.setInt(R.id.widget_vitals_badge, "setBackgroundResource", badgeDrawableRes);
                } else dgmRemoteView.setViewVisibility(R.id.widget_vitals_badge, View.GONE);
            }

            appWidgetManager.updateAppWidget(appWidgetId, dgmRemoteView);
        }

        // Marked after drawing, so an uninitialized provider's first pass shows no body; later
        // passes do.
        if (!isInitialized(context))
            markInitialized(context);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
