/*
 * Memory analytics event that on trigger records heap size and use in MiB, device RAM in KiB while
 * the weakly held context is still alive, and the app's private memory from Debug. The device RAM
 * measures are skipped if the context was collected or no ActivityManager is returned.
 */
package app.analytics.events2;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import app.tracking.EventType;

import com.dorsaza.commonlib.analytics.model.Event;

import java.lang.ref.WeakReference;

public final class MemoryUsageEvent extends Event {

    /**
     * Weak and transient so a pending event neither keeps the context alive nor serializes it.
     */
    public final transient WeakReference contextRef;

    public MemoryUsageEvent(Context context) {
        super(EventType.MEMORY);
        this.contextRef = new WeakReference(context);
    }

    @Override // com.dorsaza.commonlib.analytics.model.Event
    public Event trigger() {
        Runtime runtime = Runtime.getRuntime();
        long usedHeap = (runtime.totalMemory() - runtime.freeMemory()) / (long) 1048576;
        // Subtracting and adding usedHeap cancels out, so TOTAL_HEAP is maxMemory in MiB.
        this.addMeasure("TOTAL_HEAP", (double) (runtime.maxMemory() / ((long) 1048576) - usedHeap + usedHeap));
        this.addMeasure("USED_HEAP", (double) usedHeap);
        Context context = (Context) this.contextRef.get();
        if (context != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
            if (activityManager != null) {
                activityManager.getMemoryInfo(memoryInfo);
                this.addMeasure("USED_RAM", (double) ((memoryInfo.totalMem - memoryInfo.availMem) / (long) 1024));
                this.addMeasure("TOTAL_RAM", (double) (memoryInfo.totalMem / (long) 1024));
            }
        }
        Debug.MemoryInfo debugInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(debugInfo);
        int totalPrivateClean = debugInfo.getTotalPrivateClean();
        // Debug reports these totals in kB; integer division by 1000 truncates before the double
        // conversion.
        this.addMeasure("APP_RAM", (double) ((debugInfo.getTotalPrivateDirty() + totalPrivateClean) / 1000));
        return this;
    }
}
