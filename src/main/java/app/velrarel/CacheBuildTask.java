/*
 * Regenerates a VelraRel grid's map and labels, then reports completion. Both modes call
 * buildGridMap and replace the label list with generateLabelsOptimized while holding the lock on
 * grid.getData(). They then post a CallbackTask to the given handler, so the callback runs on the
 * handler's thread after the lock is released.
 */
package app.velrarel;

import app.archive.Logger2;

import app.dialog.ErrorCallback;

import android.os.Handler;

public final class CacheBuildTask implements Runnable {
   public final Handler handler;
   public final ErrorCallback callback;
   public final VelraRel grid;
   public final int mode;

   public CacheBuildTask(VelraRel grid, Handler handler, ErrorCallback callback,
                  int mode) {
      this.mode = mode;
      this.grid = grid;
      this.handler = handler;
      this.callback = callback;
   }

   @Override
   public final void run() {
      // Mode 0 also empties alarmCount. Every other mode keeps alarmCount and logs timings instead.
      switch (mode) {
         case 0:
            rebuildCache();
            break;
         default:
            rebuildMapAndLabels();
            break;
      }
   }

   private void rebuildCache() {
      VelraRel grid = this.grid;
      Handler handler = this.handler;
      ErrorCallback callback = this.callback;

      // Map and labels are regenerated together under the map's lock
      synchronized (grid.getData()) {
         // Regenerate the map
         grid.buildGridMap();

         // Regenerate the labels
         grid.getLabels().clear();
         // Clearing and refilling happen inside one lock, so code that locks the same object never
         // sees the label list half rebuilt.
         grid.getLabels().addAll(grid.generateLabelsOptimized());

         // The logged value is always the constant false.
         Logger2.info(grid.logTag, String.format("generateCache: %s",
                                                 Boolean.FALSE));

         // Clear old cache
         grid.alarmCount.clear();
      }

      // Notify the callback through the handler
      handler.post(new CallbackTask(callback, 0));
   }

   private void rebuildMapAndLabels() {
      VelraRel grid = this.grid;
      Handler handler = this.handler;
      ErrorCallback callback = this.callback;

      // Locks the same getData() object as rebuildCache, so both modes run their steps under one
      // lock.
      synchronized (grid.getData()) {
         Logger2.debug(grid.logTag, String.format("Performance check lab: generateMap start"));
         grid.buildGridMap();
         Logger2.debug(grid.logTag, String.format("Performance check lab: generateMap end"));
         Logger2.debug(grid.logTag, String.format("Performance check lab: generateLabels start"));
         grid.getLabels().clear();
         grid.getLabels().addAll(grid.generateLabelsOptimized());
         Logger2.debug(grid.logTag, String.format("Performance check lab: generateLabels end"));
      }

      // Posted after the synchronized block ends, so the callback runs later on the handler's
      // thread rather than while this task holds the lock.
      handler.post(new CallbackTask(callback, 1));
   }
}
