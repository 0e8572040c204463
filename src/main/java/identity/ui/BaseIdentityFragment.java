/*
 * Base for the identity screen's fragments: it implements the scan, activity and domain callback
 * interfaces with empty or log-only bodies, so each subclass overrides only the events it handles.
 * It tracks the hosting identity activity from attach until detach or destroy, and most helpers
 * check that reference before use because callbacks can arrive while it is null. The options menu,
 * module cache settings and flow state are all reached through that activity. Several handlers are
 * declared final here, which fixes them as no-ops or log lines for every subclass.
 */
package identity.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.commonlib.exception.UMSError;

import app.archive.Logger2;
import app.error.ErrorInfo;
import app.error.ServerError;
import app.identity.AttachState;
import app.identity.IdActivityCallbacks;
import app.logging.LogFormat;
import app.scanner.ScanCallback;
import app.ui.dispatch.BedCounter;
import app.ui.dispatch.DeviceInfo;
import app.ui.dispatch.PatientRecord;
import app.ui.dispatch.TaskDispatcher;
import common.ToastUtils;
import core.BedInfo;
import core.DomainCallbacks;
import core.PatientData;
import identity.CacheSettings;
import identity.CaptureMethod;

import java.util.ArrayList;
import java.util.List;

public class BaseIdentityFragment extends Fragment implements IdActivityCallbacks, ScanCallback, DomainCallbacks {

    /**
     * Set in onAttach and cleared in onDetach and onDestroy; null whenever the fragment is not
     * attached, which is why callers check it before use.
     */
    public IDActivity activity = null;
    /**
     * The menu last passed to onCreateOptionsMenu, stored whether or not an activity is attached.
     */
    public Menu optionsMenu;

    public com.google.android.material.datepicker.PatientHeader datePicker = null;
    public View contentView = null;

    /**
     * Cache settings taken from the activity in onCreateView; stays null until the first view is
     * created.
     */
    public CacheSettings moduleState = null;

    /**
     * The identity screen this fragment is attached to, or null.
     */
    public final IDActivity getIdActivity() {
        return this.activity;
    }

    /**
     * Returns the activity's current attach/detach flow, or null when no activity is attached, so
     * a comparison against a state yields false instead of throwing.
     */
    public final AttachState getFlowState() {

        AttachState result = null;

        if (activity != null) {

            result = activity.getFlow();
        }

        return result;
    }

    /**
     * Turning the options menu on here is what makes the framework call the menu callbacks of this
     * fragment and its subclasses.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The cast means the fragment can only be hosted by an IDActivity; any other host fails with a
     * ClassCastException at attach time.
     */
    @Override
    public final void onAttach(Activity activity) {

        super.onAttach(activity);
        this.activity = (IDActivity) activity;
    }

    /**
     * Logs the scan with the concrete class name; LocationSelectionFragment calls super first to
     * keep this trace before handling the barcode.
     */
    @Override
    public void onScanResult(int method, String barcode, String format) {
        Logger2.verbose("e", String.format("onScanResult: {%s} src=%d, data=%s, format=%s", getClass().getSimpleName(), method, barcode, format));
    }

    @Override
    public void onScanCanceled() {
        LogFormat.logWrapped("onScanCanceled: {", getClass().getSimpleName(), "}", "e");
    }

    /**
     * Final, so every subclass gets this menu setup; subclasses can still change the items in
     * onPrepareOptionsMenu.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        LogFormat.logWrapped("onCreateOptionsMenu: {", "e", "}", "e");
        super.onCreateOptionsMenu(menu, inflater);

        if (activity != null) {

            // The time-tracking item is shown only when this fragment is a
            // LocationSelectionFragment or a subclass of it; every other item is left as inflated.
            boolean isLoc = (this instanceof LocationSelectionFragment);

            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == R.id.timeTrackingMenu) {
                    item.setVisible(isLoc);
                }
            }

            this.optionsMenu = menu;

        } else {
            this.optionsMenu = menu;
        }

    }

    /**
     * Needs an attached activity, which the fragment lifecycle supplies because onAttach runs
     * before onCreateView; the returned view is the framework default, so subclasses inflate their
     * own.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        moduleState = activity.getCacheSettings();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * onDestroy and onDetach both drop the activity reference, so handlers that arrive late see
     * null rather than a screen that is gone.
     */
    @Override
    public final void onDestroy() {

        super.onDestroy();
        activity = null;
    }

    @Override
    public final void onDetach() {

        super.onDetach();
        activity = null;
    }

