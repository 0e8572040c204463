package waveform;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import app.scan2.DisplayStyle;
import app.scan2.WaveformInfo;

import com.dorsaza.app.digistatmobile.modules.waveform.rendering.ui.WaveformView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Keeps the rows of live waveforms in a panel: one view per device parameter, ordered by its
 * sorting value, with the packet each one showed last and the start time they share.
 */
public final class WaveformViewManager {
    public LinearLayout layout;
    public LayoutInflater inflater;
    public ArrayList waveformList;
    public final LinkedHashMap<String, WaveformView> views = new LinkedHashMap<>();
    public final HashMap<String, WaveformInfo> lastData = new HashMap<>();
    public long startTime = 0L;
    public boolean started = false;
    private final HashMap<String, Integer> sortings = new HashMap<>();

    /** Returns the time at which the samples of the packet were taken. */
    public static long getTimestamp(WaveformInfo data) {
        return data.acquisitionTime;
    }

    /**
     * Adds a row for the waveform of data, drawn by renderer, after every row with a sorting value
     * that is not larger. The row's name is the waveform's view id, which the renderer uses as its key.
     */
    public final void addWaveform(WaveformInfo data, WaveformThread renderer, DisplayStyle style, int sorting) {
        String viewId = data.getViewId();
        WaveformView view = new WaveformView(this.layout.getContext(), null);
        view.setWaveformRenderer(renderer);
        view.setWaveformName(viewId);
        if (style != null && style.fontColor != null && !style.fontColor.isEmpty()) {
            try {
                view.setFontColor(Color.parseColor(style.fontColor));
            } catch (IllegalArgumentException e) {
                // an unknown colour keeps the layout's text colour
            }
        }
        int position = 0;
        for (Integer other : this.sortings.values()) {
            if (other <= sorting) {
                position++;
            }
        }
        this.sortings.put(viewId, sorting);
        this.views.put(viewId, view);
        this.layout.addView(view, position);
    }
}
