/*
 * Supplies the RemoteViews for each cell of a collection widget from a list of GridWidgetItem
 * objects. The host calls getCount, then getViewAt for each position. Each view shows the item's
 * badge text and icon, takes its badge background from the current theme setting and carries a
 * fill-in intent that holds the position. The items, count and widgetId fields are read here but
 * never assigned in this class, so the caller has to set them before the host queries the factory.
 */
package app.widget2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.widget.scm.GridWidgetItem;

import java.util.ArrayList;
import java.util.Locale;

import settings.QuareriaSettings;

public final class GridWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    public Context context;


    // Widget items
    public ArrayList     items;
    /**
     * Returned by getCount as it is, so it must not exceed items.size(), or the list lookup in
     * getViewAt fails.
     */
    public int           count;
   public int widgetId;




    @Override
   public final void onCreate() {
        Locale locL = Locale.getDefault();
        Log.v("a", String.format(locL, "onCreate: widgetId=%d", widgetId));
    }

	@Override
   public final int getCount() {
        return this.count;
    }

	@Override
   public final RemoteViews getViewAt(final int position) {
        GridWidgetItem item = (GridWidgetItem) items.get(position);

        Locale locL = Locale.getDefault();
        Log.v("a", String.format(locL, "getViewAt #%d --- %s", position, item));

        // initialize our view
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.layout_widget_sync_single);

        view.setTextViewText(R.id.bedNo, item.badgeId );

        // Show badge if > zero
        if (item.getBadgeIdInt() > 0)
            view.setViewVisibility(R.id.bedNo, View.VISIBLE);
        else
            view.setViewVisibility(R.id.bedNo, View.GONE);

        QuareriaSettings settings = QuareriaSettings.getInstance(context.getApplicationContext());
        int  res =  settings.duhTheme ? R.drawable.oval_widget_bright : R.drawable.oval_widget_dark;

        view.setInt(R.id.bedNo, "setBackgroundResource", res);

        view.setImageViewResource(R.id.scmModuleIconItem, item.iconId);

        // ------ Create intent (to send on click)
        Bundle extras = new Bundle();
        // The clicked position reaches the click handler under this key, and Android merges this
        // fill-in intent into the collection's pending-intent template.
        extras.putInt("com.dorsaza.app.digistatmobile.widget.EXTRA_ITEM", position);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);

        view.setOnClickFillInIntent(R.id.bedNo, fillInIntent);
        view.setOnClickFillInIntent(R.id.scmModuleIconItem, fillInIntent);

        return view;
    }

    @Override
   public final RemoteViews getLoadingView() {
        // Returning null lets Android show its default loading view.
        return null;
    }

	@Override
   public final int getViewTypeCount() {
        return 2;
    }

	@Override
   public final long getItemId(int position) {
        return position;
    }

	@Override
   public final boolean hasStableIds() {
        return true;
    }

	@Override
   public final void onDataSetChanged() {
        Log.i("a", "onDataSetChanged");
    }

	@Override
   public final void onDestroy() {
        Log.v("a", "onDestroy");
    }
}
