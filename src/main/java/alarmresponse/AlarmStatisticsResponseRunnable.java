/*
 * Passes a parsed server reply about patient device events to the alarm statistics activity and
 * logs a warning when the reply reports failure. The kind chosen at construction selects the
 * branch: kind 0 delivers event statistics through showEventStats, and any other value delivers
 * the event list through showEvents. The screen update is skipped when the module has no activity,
 * but the failure warning is written either way, because it runs after and outside the activity
 * check.
 */
package alarmresponse;

import xml.CommandResponse;
import xml.ParsedMessage;

import app.archive.Logger2;
import app.error.ServerError;
import pelletix.PatientRefList;
import pelletix.PatientRefBuffer;

import com.dorsaza.app.digistatmobile.modules.alarmstatistics.ASActivity;
import com.dorsaza.app.digistatmobile.modules.alarmstatistics.ASModule;

public final class AlarmStatisticsResponseRunnable implements Runnable {

    public final ASModule module;
    public final ParsedMessage response;
    /**
     * 0 selects the statistics branch; every other value, negative ones included, falls to the
     * events branch.
     */
    public final int kind;

    public AlarmStatisticsResponseRunnable(ASModule module, ParsedMessage response, int kind) {
        this.kind = kind;
        this.module = module;
        this.response = response;
    }

    @Override
    public void run() {

        // Kind 0 needs a PatientRefBuffer and other kinds need a PatientRefList. The response
        // must also be a CommandResponse, or the casts throw ClassCastException.
        switch (this.kind) {

            case 0: {

                final ASModule module = this.module;

                final ASActivity activity = module.getActivity();
                if (activity != null) {
                    final PatientRefBuffer statsResponse = (PatientRefBuffer) this.response;
                    final CommandResponse response = (CommandResponse) this.response;
                    // A successful reply passes a null error, so null means success to the
                    // activity; on failure the reply's description and error code are wrapped in a
                    // ServerError.
                    activity.showEventStats(statsResponse.items, response.isOk() ? null : new ServerError(response.description, response.errorCode));
                }

                final PatientRefBuffer response = (PatientRefBuffer) this.response;
                if (!response.isOk()) {
                    final String LOG_TAG = module.getLogTag();
                    Logger2.warn(LOG_TAG, String.format("onCommandReceived: WARN: failure in response for GetPatientsDevicesEventsStats_RS", new Object[]{}));
                }
            }
            break;

            default: {

                final ASModule module = this.module;

                final ASActivity activity = module.getActivity();
                if (activity != null) {
                    final PatientRefList eventsResponse = (PatientRefList) this.response;
                    final CommandResponse response = (CommandResponse) this.response;
                    // Same null-on-success rule as the statistics branch, with the item list taken
                    // from the PatientRefList view of the reply.
                    activity.showEvents(eventsResponse.items, response.isOk() ? null : new ServerError(response.description, response.errorCode));
                }

                final PatientRefList response = (PatientRefList) this.response;
                if (!response.isOk()) {
                    final String LOG_TAG = module.getLogTag();
                    Logger2.warn(LOG_TAG, String.format("onCommandReceived: WARN: failure in response for GetPatientsDevicesEvents_RS", new Object[]{}));
                }
            }
            break;
        }
    }
}
