/*
 * Posted as a Runnable to redraw the row at the fragment's current position, doing nothing when no
 * adapter exists yet.
 */
package app.vitals.datasets;

import androidx.recyclerview.widget.RecyclerView;

// Notifies the fragment's adapter that the selected item changed.
public final class DiaryListRefreshTask implements Runnable {
    public final int kind;
    public final VTAudioFragment fragment;

    public DiaryListRefreshTask(VTAudioFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // All four branches end the same way: fetch the adapter and, if present, notify a change
        // at getCurrentPosition, so kind does not change the outcome.
        switch (this.kind) {
            case 0: {
                VTAudioFragment fragment = this.fragment;
                RecyclerView.Adapter adapter = fragment.getListAdapter();
                // A null adapter, such as before the list is set up, means nothing is redrawn.
                if (adapter != null) {
                    // notifyItemChanged rebinds only that row, and the position must lie within
                    // the adapter's item count.
                    adapter.notifyItemChanged(fragment.getCurrentPosition());
                }
                return;
            }
            case 1: {
                VTAudioFragment fragment = this.fragment;
                fragment.getActivity();
                RecyclerView.Adapter adapter = fragment.getListAdapter();
                if (adapter != null) {
                    adapter.notifyItemChanged(fragment.getCurrentPosition());
                }
                return;
            }
            case 2: {
                VTAudioFragment fragment = this.fragment;
                fragment.getActivity();
                RecyclerView.Adapter adapter = fragment.getListAdapter();
                if (adapter != null) {
                    adapter.notifyItemChanged(fragment.getCurrentPosition());
                }
                return;
            }
            default: {
                VTAudioFragment fragment = this.fragment;
                RecyclerView.Adapter adapter = fragment.getListAdapter();
                if (adapter != null) {
                    adapter.notifyItemChanged(fragment.getCurrentPosition());
                }
                return;
            }
        }
    }
}
