/*
 * Paints straight lines on top of a carousel RecyclerView after its items have been drawn, one
 * line per entry in keylines. The constructor sets up one shared Paint. onDrawOver resets that
 * Paint's stroke width from a dimension resource and its colour for each line. It then picks an
 * AlignmentHelper that matches the layout manager's orientation, and that helper supplies the
 * parent bounds the line spans.
 */
package app.carousel;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.core.graphics.ColorUtils;
import app.messages2.AudioItemView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CarouselDecoration extends RecyclerView.ItemDecoration
{

   /**
    * Read-only view over a list created in the constructor; onDrawOver walks it and draws one line
    * for each element.
    */
   public final List keylines;

    /**
     * Shared by every draw call; onDrawOver overwrites its stroke width and colour before each
     * use.
     */
    public final Paint paint;

    public CarouselDecoration()
    {
        paint = new Paint();

        List<AudioItemView> _list = new ArrayList();
         keylines = Collections.unmodifiableList( _list);

        paint.setStrokeWidth(5f);
        paint.setColor(-65281);
        return;
    }

    public final void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state)
    {
        super.onDrawOver(canvas, recyclerView, state);
        Paint paint_ = paint;
        // Resolved in pixels on every draw, so lines use this width rather than the 5f set in the
        // constructor.
        float strokeWidth = recyclerView.getResources().getDimension(0x7f070145);
        paint_.setStrokeWidth(strokeWidth);

        Iterator iterator = keylines.iterator();
        do
        {
            // Ends the loop once every keyline has been visited; an empty list draws nothing.
            if (!iterator.hasNext())
            {
                break;
            }
            iterator.next();
            // With a ratio of 0.0, blendARGB returns the first colour unchanged, so each line gets
            // the colour the constructor set.
            paint_.setColor(ColorUtils.blendARGB(-65281, -16776961, 0.0f));
            // A horizontal carousel gets a vertical line at x 0 between the parent's top and
            // bottom; a vertical one a horizontal line at y 0 between left and right.
            CarouselLayoutManager layoutManager = (CarouselLayoutManager) recyclerView.getLayoutManager();
            // The helper is rebuilt for each line; the cast requires the RecyclerView's layout
            // manager to be a CarouselLayoutManager, otherwise a ClassCastException is thrown.
            AlignmentHelper helper = layoutManager.isHorizontal() ? new HorizontalCarouselHelper(layoutManager) : new VerticalCarouselHelper(layoutManager);
            if (layoutManager.isHorizontal())
            {
                float parentTop = helper.getParentTop();
                float parentBottom = helper.getParentBottom();
                canvas.drawLine(0.0f, parentTop, 0.0f, parentBottom, paint_);
            } else
            {
                float parentLeft = helper.getParentLeft();
                float parentRight = helper.getParentRight();
                canvas.drawLine(parentLeft, 0.0f, parentRight, 0.0f, paint_);
            }
        } while (true);
    }
}
