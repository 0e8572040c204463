package app.cdss;

import app.modules2.ModuleEventListener;

import core.BedInfo;

/**
 * Module event listener that also exposes a refresh hook and the domain, patient and bed events
 * that the rules screen passes on to its visible fragments.
 */
public interface ActionCallback extends ModuleEventListener {
    void refresh();

    default void onDomainRefresh() {
    }

    default void onPatientEdited(String patientId) {
    }

    default void onBedInfoUpdate(BedInfo bed) {
    }

    @Override
    default void onComplete() {
    }

    @Override
    default void onError(String str) {
    }

    @Override
    default void onModuleLoaded(BedInfo bedInfo) {
    }
}
