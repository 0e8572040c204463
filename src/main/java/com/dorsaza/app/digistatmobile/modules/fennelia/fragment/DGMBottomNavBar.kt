package com.dorsaza.app.digistatmobile.modules.fennelia.fragment

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.internal.ThemeEnforcement
import com.google.android.material.internal.ViewUtils

import com.dorsaza.app.digistatmobile.R

import com.google.android.material.bottomnavigation.BottomNavigationView

import styleables.StyleableIds

import q8.FileTypeResolver

class DGMBottomNavBar(context: Context, attributeSet: AttributeSet) : BottomNavigationView(context, attributeSet) {
    override fun getMaxItemCount(): Int {
        // Upper bound on menu items that this bar reports to its base class.
        return 7
    }

    init {
        val viewContext = getContext()
        val styleable = StyleableIds.bottomNavBar
        // bottomNavigationStyle is the default style attribute, 2132018083 the default style resource
        val attributes = ThemeEnforcement.obtainTintedStyledAttributes(viewContext, attributeSet, styleable, R.attr.bottomNavigationStyle, 2132018083)
        // Horizontal translation stays enabled when the layout does not set the attribute.
        setItemHorizontalTranslationEnabled(
            attributes.getBoolean(
                2,
                true
            )
        )
        // The minimum height is changed only when the attribute is present; otherwise the
        // inherited minimum stays.
        if (attributes.hasValue(0)) {
            setMinimumHeight(attributes.getDimensionPixelSize(0, 0))
        }
        attributes.getBoolean(1, true)
        // Recycled after the last read; the array must not be touched after this.
        attributes.recycle()
        ViewUtils.doOnApplyWindowInsets(this, FileTypeResolver(18))
    }
}
