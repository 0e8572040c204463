/*
 * Shows the active datasets of the selected patient as a vertical list and keeps that list
 * current. onCreateView wires an adapter to the shared activeDatasets list and asks the activity
 * for a refresh. The answer arrives in onVSGetActiveDatasets, which refills that same list in
 * place and notifies the adapter. Server events for datasets that expire, are added, are edited or
 * get notifications enabled each ask for another refresh, but only when they carry no error and
 * concern the selected patient's id. pendingBadgeCount is handed to the adapter's listener once,
 * after a successful refill, and then reset.
 */
package app.vitalsigns.dataset;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;

import app.archive.Logger2;
import app.clicks.ClickDispatcher;
import app.clicks.DispatchingCallback;
import app.content.model.ScheduledItem;
import app.dataset.ExpiredDataset;
import app.error.ServerError;
import app.list2.DatasetAdapter;
import app.tags.ItemSet;
import core.DomainItemContainer;
import app.util.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

public class VitalSignsDatasetsFragment extends DomainRefreshFragment2 {

    /**
     * The adapter holds this same object as its items, so it is cleared and refilled in place and
     * never replaced. It is created in onCreateView, so it is null before the view exists, and
     * onVSGetActiveDatasets then changes nothing.
     */
    public ArrayList activeDatasets;

    public DatasetAdapter datasetsAdapter = null;
    public View emptyView = null;

    /**
     * After a successful refill with an adapter present, a value above zero is passed as a string
     * to the adapter's listener and reset to 0. Zero or negative values are never dispatched.
     */
    public int pendingBadgeCount = 0;
    public int selectedIndex = 0;


