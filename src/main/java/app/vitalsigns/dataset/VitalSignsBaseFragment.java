/*
 * Base fragment for the vital-signs screens. It implements the VitalSignsCallbacks methods shown
 * here mostly as logging, so subclasses override only the events they act on. It caches the
 * hosting VSActivity from onAttach and clears it on detach and on destroy. It keeps the selected
 * patient and a PatientHeader that several methods rebuild or refresh, choosing either the
 * anonymized item view or the formatted patient view. It also shows the disconnect dialog and,
 * once the service is bound, a dialog for an invalidated domain item.
 */
package app.vitalsigns.dataset;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.datepicker.PatientHeader;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.content.model.Indicator;
import app.content.model.ItemGroup;
import app.dataset.Intervals;
import app.dialog.DialogManager;
import app.error.ServerError;
import app.prefs.AppPreferences;
import app.fennelia.ui.CallbackDispatcher;
import app.fennelia.ui.DispatchListener;
import app.style.Style;
import app.vitalsigns.VitalSignsCallbacks;
import core.BedInfo;
import core.DomainItem;
import core.DomainItemContainer;
import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import app.tags.ItemSet;
import settings.QuareriaSettings;

import java.util.ArrayList;

/**
 * Subclasses in this package read activity, selectedPatient and datePicker directly.
 */
public class VitalSignsBaseFragment extends Fragment implements VitalSignsCallbacks {
    /**
     * Set in onAttach by casting the host, so a host that is not a VSActivity throws
     * ClassCastException. It becomes null again in onDetach and onDestroy, which is why the
     * handlers check it.
     */
    public VSActivity activity = null;
    /**
     * Patient whose item drives the header and the domain checks. Several methods do nothing while
     * it is null.
     */
    public ItemSet selectedPatient = null;
    /**
     * Header bound to the current view. It stays null until onModuleLoaded, onError or a subclass
     * creates it, and the refresh methods skip work while it is null.
     */
    public PatientHeader datePicker = null;

    @Override
    public void onVSGetAllDatasets(ArrayList arrDatasets, ServerError error) {
        Logger2.verbose("e", String.format("onVSGetAllDatasets: error=%s, arrDatasets=%s", error, arrDatasets));
    }

    /**
     * The caller chooses the view: true shows the item with that flag, false shows the patient
     * formatted with activity.patientFormat. Nothing happens without a header or a patient.
     */
    public void refreshPicker(boolean selected) {
        if (this.datePicker != null && this.selectedPatient != null) {
            if (selected) {
                this.datePicker.showItem(this.selectedPatient.item, selected);
            } else {
                this.datePicker.showPatient(getContext(), this.activity.patientFormat, new DomainItemContainer(this.selectedPatient.item));
            }
        }
    }

