package com.dorsaza.app.digistatmobile.modules.fennelia.ui.snapshot.ui;

import app.dispatch.CommandDispatcher;

import app.geometry.AffineMatrix;

import app.ui.util2.DateUtils2;

import chart.ChartRenderer;
import chart.ChartPoint;


import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * Oggetto View per la rappresentazione dei dati ottenuti durante il rilievo.
 * Nello specifico l'oggetto serve per:
 * <ul>
 * <li>
 * Visualizzare la forma d'onda generata durante il rilievo.
 * </li>
 * </ul>
 */
public class SnapshotView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Oggetto per la gestione del disegno e del ridimensionamento del contenitore dello snapshot.
     */
    public SurfaceHolder surfaceHolder = null;

    /**
     * Drawer per il disegno dello snapshot.
     */
    public ChartRenderer snapshotDrawer = null;

    /**
     * Listener per l'inizializzazione dello snapshot.
     */
    public CommandDispatcher initListener = null;

    /**
     * Costruttore.
     * @param context Il contesto della creazione attraverso il servizio di sistema.
     * @param attrs Gli attributi della view definiti nel layout.
     */
    public SnapshotView(Context context, AttributeSet attrs) {

        super(context, attrs);

        //Inizializza la SurfaceView per il disegno dello snapshot.
        surfaceHolder = getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        surfaceHolder.addCallback(this);
    }

    /**
     * Imposta il drawer dello snapshot.
     * @param snapshotDrawer Nuovo drawer dello snapshot.
     */
    public void setSnapshotDrawer(ChartRenderer snapshotDrawer) {

        this.snapshotDrawer = snapshotDrawer;
        snapshotDrawer.surfaceHolder = getHolder();
    }

    /**
     * Imposta il listener di inizializzazione del disegno dello snapshot.
     * @param initListener Istanza del listener di inizializzazione.
     */
    public void setSnapshotInitListener(CommandDispatcher initListener) {

        this.initListener = initListener;
    }

    /**
     * Metodo invocato alla creazione della SurfaceView dell'activity.
     * @param holder Oggetto per la gestione del disegno e del ridimensionamento del componente.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Metodo invocato alla modifica della SurfaceView dell'activity.
     * @param holder Oggetto per la gestione del disegno e del ridimensionamento del componente.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        //Se è stato definito il drawer dello snapshot
        if (snapshotDrawer != null) {

            //Crea il bitmap e il canvas del drawer con le nuove dimensioni
            snapshotDrawer.buffer = null;
            snapshotDrawer.width = width;
            snapshotDrawer.height = height;
            snapshotDrawer.buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            snapshotDrawer.canvas = new Canvas(snapshotDrawer.buffer);
            snapshotDrawer.canvas.drawColor(snapshotDrawer.backgroundColor);
        }

        //Se è stato definito il listener di inizializzazione
        if (initListener != null) {

            SnapshotLayoutView layoutView = (SnapshotLayoutView) initListener.target;
            ChartRenderer drawer = layoutView.snapshotDrawer;
            ArrayList points = layoutView.points;
            Paint linePaint = drawer.paint;
            SurfaceHolder drawerHolder = drawer.surfaceHolder;

            //Disegna la forma d'onda
            if (drawerHolder != null && drawerHolder.getSurface().isValid()) {

                drawer.surfaceHolder.getSurfaceFrame();
                Canvas canvas = drawer.surfaceHolder.lockCanvas();
                Path path = new Path();
                path.moveTo(drawer.xToPixel(((ChartPoint) points.get(0)).x), drawer.yToPixel(((ChartPoint) points.get(0)).y));

                for (int i = 1; i < points.size(); i++) {

                    path.lineTo(drawer.xToPixel(((ChartPoint) points.get(i)).x), drawer.yToPixel(((ChartPoint) points.get(i)).y));
                }

                drawer.canvas.drawPath(path, linePaint);
                canvas.drawBitmap(drawer.buffer, 0.0F, 0.0F, null);
                drawer.surfaceHolder.unlockCanvasAndPost(canvas);
            }

            //Disegna la linea verticale nell'istante del rilievo
            double time = DateUtils2.parseDate(layoutView.timeRange.eventTime, "yyyy-MM-dd'T'HH:mm:ss.SSS").getTime();
            AffineMatrix range = layoutView.snapshotData;
            double min = range.skewY;
            double max = range.skewY + range.skewX;
            Paint paint = new Paint();
            paint.setColor(layoutView.redColor);
            paint.setStrokeWidth(4.0F);
            paint.setStyle(Paint.Style.STROKE);
            ChartRenderer lineDrawer = layoutView.snapshotDrawer;
            SurfaceHolder lineHolder = lineDrawer.surfaceHolder;

            if (lineHolder != null && lineHolder.getSurface().isValid()) {

                Canvas canvas = lineDrawer.surfaceHolder.lockCanvas();
                lineDrawer.canvas.drawLine(lineDrawer.xToPixel(time), lineDrawer.yToPixel(min), lineDrawer.xToPixel(time), lineDrawer.yToPixel(max), paint);
                canvas.drawBitmap(lineDrawer.buffer, 0.0F, 0.0F, null);
                lineDrawer.surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Metodo invocato alla distruzione della SurfaceView dell'activity.
     * @param holder Oggetto per la gestione del disegno e del ridimensionamento del componente.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }
}
