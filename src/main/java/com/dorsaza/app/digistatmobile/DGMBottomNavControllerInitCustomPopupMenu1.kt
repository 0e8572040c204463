package com.dorsaza.app.digistatmobile

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Lays out the bottom navigation's overflow list; it scrolls only when the items don't fit.
 */
class DGMBottomNavControllerInitCustomPopupMenu1(val needsScroll: Boolean, context: Context) : LinearLayoutManager(context) {

    override fun canScrollVertically(): Boolean = needsScroll && super.canScrollVertically()
}
