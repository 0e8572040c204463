/*
 * Listener for the results of domain operations: bed and patient selection and reassignment, list
 * loads and filters, saves, flags, messages and errors. An implementer must supply all sixteen
 * abstract methods. The seven default methods do nothing unless overridden, so a listener can
 * ignore those events.
 */
package core;

import app.error.ErrorInfo;
import app.error.ServerError;

import java.util.ArrayList;

public interface DomainCallbacks {

    void onBedPatientChanged(BedInfo bedInfo, PatientData patientData, ErrorInfo errorInfo);

    void onFilteredList(ArrayList items, ServerError error);

    void onListLoaded(ArrayList items);

    void onStart();

    void onResult(ServerError error);

    void onBedPatientSelected(BedInfo bedInfo, PatientData patientData);

    /**
     * Gets the bed before and after the change, together with the patient and any error.
     */
    void onAssignmentChanged(BedInfo oldBed, BedInfo newBed, PatientData patientData, ErrorInfo errorInfo);

    void onError(ServerError error);

    void onMessage(String message, ServerError error);

    void onClear();

    void onSaved(ServerError error);

    void onBedSelected(BedInfo bedInfo);

    void onLoaded(ServerError error);

    void onPatientSelected(PatientData patientData);

    void onFlagChanged(boolean flagged, ServerError error);

    void onRefresh();

    default void onStart3(ServerError error) { }

    default void onDomainPatientsCompleted(ServerError error) { }

    default void onResolvePatientCode(String code, ServerError error) { }

    default void onBedDataChanged(ArrayList beds) { }

    default void onDomainBedUpdated(BedInfo bedInfo) { }

    default void onMyBedsUpdated() { }

    default void onPing(ServerError error) { }
}
