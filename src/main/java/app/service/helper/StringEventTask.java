/*
 * Hands one string from the service to the bound activity, and the mode decides its meaning. Mode
 * 0 shows it as a message, 1 reports it as a patient uid for the auto-enable change, and any other
 * value reports it as a share mode. No branch checks the string, so null or empty text is passed
 * on unchanged; with no bound activity each branch only logs.
 */
package app.service.helper;

import app.archive.Logger2;

import com.dorsaza.app.digistatmobile.service.DGMService;

// UI events with a single string parameter: requestToast, onAutoEnableMyPatients and onShareMode
public final class StringEventTask implements Runnable {

    /**
     * Only 0 and 1 are matched; 2 and any other value, negative ones included, select the
     * share-mode branch.
     */
    public final int mode;
    public final DGMService service;
    public final String text; // message / patientUid / mode

    public StringEventTask(DGMService service, String text, int mode) {
        this.mode = mode;
        this.service = service;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0: {
                if ( service.boundActivity != null ) {
                    ((DGMServiceListener) service.boundActivity).showMessage(text);
                } else {
                    Logger2.verbose("DGMService", "requestToast: no listener attached on this event");
                }
                break;
            }

            case 1: {
                if ( service.boundActivity != null ) {
                    ((DGMServiceListener) service.boundActivity).onAutoEnableMyPatientsChange(text);
                } else {
                    Logger2.verbose("DGMService", "onAutoEnableMyPatients: no listener attached on this event");
                }
                break;
            }

            default: {
                if ( service.boundActivity != null ) {
                    ((DGMServiceListener) service.boundActivity).onShareModeChange(text);
                } else {
                    Logger2.verbose("DGMService", "onShareMode: no listener attached on this event");
                }
                break;
            }
        }
    }
}
