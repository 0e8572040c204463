/*
 * Activity that, shown over the lock screen, reads an NFC tag payload passed in the launching
 * intent and asks the smart central module to silence alarms for the bed or beds it names. The
 * payload is stored in tagData by onCreate or onNewIntent. Once the service is bound,
 * onServiceBound registers this activity and the module as listeners, checks commands and
 * permissions through checkDispatchPermissions, and calls silenceByBedId, which decodes the JSON,
 * matches bed ids against the module's bed list and sets the alarm filter. The module callbacks
 * showDeviceDetails and updateList then filter results by selectedBed and matchingBeds, and
 * onPause detaches the listeners and cancels the timer.
 */
package com.dorsaza.app.digistatmobile.modules.fennelia;

import app.clicks.DeferredTask;

import app.clicks.DispatchingCallback;

import app.cynelio.domain.DispatchRunnable2;

import core.BedInfo;

import app.backpress.NfcShowOverLockScreen;
import app.backpress.AndroidCompatHelper;

import app.tasks.FenneLiaView;

import device.Bed;
import device.Device;
import device.DeviceEvent;

import app.error.ErrorInfo;
import app.state.RunState;
import app.error.ServerError;

import app.geometry.ExtraItemSet;

import app.record.Session;

import alarm.AlarmEvent;

import attendance.SCMAttendanceMode;

import app.content.model.Measurement;

import app.device.DeviceUtils;

import app.archive.Logger2;

import app.motion.MotionUtils;

import utils.ToastUtils;
import utils.FileTypeResolver;

import settings.QuareriaSettings;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule;
import com.dorsaza.app.digistatmobile.modules.webcam.WebCamModule;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.ui.UMSBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Classe per la gestione della lettura del tag NFC per silenziare un allarme.
 */
public class SilenceActivityNFC extends BaseActivity implements FenneLiaView {

    /**
     * Encoded NFC payload from the "nfc_silence_extra" intent extra. It stays empty when the
     * intent lacks that extra, and onServiceBound then only reports the alarm as inactive.
     */
    public String tagData = "";

    /**
     * Bed matched by a single bed_id in the tag. It is reset to null on each silenceByBedId call,
     * and showDeviceDetails compares incoming alarm events against it ignoring case.
     */
    public Bed selectedBed = null;

    /**
     * Beds found for a semicolon-separated bed_id list. Each silenceByBedId call recreates it
     * empty, so updateList only forwards alarms after a multi-bed tag has matched at least one
     * bed.
     */
    public ArrayList matchingBeds = null;

    /**
     * Attributo di appoggio per inserire l'icona dell'activity.
     */
    public AppCompatImageView iconView = null;

    /**
     * Attributo di appoggio per inserire il titolo dell'activity.
     */
    public TextView titleView = null;

    /**
     * Timer che esegue il task ritardato dopo 3 secondi.
     */
    public Timer timer = null;

