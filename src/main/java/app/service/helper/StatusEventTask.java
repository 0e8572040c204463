/*
 * Fans out argument-free events from the service to one of four listener fields chosen by mode.
 * Mode 0 clears the domain listener, 2 and 3 call the start and finish hooks of the auth listener,
 * and 4 reports low battery to the connectivity listener. Modes 1 and 5 to 7 reach the bound
 * activity, as does every value above 7. Each branch casts its field to the interface it calls, so
 * whatever is stored there must implement that interface.
 */
package app.service.helper;

import app.archive.Logger2;
import app.quareria.service.UploadCallback;

import com.dorsaza.app.digistatmobile.service.DGMService;

import core.DomainCallbacks;

import events.UserEventListener;

// Zero-argument listener notifications
public final class StatusEventTask implements Runnable {

    /**
     * Values outside 0 to 7, negative ones included, all run the my-patient-mode branch.
     */
    public final int mode;
    /**
     * Listener fields are read in run, so the task sees the listeners set when it executes, not
     * those set when it was created.
     */
    public final DGMService service;

    public StatusEventTask(DGMService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0: {
                // Modes 0 and 1 skip silently when their listener is missing, while every other
                // mode writes a verbose log line.
                if (service.domainListener != null) {
                    ((DomainCallbacks) service.domainListener).onClear();
                }
                break;
            }

            case 1: {
                if ( service.boundActivity != null ) {
                    ((DGMServiceListener) service.boundActivity).onBootstrapCompleted();
                }
                break;
            }

            case 2: {
                if ( (service.authListener) != null ) {
                    ((UploadCallback) service.authListener).onStart2();
                } else {
                    Logger2.verbose("DGMService", "onWifiSignalPoor: no listener attached on this event");
                }
                break;
            }

            case 3: {
                if ( (service.authListener) != null ) {
                    ((UploadCallback) service.authListener).onFinished();
                } else {
                    Logger2.verbose("DGMService", "onWifiSignalStrong: no listener attached on this event");
                }
                break;
            }

            // Low battery goes to the same connectivity listener that receives charge status and
            // level changes from the other tasks.
            case 4: {
                if ( (service.connectivityListener) != null )
                    ((UserEventListener) service.connectivityListener).onBatteryLow();
                else
                    Logger2.verbose("DGMService", "onBatteryLow: no listener attached on this event");
                break;
            }

            case 5: {
                if ( service.boundActivity != null ) {
                    ((DGMServiceListener) service.boundActivity).onModuleBadgesUpdated();
                } else {
                    Logger2.verbose("DGMService", "onModuleBadgesUpdated: no listener attached on this event");
                }
                break;
            }

            case 6: {
                if ( service.boundActivity != null ) {
                    ((DGMServiceListener) service.boundActivity).onPatientFormatChange();
                } else {
                    Logger2.verbose("DGMService", "onPatientFormatChange: no listener attached on this event");
                }
                break;
            }

            case 7: {
                if ( service.boundActivity != null ) {
                    ((DGMServiceListener) service.boundActivity).onDISLabelChange();
                } else {
                    Logger2.verbose("DGMService", "onDISLabelChange: no listener attached on this event");
                }
                break;
            }

            default: {
                if ( service.boundActivity != null ) {
                    ((DGMServiceListener) service.boundActivity).onMyPatientModeChange();
                } else {
                    Logger2.verbose("DGMService", "onMyPatientModeChange: no listener attached on this event");
                }
                break;
            }
        }
    }
}
