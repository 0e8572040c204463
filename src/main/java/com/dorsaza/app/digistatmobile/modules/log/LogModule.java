/*
 * Handles three log-related messages from the server: a crash-log write response, a request to
 * send log data, and a clinical-log write response. After bootstrap it starts syncing stored crash
 * stack traces through the service. Each crash-log response updates that record's sync flag in
 * CrashDatabase and starts the next sync on success. The crashListener holder supplies the record,
 * the service, the owning module and the async task used for that step, and it is detached after
 * each response. Results and requests are passed to LoadCallback listeners.
 */
package com.dorsaza.app.digistatmobile.modules.log;


import xml.ParsedMessage;

import state.DashboardFilterList;

import app.archive.Logger2;

import app.modules2.ModuleBase;

import app.callbacks2.LoadCallback;

import app.error.ErrorInfo;

import app.error.ServerError;

import app.error.SyncExceptionStore;

import placeholder.PlaceholderMarker;

import placeholder.StringResult;

import placeholder.PlaceholderData;

import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.exception.CrashDatabase;
import com.dorsaza.commonlib.exception.ExceptionRecord;

public class LogModule extends ModuleBase
{
    public static final int NO_LISTENER = 0;

    /**
     * Holder filled from outside the code shown. Its fields are read as: first the
     * ExceptionRecord, second the DGMService, third the owning LogModule and fourth the
     * SyncExceptionStore. Cleared after every crash-log response and by reset.
     */
    public DashboardFilterList crashListener;
    /**
     * Callback told the result of a clinical-log write. It must be a LoadCallback when set.
     */
    public Object              clinicalListener;

    public LogModule()
    {
        super();

        crashListener = null;
        clinicalListener = null;
    }

    @Override
    public void onBootstrapCompleted(ErrorInfo errorInfo)
    {
        super.onBootstrapCompleted(errorInfo);

        // The stored stack traces are synced only after a successful bootstrap.
        if (errorInfo != null)
        {
            Logger2.warn("LogModule", String.format("onBootstrapCompleted: WARN: %s", errorInfo));
            return;
        }

        DGMService service = (DGMService) serviceHolder.holder;

        service.syncLocalStacktraces();
    }

    @Override
    public void reset()
    {
        Logger2.debug("LogModule", "resetModule");

        super.reset();

        // Both listener slots are dropped, so a response that arrives after reset is only logged.
        crashListener = null;
        clinicalListener = null;
    }

    @Override
    public void onServiceUnbound(DGMService service)
    {
        Logger2.debug("LogModule", String.format("setListener: setting %s", service));

        // receive casts this listener to LoadCallback, so the service passed here must implement
        // that interface.
        this.listener = service;
    }

    @Override
    public boolean receive(ParsedMessage command)
    {
        Logger2.verbose("LogModule", String.format("onCommandReceived: %s", command));

        // Crash-log write response. The listener is told first, then the matching CrashDatabase
        // record is updated.
        if (command instanceof PlaceholderMarker)
        {
            PlaceholderMarker logResponse = (PlaceholderMarker) command;
            ServerError serverError = (logResponse.isSuccess() ? null : new ServerError(logResponse.errorDesc, logResponse.errorCode));

            if (listener != null)
            {
                ((LoadCallback) listener).setListener(serverError);
            }
            else
            {
                Logger2.warn("LogModule", "onCommandReceived:WriteCrashLogRS: WARN: no listener attached");
            }

            // This local copy shadows the inherited listener field for the rest of this branch, so
            // the code below uses crashListener.
            final DashboardFilterList listener = crashListener;

            if (listener != null)
            {
                SyncExceptionStore asyncTask = (SyncExceptionStore) listener.fourth;
                ExceptionRecord stacktraceData = (ExceptionRecord) listener.first;

                if (serverError != null)
                {
                    Logger2.warn("b", "sendToServerAsync::onCrashLogSent: ERROR: " + serverError);

                    // On an error the record is marked as not synced and no further sync is
                    // started, so the chain stops at this record.
                    CrashDatabase.getInstance(asyncTask.getContext()).setServerSync(stacktraceData.id, false);
                }
                else
                {
                    boolean success = CrashDatabase.getInstance(asyncTask.getContext()).setServerSync(stacktraceData.id, true);

                    if (!success)
                    {
                        Logger2.warn("b", "sendToServerAsync: WARN: setServerSync failed!");
                    }

                    DGMService service = (DGMService) listener.second;

                    // Each successful write starts the next sync, so stored stack traces go out
                    // one response at a time.
                    service.syncLocalStacktraces();
                }

                LogModule module = (LogModule) listener.third;

                // Detach the crash listener once the crash log has been answered
                Logger2.verbose("LogModule", "setCrashListener: setting null");

                // Clears the field on the module held in the holder, which is not necessarily this
                // instance.
                module.crashListener = null;
            }
            else
            {
                Logger2.warn("LogModule", "onCommandReceived:WriteCrashLogRS: WARN: no crash-listener attached");
            }

            return true;
        }
        else if (command instanceof StringResult)
        {
            if (listener != null)
            {
                Logger2.warn("LogModule", String.format("onCommandReceived:SendLogDataRQ: listener: %s", listener));

                StringResult sendLogCommand = (StringResult) command;

                if ((sendLogCommand.text == null) || sendLogCommand.text.equalsIgnoreCase("all"))
                {
                    ((LoadCallback) listener).refresh();
                }
                else
                {
                    ((LoadCallback) listener).showMessage(sendLogCommand.text);
                }
            }
            else
            {
                Logger2.info("LogModule", "onCommandReceived:SendLogDataRQ: WARN: no listener attached");
            }

            return true;
        }
        else if (command instanceof PlaceholderData)
        {
            PlaceholderData logResponse = (PlaceholderData) command;
            ServerError serverError = (logResponse.isSuccess() ? null : new ServerError(logResponse.errorDesc, logResponse.errorCode));

            if (clinicalListener != null)
            {
                ((LoadCallback) clinicalListener).setListener(serverError);
            }
            else
            {
                Logger2.warn("LogModule", "onCommandReceived:WriteClinicalLogRS: WARN: no listener attached");
            }

            return true;
        }
        else
        {
            Logger2.warn("LogModule", "onCommandReceived: WARN: command not understood");

            // Returning false lets the caller know the message was not handled here.
            return false;
        }
    }
}