    /**
     * Metodo invocato all'avvio dell'activity.
     * @param savedInstanceState Stato precedente dell'activity, NULL se è la prima volta che viene lanciata.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //L'activity è stata creata e non è stata fermata
        wasStopped = true;

        Logger2.debug("SilenceActivityNFC", "onCreate");

        final boolean isSh1 = DeviceUtils.isSh1();

        app.util.ToastUtils.applyWindowStyle(this);

        if(isSh1) {
            ToastUtils.hideNavigationBar(this);
        }

        //Carica il layout corrispondente per l'activity da visualizzare
        setContentView(R.layout.nfc_silence_activity);

        //fix per riaprire il device anche se locked
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            // Above O_MR1 the activity uses these helper calls and a KeyguardManager dismissal.
            // Older levels take the else branch, which sets the equivalent window flags and also
            // keeps the screen on.
            NfcShowOverLockScreen.showWhenLocked(this);
            NfcShowOverLockScreen.turnScreenOn(this);

            final KeyguardManager keyguardManager =
                    (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // getSystemService may return null, and in that case the keyguard dismissal is skipped
            // instead of failing.
            if (keyguardManager != null) {
                AndroidCompatHelper.dismissKeyguard(keyguardManager, this);
            }

        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        //Inizializza i widget presenti nel layout corrispondente per l'activity da visualizzare
        //Associa l'immagine del modulo alla corrispondente ImageView del layout
        iconView = findViewById(R.id.nfc_silence_icon);
        //Associa il nome del modulo al corrispondente TextView del layout
        titleView = findViewById(R.id.nfc_silence_title);

        //L'intent che ha lanciato l'activity contiene i dati del tag NFC?
        if (getIntent() != null && getIntent().hasExtra("nfc_silence_extra")) {

            // The payload is only stored here. Silencing waits for onServiceBound, because
            // silenceByBedId needs the bound module.
            tagData = getIntent().getStringExtra("nfc_silence_extra");
        }

        //Inizializza la barview dell'activity
        barView = new UMSBarView(findViewById(android.R.id.content), 0, new FileTypeResolver(17));
        barView.applyMargin(MotionUtils.isWideScreen(this));

        // The duhTheme setting decides whether the bar's container view is hidden or shown.
        if (QuareriaSettings.getInstance(getApplicationContext()).duhTheme) {
            barView.hideContainerView();
        } else {
            barView.showContainerView();
        }

        barView.resetAlarms();
        barView.setUser(getString(R.string.aggiolab));
        barView.setMode(1);
        barView.setBarBackground(getResources().getColor(R.color.barViewBackground));
    }

    /**
     * Metodo invocato all'avvio di una nuova intent.
     * @param intent Intent da processare.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.hasExtra("nfc_silence_extra")) {

            // Replaces the stored payload when the running activity receives a new tag. This
            // method does not start silencing itself.
            tagData = intent.getStringExtra("nfc_silence_extra");
        }
    }

    /**
     * Metodo invocato al ritorno del focus ai componenti dell'activity.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // The dialog appears only when wasStopped is true and the service reports that it is not
        // running. onCreate sets wasStopped to true.
        if (wasStopped && (!wasStopped || !DGMService.isServiceRunning)) {
            showMessage(getString(R.string.fennelia_mobile_connection_error));
        }
    }

    /**
     * Metodo invocato alla perdita del focus della pagina.
     */
    @Override
    public final void onPause() {

        // Undoes the listener registrations made in onServiceBound, so the module and the webcam
        // module stop calling back into a paused activity.
        SCMModule scmModule = findScmModule();

        if (scmModule != null) {

            WebCamModule webCamModule = (WebCamModule) scmModule.serviceHolder.getModule("WebCam");

            if (webCamModule != null) {

                webCamModule.listener7 = null;
            }

            scmModule.listener4 = null;
            scmModule.listener4 = null;
        }

        // Cancelling here keeps the deferred task scheduled by restartTimer from running after the
        // pause.
        if (timer != null) {

            timer.cancel();
            timer = null;
        }

        super.onPause();
    }

    @Override
    public final void onComplete() {

    }

    /**
     * Metodo per passare l'accesso alla classe FenneLiaModule.
     * @return FenneLiaModule caricato nella piattaforma, NULL se il servizio non è disponibile.
     */
    public final SCMModule findScmModule() {

        // serviceHelper.service is null until the service is bound, so callers receive null and
        // must handle it. checkDispatchPermissions then shows the no-permission error.
        DGMService service = serviceHelper.service;

        if (service == null) {

            return null;
        }

        return (SCMModule) service.moduleRegistry.getModule("SMARTCENTRALMOBILE");
    }

    /**
     * These empty overrides satisfy the FenneLiaView interface, and this screen ignores the
     * callbacks.
     */
    @Override
    public final void clearList() {

    }

    @Override
    public final void setReadOnly(boolean isReadOnly) {

    }

    @Override
    public final void updateDeviceStatus(ServerError error) {

    }

    @Override
    public final void showServerError(ServerError error) {

    }

    @Override
    public final void showCount(int count) {

    }

    public final void showMessage(String message) {

        // Every user-visible message in this activity goes through this dialog.
        connectionHelper.showDialog(message, new DispatchingCallback(9, this));
    }

    @Override
    public final void addDevices(ErrorInfo error, ArrayList devices) {

    }

    @Override
    public final void showDevices(ArrayList items, ServerError error) {

    }

    @Override
    public final void showErrorCode(int requestId, String message) {

    }

    @Override
    public final void setRefreshing(boolean refreshing) {

    }

    @Override
    public final void setButtonsEnabled(boolean enabled) {

    }

