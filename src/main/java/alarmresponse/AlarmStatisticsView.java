/*
 * Callbacks a screen implements to show an alarm, event statistics or event lists with a possible
 * server error, and to refresh.
 */
package alarmresponse;

import app.error.ServerError;
import alarms.StateHolder;
import app.modules2.ModuleEventListener;

import java.util.ArrayList;

public interface AlarmStatisticsView extends ModuleEventListener {

    void showAlarm(StateHolder alarm);

    void showEventStats(ArrayList events, ServerError result);

    void showEvents(ArrayList events, ServerError result);

    void refresh();
}
