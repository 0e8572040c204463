/*
 * A LinearLayout that only holds state for waveform snapshots. It caches the system LayoutInflater
 * at construction and keeps a child view list, a name-keyed waveform map and waveform limits set
 * from outside.
 */
package com.dorsaza.app.digistatmobile.modules.fennelia.ui.snapshot.ui;

import app.backpress.GestureOffset;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SnapshotContainer extends LinearLayout {
    public LayoutInflater layoutInflater=null;
    public final ArrayList childViews = new ArrayList<>();
    public List waveformsLimits;
    public final HashMap waveformsByName = new HashMap();

    public SnapshotContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    /**
     * Stores the caller's list reference as is; nothing in this class reads it.
     */
    public void setWaveformsLimits(List<GestureOffset> waveformsLimits) {
        this.waveformsLimits = waveformsLimits;
    }
}
