/*
 * Routes a click to a VitalsDatasetFragment action chosen by kind: kinds 0 and 1 both call
 * cancelPressed, and any other kind forces a score recalculation with true. One class serves
 * several buttons, each constructed with its own kind.
 */
package app.vitals.datasets;

import android.view.View;

    public final class DiaryFragmentClickListener implements View.OnClickListener {
        public final int kind;
        public final VitalsDatasetFragment fragment;

        public DiaryFragmentClickListener(VitalsDatasetFragment fragment, int kind) {
            this.kind = kind;
            this.fragment = fragment;
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            VitalsDatasetFragment vitalsDatasetFragment = this.fragment;
            switch (this.kind) {
                case 0:
                    vitalsDatasetFragment.cancelPressed();
                    return;
                case 1:
                    vitalsDatasetFragment.cancelPressed();
                    return;
                default:
                    vitalsDatasetFragment.forceCalculateScore(true);
                    return;
            }
        }
    }