    @Override
    public void onResume() {

        super.onResume();
        LogFormat.logWrapped("onResume: {", getClass().getSimpleName(), "}", "e");
    }

    /**
     * Final and empty, so no subclass can react to device resource updates.
     */
    @Override
    public final void onDeviceResourceUpdate(ServerError result) {

    }

    @Override
    public void onResolveDeviceBarcode(String mssg, ServerError result) {

    }

    @Override
    public void onPatientSelected(PatientData patient) {

    }

    @Override
    public void onDeviceAssignedInfoUpdate(DeviceInfo device, ServerError result) {
        Logger2.verbose("e", String.format("onDeviceAssignedInfoUpdate: {%s} error=%s, device=%s", this.getClass().getSimpleName(), result, device));
    }

    @Override
    public void onPatientReceived(PatientRecord patientRecord, ErrorInfo error) {

    }

    @Override
    public void onDeviceDetached(DeviceInfo device, ServerError result) {
        LogFormat.logError(result, "onDeviceDetached: error=", "e");
    }

    @Override
    public void onUnassignedDeviceInfoUpdate(DeviceInfo device, ServerError result) {
        Logger2.verbose("e", String.format("onDeviceUnassignedInfoUpdate: {%s} error=%s, device=%s", this.getClass().getSimpleName(), result, device));
    }

    @Override
    public void onDeviceUnlinked(DeviceInfo device, ServerError result) {
        LogFormat.logError(result, "onDeviceUnassigned: error=", "e");
    }

    @Override
    public void onDeviceReceived(DeviceInfo device, ServerError result) {

    }

    @Override
    public void onDeviceAttached(DeviceInfo patientInfo, ServerError result){
        Logger2.verbose("e", String.format("onScanResult: {%s} error=%s, device=%s", this.getClass().getSimpleName(), result, patientInfo));
    }

    /**
     * A non-null error or a null bitmap counts as a failed capture: it logs a warning and shows
     * the camera error toast when an activity is there to host it. A successful capture is only
     * logged here.
     */
    public void onPictureTaken(Bitmap bm, UMSError error) {

        if ((error != null) || (bm == null)) {

            Logger2.warn("e", String.format("onPictureTaken: error=%s", error));
            if (activity != null) {
                ToastUtils.showToast(activity, getString(R.string.wizard_camera_error));
            }
            return;
        }

        Logger2.verbose("e", "onPictureTaken");
    }

    /**
     * These three code-type handlers are final and empty, so subclasses cannot observe capture
     * method changes through them; onDeviceCodeTypeChange further down is not final and can be
     * overridden.
     */
    @Override
    public final void onPatientCodeTypeChange(CaptureMethod result) {

    }

    @Override
    public final void onResourceCodeTypeChange(CaptureMethod result) {

    }

    public final void onCaptureMethodChanged(CaptureMethod result) {

    }

    @Override
    public final void onRetry(String message) {

    }

    public void onImageSaved(Uri imageUri, UMSError error) {

    }

    @Override
    public void onDeviceSearch(ErrorInfo errorInfo, ArrayList items) {
        Logger2.verbose("e", String.format("onDeviceSearch: {%s} error=%s, items=%s", getClass().getSimpleName(), errorInfo, items));
    }

    @Override
    public void onDevicesLoaded(ServerError result, List devices) {

    }

    @Override
    public void onAssignedDevicesByDomainReceived(ArrayList itemsList, ServerError result) {

    }

    @Override
    public void onLoaded(ServerError result) {

    }

    @Override
    public void onAssignedDevicesByIDReceived(BedCounter info, ServerError result) {

    }

    @Override
    public void onUnassignedDevicesReceived(ArrayList itemsList, ServerError result) {

    }

    @Override
    public void onError(ServerError error) {

    }

    @Override
    public void onError(String mssg) {

    }

    @Override
    public void onFlagChanged(boolean created, ServerError result) {

    }

    @Override
    public void onSaved(ServerError error) {

    }

    @Override
    public void onClear() {

    }

    public void dismiss() {
        Logger2.verbose("e", "dismiss");
    }

    @Override
    public void onResolveResourceCode(String token, ServerError result) {

    }

    @Override
    public void onListLoaded(ArrayList items) {

    }

    @Override
    public void onRefresh() {
    }

    public void onRefreshData() {

    }

    public void onDataReset() {

    }

