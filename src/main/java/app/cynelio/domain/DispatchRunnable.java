/*
 * Runs a header update on one of several fragment types, chosen by kind. It reads that fragment's
 * PatientHeader and shows the indication level given by target on it. The value must have the
 * fragment type that matches kind, or the cast throws ClassCastException. A null header in any
 * branch makes the run do nothing.
 */
package app.cynelio.domain;

import com.google.android.material.datepicker.PatientHeader;

import app.cdss.ui.DomainPatientFragment;
import app.diary.ui.DiaryNoteFragment;
import app.online.ui.IndicationsFragment;
import app.vitals.datasets.VitalsBaseFragment3;

public final class DispatchRunnable implements Runnable {

    /**
     * Fragment the header is read from; its runtime type has to fit the branch kind selects.
     */
    public final Object value;

    public final int kind;

    /**
     * Indication level passed unchanged to showIndicationLevel in every branch.
     */
    public final int target;

    public DispatchRunnable(
        final int target,
        final int kind,

        final Object value
    ) {
        this.kind = kind;
        this.value = value;
        this.target = target;
    }

    @Override
    public final void run() {
        Object value = this.value;
        // Kinds 0, 1, 4 and 5 have their own branches. Each fragment type exposes its header
        // through a different getter.
        switch (this.kind) {
            case 0:
                DomainFragment domainFragment = (DomainFragment) value;
                PatientHeader domainPicker = domainFragment.getHeaderView();
                if (domainPicker != null) {
                    domainPicker.showIndicationLevel(this.target);
                }
                break;
            case 1:
                DomainPatientFragment patientFragment = (DomainPatientFragment) value;
                PatientHeader patientPicker = patientFragment.getRuleLoader();
                if (patientPicker != null) {
                    patientPicker.showIndicationLevel(this.target);
                }
                break;
            case 4:
                VitalsBaseFragment3 vitalsFragment = (VitalsBaseFragment3) value;
                PatientHeader vitalsPicker = vitalsFragment.getNotifier();
                if (vitalsPicker != null) {
                    vitalsPicker.showIndicationLevel(this.target);
                }
                break;
            case 5:
                IndicationsFragment indicationsFragment = (IndicationsFragment) value;
                PatientHeader indicationsPicker = indicationsFragment.getPatientView();
                if (indicationsPicker != null) {
                    indicationsPicker.showIndicationLevel(this.target);
                }
                break;
            // Reached for kinds 2 and 3, negatives and anything above 5, so value must then be a
            // DiaryNoteFragment.
            default:
                DiaryNoteFragment diaryFragment = (DiaryNoteFragment) value;
                PatientHeader diaryPicker = diaryFragment.getDateView();
                if (diaryPicker != null) {
                    diaryPicker.showIndicationLevel(this.target);
                }
                break;
        }
    }
}
