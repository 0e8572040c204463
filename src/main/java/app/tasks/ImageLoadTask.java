package app.tasks;

import app.archive.Logger2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Makes the QR code image of a payload off the main thread and hands it to its listener on the
 * main thread; the listener gets null when the payload cannot be encoded.
 */
public final class ImageLoadTask {
    /** Receives the image of an ImageLoadTask. */
    public interface Listener {
        void onImageLoaded(Bitmap bitmap);
    }

    public final Context context;
    public final String payload;
    public final Listener listener;

    public ImageLoadTask(Context context, String payload, Listener listener) {
        this.context = context;
        this.payload = payload;
        this.listener = listener;
    }

    public final void execute() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final Bitmap bitmap = this.load();
            handler.post(() -> this.listener.onImageLoaded(bitmap));
        }, "ImageLoadTask").start();
    }

    private Bitmap load() {
        final int size = this.context.getResources().getDisplayMetrics().widthPixels / 2;
        try {
            final BitMatrix matrix = new QRCodeWriter().encode(this.payload, BarcodeFormat.QR_CODE, size, size);
            final Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (Exception e) {
            Logger2.error("ImageLoadTask", "load: " + e.getMessage());
            return null;
        }
    }
}
