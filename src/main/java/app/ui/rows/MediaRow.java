/*
 * Binds a media row: after the base binding it shows the thumbnail list as a grid, then gives the
 * media image its icon and a click handler. The click handler dispatches with code 8 back to this
 * row. If the image view is missing, a warning is logged. Default highlighting targets the
 * replace-action container.
 */
package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.Logger2;
import app.clicks.ClickDispatcher;
import app.util.MultiHandler;
import app.vitalsigns.dataset.VitalSignsBaseFragment;

/**
 * Media row.
 */
public final class MediaRow extends MediaEditRow {

    public static final int TYPE = 0;

    public MultiHandler mediaState;

    public MediaRow(int resId) {
        super(resId);
    }

    @Override
    public final void bind(VitalSignsBaseFragment fragment, View view) {

        super.bind(fragment, view);

        // The base binding runs first because this lookup and those below read rowView.
        this.rvMedias = (RecyclerView) rowView.findViewById(R.id.list_thumbs);

        // set grid view
        setupGrid(fragment.getContext(), true);

        // get the view
        ImageView imgMedia = rowView.findViewById(R.id.img_media);
        // must have
        if (imgMedia != null) {
            // set icon
            imgMedia.setImageDrawable(ResourcesCompat.getDrawable(fragment.activity.getResources(), R.drawable.active_ul, null));
            // set listener
            imgMedia.setOnClickListener(new ClickDispatcher(8, MediaRow.this));
        } else {
            // Without the image view the row still binds, only with no media icon or click.
            Logger2.warn("w", "renderRow: WARN: imgMedia is null");
        }
    }

    @Override
    public final void highlightDefault() {

        highlightRow(R.id.replace_action_container);
    }
}
