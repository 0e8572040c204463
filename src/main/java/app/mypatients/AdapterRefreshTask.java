package app.mypatients;

/**
 * Notifies the bed list adapter that its data changed.
 */
public final class AdapterRefreshTask implements Runnable {
   public final BedListFragment ref;
   public final int mode;

   public AdapterRefreshTask(BedListFragment ref, int mode) {
      this.mode = mode;
      this.ref = ref;
   }

   @Override
   public final void run() {
      switch (mode) {
         default:
            // Must run on the main thread, as RecyclerView requires, and ref.adapter must already
            // exist.
            ref.adapter.notifyDataSetChanged();
            break;
      }
   }
}
