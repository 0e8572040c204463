package com.dorsaza.app.digistatmobile.ui;

import app.backpress.AttrIdsHolder;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * ScrollView la cui altezza è limitata da un valore massimo
 * letto dagli attributi del layout
 */
public class DGMScrollMaxHeight extends ScrollView {
    /**
     * The default is in pixels and is used when the layout attribute is absent.
     */
    public int maxHeight = 154;

    /***
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     */
    public DGMScrollMaxHeight(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Get the maximum height from the attributes
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIdsHolder.attrIds);
        maxHeight = a.getLayoutDimension(0, maxHeight);
        a.recycle();
    }

    /**
     * Content may be shorter than maxHeight but never taller. The parent's heightSpec is ignored.
     */
    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        //  limit the height to the maximum height
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