    @Override
    public final void setSaving(boolean saving) {

    }

    @Override
    public final void showPatientName(String patientName) {

    }

    @Override
    public final void onModuleLoaded(BedInfo bedInfo) {

    }

    @Override
    public final void setSelectedIndex(int index) {

    }

    @Override
    public final void showNotes(ArrayList notes) {

    }

    @Override
    public final void showDataMap(HashMap data) {

    }

    @Override
    public final void showVitalsMap(HashMap vitalsData) {

    }

    @Override
    public final void showReadings(ArrayList readings) {

    }

    @Override
    public final void showItems(ArrayList devices) {

    }

    @Override
    public final void showError(String message) {

    }

    @Override
    public final void showToast(String message) {

    }

    @Override
    public final void updateDevices(ErrorInfo errorInfo, ArrayList devices) {

    }

    @Override
    public final void showDeviceDetails(AlarmEvent alarmEvent, ErrorInfo error) {

        if (error != null) {

            // With an error, the message is shown when the event has no bed or when its bed
            // matches selectedBed ignoring case. Errors for other beds are dropped.
            if (alarmEvent == null || (selectedBed != null && alarmEvent.bedId.equalsIgnoreCase(selectedBed.getBedId()))) {

                this.showMessage(error.formatMessage());
            }
        } else {

            // On success, only events for the selected bed are handed to the UI thread. After a
            // multi-bed tag selectedBed is null, so nothing is posted here.
            if (selectedBed != null && alarmEvent != null && alarmEvent.bedId.equalsIgnoreCase(selectedBed.getBedId())) {

                runOnUiThread(new DispatchRunnable2(2, this, alarmEvent));
            }
        }
    }

    @Override
    public final void onAcquisitionResult(DeviceEvent deviceEvent, String measureName, String mappingName, ServerError error) {

    }

    @Override
    public final void onAcquisitionUpdate(ServerError error, Bed bed, Device device, ArrayList readings) {

    }

    @Override
    public final void updateStatus(ServerError error, String name, RunState state, String value, int index) {

    }

    @Override
    public final void showPatientVitals(Session session, ErrorInfo error) {

    }

    @Override
    public final void showCommandResult(ExtraItemSet resultInfo, ErrorInfo error) {

    }

    @Override
    public final void onDeviceSelected(ServerError error) {

    }

    @Override
    public final void updateList(ErrorInfo error, ArrayList alarms) {

        if (error != null) {

            // On error, the message is shown only when there are no alarms or no multi-bed match.
            // Otherwise the error is ignored.
            if (alarms == null || alarms.isEmpty() || matchingBeds == null || matchingBeds.isEmpty()) {

                this.showMessage(error.formatMessage());
            }
        } else {

            // Success is posted to the UI thread only when a multi-bed tag matched beds. An empty
            // but non-null alarm list is still posted.
            if (alarms != null && matchingBeds != null && !matchingBeds.isEmpty()) {

                runOnUiThread(new DispatchRunnable2(3, this, alarms));
            }
        }
    }

    /**
     * Metodo che controlla ci siano i permessi e i comandi attivi per lo smart central.
     * @return {@code true} se la funzionalità può andare avanti.
     *         {@code false} altrimenti.
     */
    public final boolean checkDispatchPermissions() {

        SCMModule scmModule = this.findScmModule();

        if (scmModule != null) {

            // Dispatching is refused unless the module has a command and also reports it as
            // pending.
            if (!scmModule.hasCommand() || !scmModule.isCommandPending()) {

                showMessage(getString(R.string.fennelia_mobile_disabled));

                return false;
            }

            // Even with a command available, silencing proceeds only when the alarm filter is
            // enabled and either no Permission module is registered or that module returns a
            // non-null entry for this permission key. Every other path shows a message and returns
            // false.
            if (scmModule.isAlarmFilterEnabled()) {

                PermissionModule permissionMdl = (PermissionModule)
                        scmModule.serviceHolder.getModule("Permission");

                if (permissionMdl == null
                        || permissionMdl.getModulePermission("DIGISTATMOBILE", "FENNELIA_DISABLE_MOBILE_DISPATCHING") != null) {

                    // Lo fennelia può andare
                    return true;
                }
            }

            showMessage(getString(R.string.fennelia_mobile_permission_off));

            return false;

        } else {

            showMessage(getString(R.string.fennelia_mobile_no_permission_error));

            return false;
        }
    }

