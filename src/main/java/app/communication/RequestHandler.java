/*
 * Declares handlers for an alarm list response and a technical alarms request, each given a
 * ServerError.
 */
package app.communication;

import alarm.AddTechnicalAlarmsRequest;
import alarm.AlarmListResponse;

import app.error.ServerError;

public interface RequestHandler {

    void handleRequest(final AlarmListResponse rq, final ServerError how);

    void handleAlarms(final AddTechnicalAlarmsRequest rq, final ServerError how);
}
