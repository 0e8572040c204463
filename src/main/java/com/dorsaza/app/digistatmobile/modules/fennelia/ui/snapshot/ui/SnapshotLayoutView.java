package com.dorsaza.app.digistatmobile.modules.fennelia.ui.snapshot.ui;

import app.dispatch.CommandDispatcher;

import app.backpress.GestureOffset;

import app.geometry.AffineMatrix;
import app.geometry.ExtraItemSet;

import chart.ChartRenderer;

import app.scan2.DisplayStyle;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class SnapshotLayoutView extends LinearLayout {

    /**
     * TextView del titolo da visualizzare nell'header dell'elemento.
     */
    public TextView titleView = null;

    /**
     * TextView del sottotitolo da visualizzare nell'header dell'elemento.
     */
    public TextView subtitleView = null;

    /**
     * View per disegnare lo snapshot.
     */
    public SnapshotView snapshotView = null;

    public ExtraItemSet timeRange = null;

    public AffineMatrix snapshotData = null;

    public ChartRenderer snapshotDrawer = null;

    /**
     * Insieme di punti necessari per disegnare i grafici.
     */
    public ArrayList points = null;

    /**
     * Listener utilizzato per disegnare i dati quando la SurfaceView è pronta.
     */
    public final CommandDispatcher initListener = new CommandDispatcher(22, this);

    public DisplayStyle waveformsView = null;
    public int greenColor = Color.GREEN;
    public int blackColor = Color.BLACK;
    public int redColor = Color.RED;
    public int lineColor = Color.BLACK;
    public List waveformsLimits;

    /**
     * Costruttore.
     * @param context Il contesto della creazione attraverso il servizio di sistema.
     * @param attrs Gli attributi della view definiti nel layout.
     */
    public SnapshotLayoutView(Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);
    }



    public void setWaveformsLimits(List<GestureOffset> waveformsLimits) {
        this.waveformsLimits = waveformsLimits;
    }


}
