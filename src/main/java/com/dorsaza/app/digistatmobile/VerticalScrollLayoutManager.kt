/*
 * A vertical LinearLayoutManager whose vertical scrolling is switched on or off by its constructor
 * flag and which never scrolls horizontally.
 */
package com.dorsaza.app.digistatmobile

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

internal class VerticalScrollLayoutManager(
    private val verticalScrollEnabled: Boolean,
    activity: AppCompatActivity
) :
    LinearLayoutManager(activity, VERTICAL, false) {
    override fun canScrollVertically(): Boolean {
        return verticalScrollEnabled
    }

    override fun canScrollHorizontally(): Boolean {
        return false
    }
}
