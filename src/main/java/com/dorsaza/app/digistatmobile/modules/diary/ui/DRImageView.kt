/*
 * An image view that logs any exception thrown while drawing instead of letting it propagate.
 */
package com.dorsaza.app.digistatmobile.modules.diary.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.archive.Logger2

class DRImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    private val tag = "DRImageView";

    override fun onDraw(canvas: Canvas) {
        try {
            // If the base drawing throws, the error message is logged and the rest of that frame's
            // drawing for this view is skipped.
            super.onDraw(canvas);
        } catch (e: Exception) {
            Logger2.error(tag, "Error rendering imageview: " + e.message);
        }
    }
}