    /**
     * Asks the module to reload the device format string; a false return is only logged as a
     * warning and nothing is retried.
     */
    public void onIDOptDeviceFormatStringChange(final String s) {

        Logger2.debug("e", "onIDOptDeviceFormatStringChange");

        // The module is read only after the activity is known to be non-null, thanks to the
        // short-circuit order.
        if ((activity == null) || (activity.getModule() == null)) {
            Logger2.warn("e", "onIDOptDeviceFormatStringChange: WARN: activity or scm module is null!");
        } else if (!activity.getModule().loadDeviceFormatString()) {
            Logger2.warn("e", "onIDOptDeviceFormatStringChange: WARN: loadDeviceFormatString failed");
        }
    }

    public void onRequestCreateTempPatientWnd() {
        LogFormat.logWrapped("onRequestCreateTempPatientWnd: {", getClass().getSimpleName(), "}", "e");
    }

    public void onRequestSearchWnd() {
        LogFormat.logWrapped("onRequestSearchWnd: {", getClass().getSimpleName(), "}", "e");
    }

    public void onClear2() {

    }

    @Override
    public void onComplete() {
        
    }


    @Override
    public void onDeviceAttachedByUser(ServerError result) {

    }

    public void onServiceBound() {

    }

    /**
     * Final and empty, so the loaded bed info is ignored by all these fragments.
     */
    @Override
    public final void onModuleLoaded(BedInfo id) {

    }

    @Override
    public void onLocationReceived(ArrayList resultList, ServerError result) {
        Logger2.verbose("e", String.format("onLocationReceived: {%s} error=%s, items=%s", getClass().getSimpleName(), result, resultList));
    }

    /**
     * Expects a non-null list, since its size is read directly for the log line.
     */
    @Override
    public void onFilteredList(ArrayList filteredList, ServerError result){
        Logger2.verbose("e", String.format("onPatientSearchResult: {%s} error=%s, items: %d", getClass().getSimpleName(), result, filteredList.size()));
    }


    @Override
    public void onAssignmentChanged(BedInfo bedInfo, BedInfo bedInfo1, PatientData patientData, ErrorInfo errorInfo) {

    }

    @Override
    public void onBedPatientChanged(BedInfo bedInfo, PatientData patientData, ErrorInfo errorInfo) {

    }

    @Override
    public void onBedSelected(BedInfo bedInfo) {

    }

    @Override
    public void onBedPatientSelected(BedInfo bedInfo, PatientData patientData) {

    }

    @Override
    public void onAssignedDevicesReceived(ArrayList patientsList, ServerError result) {

    }

    @Override
    public void onDeviceParamsReceived(DeviceInfo deviceInfo, List devices, ServerError result) {

    }

    @Override
    public void onMessage(String message, ServerError errorCode) {
        Logger2.verbose("e", "onResolvePatientCode: {" + this.getClass().getSimpleName() + "} error=" + errorCode + ", code=" + message);
    }

    @Override
    public void onResult(ServerError result) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void onDeviceDriverEdited(ServerError result) {

    }

    @Override
    public void onPatientPictureSaved(ServerError result) {

    }

    /**
     * Final, so for every subclass the monitor-stop result only goes to the error logger.
     */
    @Override
    public final void onMonitorStop(ServerError result) {
        LogFormat.logError(result, "onDeviceDetachedByUser: error=", "e");
    }

    /**
     * These four request and update handlers are final no-ops and override no interface method.
     */
    public final void onRequestFinished(ServerError result) {

    }

    public final void onRequestFailed(ServerError result) {

    }

    public final void onUpdateFinished(ServerError result) {

    }

    public final void onUpdateFailed(ServerError result) {

    }

    @Override
    public void onDeviceAcquisitionUpdate(TaskDispatcher infoItem, ServerError result) {

    }

    /**
     * Final and empty, unlike the two-argument onMessage above, which subclasses may override.
     */
    @Override
    public final void onMessage(String message) {

    }

    @Override
    public void onMonitorStart(ServerError result) {

    }

    @Override
    public void onPatientPictureDeleted(ServerError result) {

    }

    @Override
    public void onDeviceDetachedByUser(ServerError result) {

    }

    @Override
    public void onDeviceCodeTypeChange(CaptureMethod method) {

    }

    /**
     * A patient edit reaches the fragments as an error message with the patient id.
     */
    @Override
    public void onPatientEdited(String patientId) {
        // onError(String) is empty in this class, so the edit has an effect only in a subclass
        // that overrides that method.
        onError(patientId);
    }

    @Override
    public void onSearchPanelRefresh() {

    }
}
