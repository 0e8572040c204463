package app.cynelio.listeners2;

import app.modules2.ModuleEventListener;

import core.BedInfo;

/**
 * A medication screen that follows the patient list: told to refresh when the user's patient
 * mode changes and when the domain is reloaded, and told of an edited patient or an updated bed.
 * The domain module's events arrive under ModuleEventListener's names and are handed on here.
 */
public interface PatientEventListener extends ModuleEventListener {
    void refresh();

    void onDomainRefresh();

    default void onPatientEdited(String patientId) {
    }

    default void onBedInfoUpdate(BedInfo bed) {
    }

    @Override
    default void onComplete() {
        onDomainRefresh();
    }

    @Override
    default void onError(String patientId) {
        onPatientEdited(patientId);
    }

    @Override
    default void onModuleLoaded(BedInfo bed) {
        onBedInfoUpdate(bed);
    }
}