    @Override
    public void onVSGetDatasetsReady(ArrayList arrMedias, ServerError error) {
        Logger2.verbose("e", String.format("onVSGetMedias: error=%s, items=%s", error, arrMedias));
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is not invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (VSActivity) activity;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Object[] objArr = new Object[1];
        objArr[0] = menu;
        Logger2.verbose("e", String.format("onCreateOptionsMenu: menu=%s", objArr));
        // The add-vitals action starts out visible only on the patients-list fragment.
        boolean isPatients = this instanceof VitalSignsPatientsFragment;
        AppPreferences preferences = AppPreferences.getInstance(activity);
        // The add action is hidden when the preferences or the user rights disallow it
        if (preferences != null && (preferences.getAutoEnableMyPatients().equals("1") || QuareriaSettings.getInstance(activity).userRightsMode == 1)) {
            isPatients = false;
        }
        // Only action_add_vitals is changed; every other item keeps its visibility.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_add_vitals) {
                item.setVisible(isPatients);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Clearing the reference here and in onDetach makes later callbacks see null and skip
        // their UI work.
        this.activity = null;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onVSDatasetError(ServerError error) {
        ViewUtils.logError(error, "onVSDatasetDeleted: error=", "e");
    }

    @Override
    public void onVSActualDatasetDeleted(String str, String str2, String str3, ServerError error) {
        ViewUtils.logError(error, "onVSActualDatasetDeleted: error=", "e");
    }

    @Override
    public void onVSDatasetAdded(String str, ServerError error) {
        Logger2.verbose("e", "onVSDatasetAdded: result=" + str + ", error=" + error);
    }

    @Override
    public void onVSActualDatasetEdited(String str, String str2, String str3, ServerError error) {
        ViewUtils.logError(error, "onVSActualDatasetEdited: error=", "e");
    }

    @Override
    public void onVSDatasetEdited(ServerError error) {
        ViewUtils.logError(error, "onVSDatasetEdited: error=", "e");
    }

    @Override
    public void onVSActualDatasetDetails(ItemGroup itemGroup, ServerError error) {
        Logger2.verbose("e", "onVSActualDatasetDetails: result=" + itemGroup + ", error=" + error);
    }

    @Override
    public void onVSGetParameterValue(String str, String str2, String str3, String str4, String str5, String str6, String str7, ServerError error) {
        ViewUtils.logError(error, "onVSGetParameterValue: error=", "e");
    }

    /**
     * Shows the sync-timeout disconnect dialog with a CallbackDispatcher(2, this) callback, and
     * does nothing when detached. MediaFragment calls this before navigating back.
     */
    public void handleDisconnect() {
        BaseActivity baseActivity = this.activity;
        if (baseActivity != null) {
            baseActivity.connectionHelper.showDisconnectedDialog(getString(R.string.domain_data_sync_timeout), new CallbackDispatcher(2, this));
        }
    }

    public void onIdle() {
    }

    /**
     * Hook for subclasses that add their own actions; does nothing here.
     */
    public void bindActions() {
    }

    /**
     * Hook for subclasses, run once the toolbar exists; does nothing here.
     */
    public void onToolbarCreated() {
    }

    /**
     * Hook for subclasses that reload their list on request; does nothing here.
     */
    public void onRefreshRequested() {
    }

    @Override
    public void onVSActualDatasetsExpired(ArrayList arrActualDatasets, ServerError error) {
        ViewUtils.logError(error, "onVSActualDatasetsExpired: error=", "e");
    }

    @Override
    public void onModuleLoaded(BedInfo bedInfo) {
        // The bedInfo argument is only logged; the header is rebuilt from
        // selectedPatient.item.
        Logger2.verbose("e", "onVSBedInfoUpdate: bed=" + bedInfo);
        // getView is null before onCreateView and after the view is destroyed; in that case no
        // header is built.
        View view = getView();
        if (view != null) {
            this.datePicker = new PatientHeader(view);
            // The choice comes from the activity's cached anonymized flag. selectedPatient is read
            // without a check, so it must be set before this callback arrives.
            if (this.activity.anonymized) {
                this.datePicker.showItem(this.selectedPatient.item, this.activity.anonymized);
            } else {
                this.datePicker.showPatient(getContext(), this.activity.patientFormat, new DomainItemContainer(this.selectedPatient.item));
            }
        }
    }

    @Override
    public void onVSActualDatasetAdded(ServerError error, String str, String str2) {
        ViewUtils.logError(error, "onVSActualDatasetAdded: error=", "e");
    }

    @Override
    public void onVSGetAllDatasetParameters(ArrayList c, ServerError error) {
        Logger2.verbose("e", String.format("onVSGetAllDatasetParameters: error=%s, data=%s", error, c));
    }

    @Override
    public void onVSGetStdDatasetItems(String query, ArrayList<Indicator> c, ServerError error) {
        Logger2.verbose("e", String.format("onVSGetAllDatasets: error=%s, arrDatasetItems=%s", error, c));
    }

    /**
     * Asks the service for the anonymized flag on every call, so the header follows the service's
     * current setting rather than activity.anonymized.
     */
    public void refreshPickerState() {
        if (this.datePicker != null && this.selectedPatient != null) {
            boolean mode = this.activity.serviceHelper.service.isAnonymized();
            if (mode) {
                this.datePicker.showItem(this.selectedPatient.item, this.activity.serviceHelper.service.isAnonymized());
            } else {
                this.datePicker.showPatient(getContext(), this.activity.patientFormat, new DomainItemContainer(this.selectedPatient.item));
            }
        }
    }

    @Override
    public void onVSEnableDatasetComplete(ServerError error) {
        ViewUtils.logError(error, "onVSEnableDatasetComplete: error=", "e");
    }

    public void onPictureTaken(Bitmap bitmap) {
        if (bitmap != null) {
            Logger2.verbose("e", "onPictureTaken: bitmap=" + bitmap);
        } else {
            Logger2.warn("e", "onPictureTaken: WARN: is bitmap null!!");
        }
    }

    @Override
    public void onVSHistory(Intervals result, ServerError error) {
        Logger2.verbose("e", "onVSHistory: result=" + result + ", error=" + error);
    }

    @Override
    public void onVSExistingScoreCalculated(Style style, ServerError error) {
        Logger2.verbose("e", "onVSExistingScoreCalculated: result=" + style + ", error=" + error);
    }

    @Override
    public boolean onVSGetScoreValue(String itemId, String time, String parameterId, String parameterValue, String datasetId, ServerError error) {
        ViewUtils.logError(error, "onVSGetScoreValue: error=", "e");
        return true;
    }

    @Override
    public void onVSScoreCalculated(Style style, ServerError error) {
        Logger2.verbose("e", "onVSScoreCalculated: result=" + style + ", error=" + error);
    }

    @Override
    public void onVSEnableDatasetNotification(String str, String str2, String str3, String str4, String str5, ServerError error) {
        ViewUtils.logError(error, "onVSEnableDatasetNotification: error=", "e");
    }

    @Override
    public void onVSLogoutDone() {
        Logger2.verbose("e", "onVSUserLogout");
    }

    @Override
    public void onError(String patientID) {
        ViewUtils.logValue("onPatientEdited: patientID=", patientID, "e");
        // Reacts only when the given id matches the selected item's patient id, ignoring case.
        // hasPatient guards the patient dereference, so an item without a patient is ignored.
        if (this.selectedPatient != null && this.selectedPatient.item.hasPatient() && this.selectedPatient.item.patient.id.equalsIgnoreCase(patientID)) {
            // A new header is bound to getView on each match, so the view must exist when this
            // callback arrives.
            this.datePicker = new PatientHeader(getView());
            if (this.activity.serviceHelper.service.isAnonymized()) {
                this.datePicker.showItem(this.selectedPatient.item, this.activity.serviceHelper.service.isAnonymized());
            } else {
                this.datePicker.showPatient(getContext(), this.activity.patientFormat, new DomainItemContainer(this.selectedPatient.item));
            }
        }
    }

    @Override
    public void onVSGetActiveDatasets(long timestamp, ArrayList arrActiveDatasets, ServerError error) {
        Logger2.verbose("e", String.format("onVSGetActiveDatasets: error=%s, arrDatasets=%s", error, arrActiveDatasets));
    }


    /**
     * Runs after the service binds. It checks whether the selected item is still valid in the
     * Domain module and, if not, shows the invalidated dialog with a DispatchListener(3, this)
     * callback.
     */
    public void onServiceBound() {
        Logger2.debug("e", "onServiceBound");
        if (this.activity == null) {
            Logger2.warn("e", "onServiceBound: WARN: activity is null!");
            return;
        }
        Logger2.verbose("e", String.format("checkAndNotifyCurrentInvalidDomainItem: current domain item: %s", this.selectedPatient != null ? this.selectedPatient.item : null));
        if (this.selectedPatient != null) {
            DomainModule module = (DomainModule) this.activity.vsModule.serviceHolder.getModule("Domain");
            DomainItem domainItem = this.selectedPatient.item;
            // Items without a bed, or with a null or empty bed id, are skipped before the module
            // is asked.
            if (domainItem != null && domainItem.hasBed()) {
                BedInfo bedInfo = this.selectedPatient.item.bed;

                if (bedInfo != null) {
                    String bedId = bedInfo.id;

                    // Only a bed-bound item that the domain reports as invalid is notified
                    if (bedId != null && !bedId.isEmpty() && module.isDomainItemInvalidated(this.selectedPatient.item)) {
                        BaseActivity baseActivity = this.activity;
                        if (baseActivity != null) {
                            DialogManager dialogManager = baseActivity.connectionHelper;
                            String message = getString(R.string.dataset_domain_item_invalidated);
                            Logger2.verbose("e", "checkAndNotifyCurrentInvalidDomainItem_callback");
                            dialogManager.showOkDialog(message, new DispatchListener(3, this));
                        }
                    }
                }
            }
        }
    }


    /**
     * The default domain-refresh handler only logs. DomainRefreshFragment2 calls it first and then
     * runs its own invalidation check.
     */
    @Override
    public void onComplete() {
        Logger2.verbose("e", "onDomainRefresh");
    }
}