    @Override
    public final void onServiceBound(ErrorInfo error) {
        super.onServiceBound(null);

        final SCMModule scmModule = findScmModule();

        if (scmModule != null) {

            //Imposta l'activity come listener del modulo.
            scmModule.listener4 = this;

            scmModule.listener4 = this;

            //Imposta il modulo come listener del modulo WebCam.
            WebCamModule webCamModule = (WebCamModule) scmModule.serviceHolder.getModule("WebCam");

            if (webCamModule != null) {

                // The module, not the activity, listens to webcam events.
                webCamModule.listener7 = scmModule;
            }
        }

        if (tagData != null && !tagData.isEmpty()) {

            // Because && short-circuits, the permission check runs only once
            // anonymousRequestStarted is true. When it is false nothing happens here, and
            // onBootstrapCompleted runs the same check and silencing.
            if (serviceHelper.service.anonymousRequestStarted && checkDispatchPermissions()) {

                // silenceByBedId returns false when the module is missing, the payload is invalid
                // or an exception occurs. An unknown bed already shows its own message and returns
                // true.
                if(!silenceByBedId()) {
                    this.showMessage(getString(R.string.fennelia_mobile_alarm_inactive));
                }
            }
        } else {

            // An absent or empty tag is reported as an inactive alarm.
            this.showMessage(getString(R.string.fennelia_mobile_alarm_inactive));
        }



    }


    /**
     * Legge i dati del tag NFC e richiede il silenziamento dell'allarme per il letto o i letti indicati.
     * @return {@code false} se il modulo non è disponibile, i dati del tag non sono validi o in caso di errore,
     * {@code true} altrimenti.
     */
    public final boolean silenceByBedId() {

        JSONObject extract = null;

        SCMModule scmModule = this.findScmModule();

        if (scmModule != null) {

            // The payload is decoded before JSON parsing, and the decoded text must be a JSON
            // object.
            final String decodedMessage = app.util.ToastUtils.decode(tagData);

            try {

                // This first pass only validates the payload. A missing bed_id, or a duration that
                // does not parse as an integer, throws, leaves extract null and makes the method
                // return false. For example, {"bed_id":"12","duration":"60"} passes, but
                // "duration":"60s" fails.
                extract = new JSONObject(decodedMessage);

                //Verifica la presenza e la validità dei campi del tag
                String data = extract.getString("bed_id");

                int duration = Integer.valueOf(extract.getString("duration"));

            } catch (Exception e) {

                e.printStackTrace();
                extract = null;
            }

            if (extract != null) {

                try {
                    Logger2.verbose("SilenceActivityNFC", "Duration: " + extract.getString("duration"));

                    String bedArg = extract.getString("bed_id");
                    // Both results are reset so that matches from an earlier tag cannot filter
                    // later callbacks.
                    selectedBed = null;
                    matchingBeds = new ArrayList<>();
                    ArrayList bedIds = new ArrayList<>();

                    // A bed_id containing ";" is treated as a list. Each piece is trimmed, and any
                    // non-blank piece must parse as an integer. Otherwise parseInt throws, the
                    // outer catch logs the error and the whole call returns false. Blank pieces
                    // are skipped. For example, "3; 5;" yields "3" and "5", because split drops
                    // the trailing empty string. The ids are kept as strings, so "07" stays "07"
                    // and matches only an identical id.
                    if(bedArg.contains(";")) {

                        for (String val : bedArg.split(";") ) {
                            boolean isIntegerNum = false;

                            val = val.trim();

                            for (int i = 0, len = val.length(); i < len; i += Character.charCount(val.codePointAt(i))) {

                                if (!Character.isWhitespace(val.codePointAt(i))) { // potrebbe essere ancora un numero
                                    // lancia l'eccezione NumberFormatException
                                    int valNum = Integer.parseInt(val); isIntegerNum = true;
                                    break; }
                            }
                            if (isIntegerNum) {

                                bedIds.add(val);
                            }
                        }
                    }



                    // For a list, each bed whose id is exactly in bedIds (case-sensitive) is
                    // collected. Otherwise the first bed whose id equals bedArg ignoring case
                    // becomes selectedBed, its filter is set and the method returns at once.
                    for (Bed bed : (ArrayList<Bed>) scmModule.bedList) {


                        if (!bedIds.isEmpty()) {
                            if (bedIds.contains(bed.getBedId())) {

                                matchingBeds.add(bed);
                            }

                        } else if (bed.getBedId().equalsIgnoreCase(bedArg)) {

                            selectedBed = bed;


                            // When userPrefs reports at least the given version,
                            // setAlarmFilterForBed is used with NFC attendance mode. Otherwise the
                            // older setAlarmFilter is called with the duration first and then the
                            // bed id.
                            if (userPrefs.isAtLeast("11.1.0")) {

                                scmModule.setAlarmFilterForBed(
                                        bedArg,
                                        Integer.parseInt(extract.getString("duration")),
                                        SCMAttendanceMode.NFC);
                            } else {

                                scmModule.setAlarmFilter(
                                        Integer.parseInt(extract.getString("duration")),
                                        bedArg);
                            }

                            return true;
                        }
                    }

                    // The full bedIds list is passed, including ids with no matching bed, with the
                    // same version check supplied as a flag.
                    if (!matchingBeds.isEmpty()) {

                        scmModule.setAlarmFilterForBeds(bedIds,
                                Integer.parseInt(extract.getString("duration")),
                                userPrefs.isAtLeast("11.1.0"));

                        return true;
                    }

                } catch (Exception ex) {

                    // Any failure after validation, including a non-numeric list entry, is logged
                    // and returns false, so the caller shows the inactive message.
                    Logger2.warn( "SilenceActivityNFC", ex.getMessage());
                    return false;

                }


                    // Reached when no bed matched. The bed-not-found message is shown and true is
                    // returned, so callers do not add the inactive message as well. A ";" bed_id
                    // made only of blank pieces also ends here, because bedIds is then empty and
                    // the raw string is compared.
                    this.showMessage(getString(R.string.fennelia_mobile_alarm_bed_not_found));
                    return true;


            }

        }

        // Reached only when the module is unavailable or the payload failed validation.
        return false;

    }

