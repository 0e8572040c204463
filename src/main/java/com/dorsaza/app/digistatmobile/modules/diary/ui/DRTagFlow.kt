/*
 * A constraint Flow helper that shows a list of diary tags as item views. bindData removes the
 * views it added earlier, builds one DataItemView per tag in the parent layout, and then
 * references their generated IDs so the Flow lays them out in order.
 */
package com.dorsaza.app.digistatmobile.modules.diary.ui

import android.content.Context
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.helper.widget.Flow
import app.archive.Logger2
import app.diary.dialogs.DataItemView
import app.diary.model2.DiaryTag

class DRTagFlow(context: Context, attrs: AttributeSet?) : Flow(context, attrs) {

    /**
     * Holds the views added by the last bindData call, so the next call can remove exactly those.
     */
    val views = ArrayList<View>();

    fun bindData(parentView: ViewGroup, tags: ArrayList<DiaryTag>) {
        views.forEach { parentView.removeView(it); };
        views.clear();
        var viewIds = IntArray(0);
        // Clears the Flow's references before the old views are gone, so it never points at
        // removed IDs.
        setReferencedIds(viewIds);

        viewIds = IntArray(tags.size);
        for (i in 0 until tags.size) {
            val ll = DataItemView(context);
            val item = tags[i];
            ll.dataObject = item;
            try {
                val filter =
                    LightingColorFilter(Color.parseColor(item.color), 1);
                ll.iconView.colorFilter = filter;
            } catch (e: Exception) {
                Logger2.debug(ll.TAG, String.format("bindData: DEBUG: dataObject=%s", ll.dataObject));
                e.printStackTrace();
            }

            val label = ll.dataObject!!.label;
            ll.labelView.text = label;
            // A generated ID is needed because the Flow can only reference children by ID; three
            // tags give three IDs in tag order.
            ll.id = View.generateViewId();
            views.add(ll);

            viewIds[i] = ll.id;
            parentView.addView(ll);
        }
        setReferencedIds(viewIds);
    }
}
