/*
 * Builds the factory that fills the scm grid widget's list from the items DGMWidgetManager holds.
 * Each call bumps requestCounter, which the provider reads to tell whether any factory has been
 * requested yet. If the manager has no items, a default item is handed to it through initData
 * before the factory is built.
 */
package com.dorsaza.app.digistatmobile.widget.scm;

import app.widget.DGMWidgetManager;

import app.archive.Logger2;

import app.widget2.GridWidgetViewsFactory;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Locale;

import settings.QuareriaSettings;

public class GridWidgetService extends RemoteViewsService {
    public static int requestCounter = 0;

    @Override
    public final RemoteViewsFactory onGetViewFactory(Intent intent) {
        int widgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        Logger2.debug("GridWidgetService", String.format(Locale.getDefault(), "onGetViewFactory: _appWidgetId=%d, counter=%d", widgetId, requestCounter));
        Logger2.debug("GridWidgetService", String.format("onGetViewFactory: action=%s, intent=%s", intent.getAction(), intent));

        requestCounter++;

        boolean isNerdTheme = QuareriaSettings.getInstance(getApplicationContext()).duhTheme;

        // widget icon resource, themed or default.
        final int DrawableId = isNerdTheme ? 2131689539 : 2131689538;

        // The default item takes that icon and the constructor's defaults: badge "0", zero alarmed
        // beds and SHUTDOWN power, which the provider draws as the offline state.
        GridWidgetItem objItem = new GridWidgetItem(DrawableId);

        Logger2.debug("GridWidgetService", String.format("onGetViewFactory: item data from intent: '%s'", (GridWidgetItem) intent.getExtras().getParcelable(".GridWidgetItem")));

        // the manager keeps the items it has; the default item built here is for a grid that has none.
        if (DGMWidgetManager.getInstance(this).gridItems.isEmpty())
            DGMWidgetManager.getInstance(this).initData(widgetId, objItem);

        Context baseContext = this.getApplicationContext();

        // get data items.
        ArrayList<GridWidgetItem> lstItems = DGMWidgetManager.getInstance(this).gridItems;

        int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);

        GridWidgetViewsFactory viewsFactory = new GridWidgetViewsFactory();
        viewsFactory.items = null;
        viewsFactory.context = baseContext;
        viewsFactory.widgetId = appWidgetId;
        // count is fixed at the list size when the factory is created, while items holds the
        // manager's own list object, so later changes to that list show in items but not in count.
        int itemCount = viewsFactory.count = lstItems.size();
        viewsFactory.items = lstItems;
        Log.v("a", String.format(Locale.getDefault(), "GridRemoteViewsFactory: data items=%d", itemCount));
        return viewsFactory;
    }
}
