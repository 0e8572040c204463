/*
 * Extends the media edit row's bind. After the base row is rendered, it adds a media player
 * holder, a media RecyclerView grid with its adapter listener, a fixed placeholder image, a
 * resource label in place of the parameter name, and a recording touch area. postRefresh schedules
 * an adapter refresh task on the UI thread, and highlightDefault picks a different child to
 * stripe.
 */
package app.ui.rows;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.Logger2;
import app.clicks.DispatchingCallback;
import app.common.CallbackHandler;
import app.common.Bed;
import app.recording.RecordTouchListener;
import app.fennelia.ui.DispatchListener;
import app.ui.util.DispatchRunnable;
import app.vitalsigns.dataset.VitalSignsBaseFragment;

public final class MediaRowView extends MediaEditRow {
    public static final int TYPE_MEDIA = 0;
    public RecordTouchListener vsComposed;
    public CallbackHandler mediaPlayerCallback;
    public Bed mediaPlayerHolder;

    public MediaRowView(int viewType) {
        super(viewType);
    }

    /** Binds the media row: image list, placeholder image, label and the recording click area. */
    @Override
    public final void bind(VitalSignsBaseFragment fragment, View parent) {
        // Must run first, because every lookup below goes through the rowView and labelView that
        // it fills.
        super.bind(fragment, parent);
        Logger2.debug("a", "setup_media_player");

        DispatchingCallback callback = new DispatchingCallback(11, this);
        Bed handler = new Bed(callback);
        mediaPlayerHolder = handler;
        RecyclerView recyclerView = rowView.findViewById(2131297760);
        // rvMedias is assigned before setupGrid, and imageAdapter is read only after setupGrid has
        // run.
        this.rvMedias = recyclerView;

        setupGrid(fragment.getContext(), false);

        DispatchListener listener = new DispatchListener(12, this);
        imageAdapter.listener = listener;

        ImageView imageView = rowView.findViewById(2131297144);
        if (imageView != null) {
            Resources res = fragment.activity.getResources();
            int resId = 2131231664;
            Drawable drawable = ResourcesCompat.getDrawable(res, resId, null);
            imageView.setImageDrawable(drawable);
            imageView.setClickable(false);
        } else {
            Logger2.warn("a", "renderRow: WARN: imgMedia is null");
        }

        int labelId = 2131952717;
        // Replaces the label that the base bind drew from the parameter with a fixed host string.
        String str = controller.getHostString(labelId);
        TextView textView = labelView;
        if (textView != null) {
            textView.setText(str);
        } else {
            Logger2.verbose("c", "drawParameterName: objViewParameterName: WARN: No view found");
        }
        int clickId = 2131297343;
        View clickable = rowView.findViewById(clickId);
        RecordTouchListener touchListener = new RecordTouchListener(0);
        touchListener.isPressed = false;
        touchListener.timer = null;
        touchListener.target = null;
        Logger2.verbose("b", "VSComposedClick constructor");
        // One RecordTouchListener receives clicks, long clicks and raw touches. Its state is
        // cleared before use, and its target is set only after it has been registered.
        clickable.setOnClickListener(touchListener);
        clickable.setOnLongClickListener(touchListener);
        clickable.setOnTouchListener(touchListener);
        vsComposed = touchListener;
        app.vitals.row.CallbackHandler rowCallback = new app.vitals.row.CallbackHandler(12, this);
        vsComposed.target = rowCallback;
    }

    public static void postRefresh(MediaRowView mediaRowView) {
        // If the host activity is null, the refresh is dropped rather than queued.
        Activity activity = mediaRowView.controller.getHostActivity();
        if (activity != null) {
            DispatchRunnable task = new DispatchRunnable(19, mediaRowView);
            activity.runOnUiThread(task);
        }
    }

    @Override
    public final void highlightDefault() {
        // BaseRowView.bind calls this through dynamic dispatch, so media rows stripe this child
        // instead of the default one.
        highlightRow(2131298253);
    }
}