    @Override
    public final void onVSActualDatasetsExpired(ArrayList datasets, ServerError error) {
        // Patient ids are compared case-insensitively. The first matching expired dataset triggers
        // one refresh and returns, so several expired datasets for the same patient cause only one
        // request. Each element must be an ExpiredDataset, or the unchecked cast throws
        // ClassCastException.
        super.onVSActualDatasetsExpired(datasets, error);
        if (error == null) {
            if (selectedPatient != null) {
                for (ExpiredDataset dataset : (ArrayList<ExpiredDataset>) datasets) {
                    if (selectedPatient.item.patient.id.equalsIgnoreCase(dataset.patientId)) {
                        if (activity != null) {
                            activity.refreshActiveDatasetsAsync(selectedPatient);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onVSActualDatasetAdded(ServerError error, String patientId, String code) {
        super.onVSActualDatasetAdded(error, patientId, code);
        if (error == null) {
            if (selectedPatient != null) {
                if (selectedPatient.item.patient.id.equalsIgnoreCase(patientId)) {
                    if (activity != null) {
                        activity.refreshActiveDatasetsAsync(selectedPatient);
                    }
                }
            }
        }
    }

    @Override
    public final void onVSGetActiveDatasets(long serverTimestamp, ArrayList activeDatasets, ServerError serverError) {
        super.onVSGetActiveDatasets(serverTimestamp, activeDatasets, serverError);
        // A null payload is logged as size 0, so the log call itself cannot throw.
        Logger2.verbose("w", String.format(Locale.getDefault(), "onVSGetActiveDatasets: err=%s, arr size: %d", serverError, activeDatasets == null ? 0 : activeDatasets.size()));
        // The empty view was shown when the request was sent, so it is hidden on every answer,
        // errors included.
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        // On error the message is shown as a toast and the current list and adapter are left as
        // they were.
        if (serverError != null) {
            ToastUtils.showMessage(getActivity(), serverError.formatMessage());
            return;
        } else {
            // When either list is null, nothing is refilled and the adapter is not notified.
            if (this.activeDatasets != null && activeDatasets != null) {
                this.activeDatasets.clear();

                for (int i = 0; i < activeDatasets.size(); ++i) {
                    // add only enabled datasets or datasets with history
                    if (((ScheduledItem) activeDatasets.get(i)).enabled || ((ScheduledItem)activeDatasets.get(i)).hasHistory()) {
                        this.activeDatasets.add(((ScheduledItem) activeDatasets.get(i)));
                    }
                }

                Logger2.verbose("w", String.format(Locale.getDefault(), "onVSGetActiveDatasets: marr size: %d", this.activeDatasets.size()));

                // When the fragment has no activity, the list is still refilled, but the adapter
                // is not notified and the pending badge count waits for a later answer.
                if (getActivity() != null && datasetsAdapter != null) {
                    // The timestamp is set before notifying, so the rows are rebound with the
                    // server time that came with this answer.
                    datasetsAdapter.serverTimestamp = serverTimestamp;
                    datasetsAdapter.notifyDataSetChanged();

                    if (pendingBadgeCount > 0) {
                        DispatchingCallback listener = datasetsAdapter.listener;
                        if (listener != null) {
                            listener.dispatch(String.valueOf(pendingBadgeCount));
                        }
                        pendingBadgeCount = 0;
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("w", "onCreateView");
        View paramViewLocation = inflater.inflate(R.layout.fragment_vitalsigns_datasets, container, false);

        this.emptyView = paramViewLocation.findViewById(R.id.emptyView);

        // A new list is made on each view creation, and the adapter created below shares it.
        activeDatasets = new ArrayList<ScheduledItem>();

        RecyclerView recyclerView = paramViewLocation.findViewById(R.id.recyclerview);

        datasetsAdapter = new DatasetAdapter();
        // -1 marks that no server answer has arrived yet. The first successful answer replaces it.
        datasetsAdapter.serverTimestamp = -1L;
        datasetsAdapter.items = activeDatasets;

        // This listener later receives the pending badge count in onVSGetActiveDatasets.
        datasetsAdapter.listener = new DispatchingCallback(4, this);

        final Context context = getActivity();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setAutoMeasureEnabled(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(false);

        recyclerView.setAdapter(datasetsAdapter);


        // Without a selected patient, no request is sent and no header is built, so the empty view
        // keeps its layout default.
        if (selectedPatient != null) {
            if (activity != null) {
                if (emptyView != null) {
                    // The empty view is shown while the request is in flight.
                    // onVSGetActiveDatasets hides it again.
                    emptyView.setVisibility(View.VISIBLE);
                }
                activity.refreshActiveDatasetsAsync(selectedPatient);

            }
            datePicker = new com.google.android.material.datepicker.PatientHeader(paramViewLocation);
            // In anonymized mode the header shows the item with the anonymized flag. Otherwise it
            // formats the full patient with the activity's patientFormat. With no activity the
            // header is created but neither branch fills it.
            if (activity != null && activity.serviceHelper.service.isAnonymized()) {
                datePicker.showItem(selectedPatient.item, activity.serviceHelper.service.isAnonymized());

            } else if (activity != null) {
                datePicker.showPatient(getContext(), activity.patientFormat, new DomainItemContainer(selectedPatient.item));

            }

            if (activity != null) {
                // A clinical event with the patient code is sent every time the view is created
                // for a selected patient.
                DGMClinicalLogHelper.sendClinicalEvent(activity.vsModule, DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VIEWING_VITALS_PATIENT, "patient code: " + selectedPatient.item.patient.codeText);
            }
        }

        ((ImageView)paramViewLocation.findViewById(R.id.plus_icon)).setOnClickListener(new ClickDispatcher(1, this) );
        // The alarm bar is turned on when any patient bucket of the module has a non-empty title.
        // This fragment never turns it off.
        if (activity != null) {
            if (activity.vsModule != null) {
                // turn on the alarm bar when any patient bucket has a title
                boolean flag = false;
                for (ItemSet bucket : (ArrayList<ItemSet>) activity.vsModule.patients) {
                    if (!bucket.title.isEmpty()) {
                        flag = true;
                        break;
                    }
                }

                if (flag) {
                    activity.turnOnAlarmBar();
                }
            }
        }

        return paramViewLocation;
    }

    @Override
    public final void onPrepareOptionsMenu(Menu paramMenu) {
        // The eye, bell and sort items are hidden first, and then the menu is passed on to the
        // superclass.
        paramMenu.findItem(R.id.menu_eye).setVisible(false);
        paramMenu.findItem(R.id.menu_bell).setVisible(false);
        paramMenu.findItem(R.id.menu_sort).setVisible(false);
        super.onPrepareOptionsMenu(paramMenu);
    }

    @Override
    public final void onVSActualDatasetEdited(String patientId, String code, String status, ServerError error) {
        // This follows the same rule as a dataset being added: refresh only for an error-free
        // event about the selected patient.
        super.onVSActualDatasetEdited(patientId, code, status, error);
        if (error == null) {
            if (selectedPatient != null) {
                if (selectedPatient.item.patient.id.equalsIgnoreCase(patientId)) {
                    if (activity != null) {
                        activity.refreshActiveDatasetsAsync(selectedPatient);
                    }
                }
            }
        }
    }

    @Override
    public final void onVSEnableDatasetNotification(String patientId, String code, String status, String sender, String time, ServerError error) {
        // The event is passed to the superclass first. The list is refreshed only for an
        // error-free notification about the selected patient.
        super.onVSEnableDatasetNotification(patientId, code, status, sender, time, error);
        if (error == null) {
            if (selectedPatient != null) {
                if (selectedPatient.item.patient.id.equalsIgnoreCase(patientId)) {
                    if (activity != null) {
                        activity.refreshActiveDatasetsAsync(selectedPatient);
                    }
                }
            }
        }
    }

}
