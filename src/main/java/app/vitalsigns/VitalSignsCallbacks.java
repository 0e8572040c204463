/*
 * Declares the vital-signs callbacks that a module listener receives, one for each server reply or
 * event, and extends ModuleEventListener. The Runnable tasks in this package call methods with
 * these names on VSActivity.
 */
package app.vitalsigns;

import app.content.model.Indicator;
import app.content.model.ItemGroup;
import app.dataset.Intervals;
import app.error.ServerError;
import app.modules2.ModuleEventListener;
import app.style.Style;

import java.util.ArrayList;

public interface VitalSignsCallbacks extends ModuleEventListener {
    void onVSDatasetError(ServerError error);

    void onVSDatasetAdded(String id, ServerError error);

    void onVSGetParameterValue(String patientId, String datasetId, String itemId, String value, String date, String time, String comment, ServerError error);

    void onVSGetAllDatasets(ArrayList datasets, ServerError error);

    /**
     * The only member that takes no ServerError argument.
     */
    void onVSLogoutDone();

    void onVSActualDatasetDetails(ItemGroup itemGroup, ServerError error);

    void onVSActualDatasetsExpired(ArrayList datasets, ServerError error);

    void onVSEnableDatasetComplete(ServerError error);

    void onVSHistory(Intervals intervals, ServerError error);

    void onVSExistingScoreCalculated(Style style, ServerError error);

    void onVSScoreCalculated(Style style, ServerError error);

    /**
     * Takes the ServerError first, unlike the other members, which take it last.
     */
    void onVSActualDatasetAdded(ServerError error, String message, String detail);

    void onVSGetActiveDatasets(long timestamp, ArrayList items, ServerError error);

    void onVSGetDatasetsReady(ArrayList datasets, ServerError error);

    /**
     * The only member that returns a value; VitalSignsQueryTask ignores the boolean it returns.
     */
    boolean onVSGetScoreValue(String patientId, String datasetId, String startDate, String endDate, String type, ServerError error);

    void onVSActualDatasetDeleted(String patientId, String datasetId, String data, ServerError error);

    void onVSGetStdDatasetItems(String id, ArrayList<Indicator> values, ServerError error);

    void onVSActualDatasetEdited(String patientId, String datasetId, String data, ServerError error);

    void onVSDatasetEdited(ServerError error);

    void onVSEnableDatasetNotification(String patientId, String datasetId, String startDate, String endDate, String type, ServerError error);

    void onVSGetAllDatasetParameters(ArrayList parameters, ServerError error);
}