    /**
     * Riavvia il timer che esegue il task ritardato dopo 3 secondi.
     */
    public final void restartTimer() {

        try {

            if (timer != null) {

                // A cancelled java.util.Timer cannot schedule new tasks, so a fresh Timer replaces
                // it. The new task runs once after 3000 ms.
                timer.cancel();
                timer = null;
            }

            timer = new Timer();

            timer.schedule(new DeferredTask(2, this), 3000);

        } catch (Exception ex) {

            // Scheduling failures are logged, not rethrown.
            Logger2.error("SilenceActivityNFC", ex.getMessage());
        }
    }

    @Override
    public final void onSaveComplete(ServerError error) {

    }

    @Override
    public final void showProgress() {

    }

    @Override
    public final void hideProgress() {

    }

    @Override
    public final void onError(String text) {

    }

    @Override
    public final void showSearchResults(ServerError error, List devices) {

    }

    @Override
    public final void showInfoDialog(String text) {

    }

    @Override
    public final void onBootstrapCompleted() {

        // Runs the same permission check and silencing as onServiceBound, without the
        // anonymousRequestStarted condition.
        if (checkDispatchPermissions()) {

            if(!silenceByBedId()) {
                this.showMessage(getString(R.string.fennelia_mobile_alarm_inactive));
            }
        }
    }

    @Override
    public final void dismissDialog() {

    }

    @Override
    public final void refresh() {
    }

    @Override
    public final void onSCMStatusChanged() {
    }

    @Override
    public final void onSCMImageListReceived(ArrayList list, ServerError err) {
    }

    @Override
    public final void onSCMPatientDeviceEvent(DeviceEvent snapshot, String patientId, String bedId, ServerError err) {
    }

    @Override
    public final void onSCMSnapshotWaveform(Object waveform, ServerError err) {
    }

    @Override
    public final void onAlarmFilterChanged(AlarmEvent alarmFilter, ErrorInfo error) {
        // Alarm-filter confirmations go through the same bed matching and error handling as
        // showDeviceDetails.
        showDeviceDetails(alarmFilter, error);
    }

    @Override
    public final void onAlarmsReleased(int count) {
    }

    @Override
    public final void updateDomainStatus(int level, String name) {
    }
}
