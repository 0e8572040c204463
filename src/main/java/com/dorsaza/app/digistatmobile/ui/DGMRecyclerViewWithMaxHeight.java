package com.dorsaza.app.digistatmobile.ui;

import app.backpress.AttrIdsHolder;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView la cui altezza è limitata da un valore massimo
 * letto dagli attributi del layout
 */
public class DGMRecyclerViewWithMaxHeight extends RecyclerView {
    public final int maxHeight;

    /***
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     */
    public DGMRecyclerViewWithMaxHeight(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Get the maximum height from the attributes
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIdsHolder.attrIds);
        // With the attribute missing the cap is 0.
        maxHeight = a.getLayoutDimension(0, 0);
        a.recycle();
    }

    /**
     * AT_MOST lets the list size to its content, up to maxHeight. The parent's heightSpec is
     * replaced entirely, so its own limit is not applied.
     */
    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        //  limit the height to the maximum height
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
