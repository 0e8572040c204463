/*
 * Extends the Material bottom navigation bar so it accepts up to seven menu items, and re-applies
 * some BottomNavigationView style attributes on construction. The init block reads tinted styled
 * attributes and turns horizontal item translation on unless the style disables it. It sets the
 * minimum height only when the style defines one, recycles the attributes and then registers a
 * window-insets callback.
 */
package com.dorsaza.app.digistatmobile.modules.fennelia.fragment

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.internal.ThemeEnforcement
import com.google.android.material.internal.ViewUtils

import com.dorsaza.app.digistatmobile.R

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.R as MaterialR

import q8.FileTypeResolver

class DGMBottomNavBar(context: Context, attributeSet: AttributeSet) : BottomNavigationView(context, attributeSet) {
    /**
     * The base navigation view checks the menu size against this value, so menus of up to seven
     * items are accepted.
     */
    override fun getMaxItemCount(): Int {
        return 7
    }

    init {
        val viewContext = getContext()
        val styleable = MaterialR.styleable.BottomNavigationView
        // bottomNavigationStyle is the default style attribute, 2132018083 the default style resource
        val attributes = ThemeEnforcement.obtainTintedStyledAttributes(viewContext, attributeSet, styleable, R.attr.bottomNavigationStyle, 2132018083)
        setItemHorizontalTranslationEnabled(
            attributes.getBoolean(
                MaterialR.styleable.BottomNavigationView_itemHorizontalTranslationEnabled,
                true
            )
        )
        if (attributes.hasValue(MaterialR.styleable.BottomNavigationView_android_minHeight)) {
            setMinimumHeight(attributes.getDimensionPixelSize(MaterialR.styleable.BottomNavigationView_android_minHeight, 0))
        }
        attributes.getBoolean(MaterialR.styleable.BottomNavigationView_compatShadowEnabled, true)
        attributes.recycle()
        ViewUtils.doOnApplyWindowInsets(this, FileTypeResolver(18))
    }
}
