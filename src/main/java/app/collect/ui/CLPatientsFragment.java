/*
 * Lists patients from the collect module's cached GalteRel entries in a tabbed view, and keeps the
 * adapter's monitoring flag and patient format in step with the host. updatePatientsList copies
 * the cached entries into allDevices and keeps only those with a patient in patients, the list the
 * adapter shows. Most callbacks only redraw the adapter; a collection callback without an error
 * reloads the list from the module. onCreateView fills the list when the service is bound, and
 * selects the second tab when any allowed bed is collecting.
 */
package app.collect.ui;

import app.collections.ViewUtils;

import app.clicks.MultiTypeHandler;

import app.vitalsigns.dataset.TabSelectionListener;

import app.archive.Logger2;

import app.devices.list.EventAdapter;

import app.error.ServerError;

import app.ui.dispatch.TaskDispatcher;

import galterel.GalteRel;

import core.BedInfo;

import core.DomainItemContainer;

import recordingstatus.RecordingStatus;

import settings.QuareriaSettings;

import com.google.android.material.tabs.TabLayout.Tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.collect.CLModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class CLPatientsFragment extends CollectPresenter {

    public final static int POSITION_NONE = 0x00;
    public ArrayList allDevices = null;
    public ArrayList patients = null;
    public Tab tabHelper = null;
    public RecyclerView patientsRecycler = null;
    public EventAdapter patientsAdapter = null;
    public LinearLayoutManager patientsLayoutManager = null;
    public TabLayout tabLayout = null;

    @Override
    public void onUserVisibilityChanged(boolean visible) {
        super.onUserVisibilityChanged(visible);
        // Monitoring follows visibility here and is reset from host.monitoring on every resume.
        this.patientsAdapter.monitoring = visible;
        this.patientsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCollectionError(ServerError err) {
        // Only a call without an error rebuilds the list; with an error the current list stays as
        // it is.
        if (err != null) {
            return;
        }
        refreshDomainItemsList();
    }

    public void refreshDomainItemsList() {
        Logger2.verbose("d", "refreshDomainItemsList");
        // The list is hidden while rebuilding and shown again at the end of updatePatientsList; if
        // that call throws a NullPointerException it is only logged and the list stays invisible.
        patientsRecycler.setVisibility(View.INVISIBLE);
        try {
            updatePatientsList(host.collectModule.patients);
        } catch (NullPointerException e) {
            Logger2.error("d", "module is not available");
        }
    }

    @Override
    public void onMeterChanged(String item) {
        patientsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPatientChanged(TaskDispatcher data) {
        super.onPatientChanged(data);
        // The adapter takes the host's current patient format before redrawing.
        patientsAdapter.loader = this.host.patientFormat;
        patientsAdapter.notifyDataSetChanged();
    }

    public void updatePatientsList(ArrayList updatedPatients) {

        // Both lists are cleared first, so the result holds only the new entries; patients is the
        // adapter's items list, so the adapter sees the change after notifyDataSetChanged.
        allDevices.clear();
        patients.clear();
        for (int index = 0; index < updatedPatients.size(); index++) {
            // Each entry is cast to GalteRel, so an entry of any other type throws
            // ClassCastException.
            allDevices.add((GalteRel) updatedPatients.get(index));
        }
        // Entries are read back as DomainItemContainer and kept only if their item has a patient;
        // for three entries where only the first has a patient, patients ends with one entry.
        Iterator bedstimerinfoIterator = allDevices.iterator();
        while (bedstimerinfoIterator.hasNext()) {
            DomainItemContainer bedcurrent = (DomainItemContainer) bedstimerinfoIterator.next();
            if (bedcurrent.item.hasPatient()) {
                patients.add(bedcurrent);
                Logger2.verbose("d", String.format(Locale.getDefault(), "updatePatientsList:  item: %s", bedcurrent));
            }
        }
        if (patientsAdapter != null)
            patientsAdapter.notifyDataSetChanged();
        Logger2.verbose("d", String.format(Locale.getDefault(), "updatePatientsList:  intAlarms=%d, filter my patients: %s", 0, host.getMyPatientOptionStatus().isEnabled()));
        patientsRecycler.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPatientEvent(BedInfo item) {
        patientsAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger2.debug("d", "onCreateView");
        View root = inflater.inflate(R.layout.cl_patients_fragment, container, false);
        this.tabLayout = (TabLayout) root.findViewById(R.id.cl_tabs);
        // Tab selections go to a TabSelectionListener bound to this fragment; tabHelper keeps the
        // second tab so it can be selected below.
        tabLayout.setOnTabSelectedListener(
                new TabSelectionListener(11,
                        this));
        tabLayout.getTabAt(0);
        tabHelper = tabLayout.getTabAt(1);
        // get the reference of RecyclerView
        patientsRecycler = (RecyclerView) root.findViewById(R.id.patients_recycler_view);

        patients = new ArrayList();
        allDevices = new ArrayList();
        patientsAdapter = new EventAdapter();
        patientsAdapter.listener = null;
        patientsAdapter.loader = null;
        patientsAdapter.darkMode = false;
        patientsAdapter.items = patients;

        QuareriaSettings prefs = QuareriaSettings.getInstance(
                host.getApplicationContext());
        // Dark mode comes from the theme setting, replacing the false set just above.
        patientsAdapter.darkMode = prefs.duhTheme;
        patientsAdapter.listener = new MultiTypeHandler(24, this);
        patientsAdapter.activity = getActivity();
        patientsAdapter.loader = this.host.patientFormat;
        // use a linear layout manager
        patientsLayoutManager = new LinearLayoutManager(getActivity());
        patientsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        patientsLayoutManager.setAutoMeasureEnabled(true);
        patientsRecycler.setLayoutManager(patientsLayoutManager);

        ViewUtils.disableItemAnimator(patientsRecycler);

        // set the adapter object to the Recyclerview
        patientsRecycler.setHasFixedSize(false);
        patientsRecycler.setAdapter(patientsAdapter);
        // Nothing is loaded without a collect module; without a bound service the list stays empty
        // until refreshDomainItemsList runs.
        if (this.host != null && this.host.collectModule != null) {
            // initialize status monitor
            if (this.host.serviceHelper.serviceBound) {
                patientsAdapter.monitoring = this.host.monitoring;
                updatePatientsList(this.host.collectModule.patients);
            }
            CLModule module = this.host.collectModule;
            // Counts cached entries whose bed passes the service filter and that are collecting;
            // with two allowed entries of which one is collecting, the count is 1 and the second
            // tab is selected.
            int collectingCount = 0;
            for (GalteRel timer : (ArrayList<GalteRel>) module.patients)
                if (((DGMService) module.serviceHolder.holder).isAllowedByFilter(timer.item.bed)
                        && timer.isCollecting())
                    collectingCount++;
            if (collectingCount > 0)
                tabHelper.select();
        }
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewUtils.logLifecycle("onPause {", getClass().getSimpleName(), "}", "d");
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.logLifecycle("onResume {", getClass().getSimpleName(), "}", "d");
        patientsAdapter.monitoring = this.host.monitoring;
    }

    @Override
    public void onCollectionChanged(RecordingStatus oldStatus,
                                    RecordingStatus newStatus,
                                    ServerError err) {
        // A status change only redraws the rows; the lists themselves are not rebuilt here.
        patientsAdapter.notifyDataSetChanged();
    }

}
