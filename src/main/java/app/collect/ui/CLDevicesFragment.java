/*
 * Shows the devices attached to the current patient or bed in a list, with a status bar and
 * start/stop buttons that follow the model's recording status. onCreateView builds the views and
 * the adapter. It then either starts monitoring from a GalteRel the collect module already holds,
 * or sends a GetPatientCollectStatus request to the server. Acquisition callbacks add devices to
 * model.bedsById and model.beds and rebuild the devices list the adapter reads. Collection
 * callbacks replace model.timer and redraw the icons and buttons. Most callbacks use views and
 * dialogs created in onCreateView, so they rely on it having run first.
 */
package app.collect.ui;

import app.collections.ViewUtils;

import app.reflect.model.BitmapSaver;

import app.archive.Logger2;

import app.collect.dialog.IntervalDialog;

import app.common.Bed;

import app.devices.list.DeviceAdapter;

import app.dataset.details.CallbackHolder;

import app.error.ServerError;

import app.media.NotifyTask;

import app.modules2.DispatchTask;

import app.service.helper.ServiceBindingHelper;

import app.ui.dispatch.TaskDispatcher;

import app.util.MultiHandler;

import app.vitals.row.CallbackDispatcher;

import galterel.GalteRel;

import devices.DeviceInfo;

import core.BedInfo;

import core.DomainItem;

import core.DomainItemContainer;

import recordingstatus.RecordingStatus;

import settings.QuareriaSettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.PatientHeader;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.collect.CLActivity;
import com.dorsaza.app.digistatmobile.modules.collect.CLModule;
import com.dorsaza.app.digistatmobile.modules.indications.INModule;
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.ArrayList;

/**
 * host and model are inherited fields: host supplies the service helper, collect module and
 * patient format, and model holds the patient, beds and recording status this screen displays.
 */
public class CLDevicesFragment extends CollectPresenter {

    public final static int POSITION_NONE = 0x00;
    public boolean nightMode = false;
    /**
     * Same list instance as devicesAdapter.items, so clearing and refilling it here changes what
     * the adapter shows after notifyDataSetChanged; it stays null until onCreateView.
     */
    public ArrayList devices = null;
    public RecyclerView devicesRecycler = null;
    public View noDevicesView = null;
    public View loadingView = null;
    public boolean pendingRefresh = false;
    /**
     * Set as the picker's refreshListener while the fragment is resumed and cleared again in
     * onPause.
     */
    public final CallbackDispatcher refreshTask = new CallbackDispatcher(25, this);
    public DeviceAdapter devicesAdapter = null;
    public LinearLayoutManager devicesLayoutManager = null;
    public IntervalDialog loadingDialog = null;
    public IntervalDialog progressDialog = null;
    public ImageView collectingIcon = null;
    public ImageView stoppedIcon = null;
    public ImageView scheduledIcon = null;
    public TextView statusText = null;
    public View statusBar = null;
    public View startButton = null;
    public View stopButton = null;
    public PatientHeader picker = null;
    public final MultiHandler collectionListener = new MultiHandler(24);


    @Override
    public void showError() {
        // Without a host no message is shown; otherwise the can't-connect message is shown with a
        // callback holder bound to this fragment.
        if (host != null)
            host.connectionHelper.showMessageWithCallback(
                    getString(R.string.msg_cant_connect_to_server),
                    new CallbackHolder(25, this));
    }

    @Override
    public void onViewDestroyed() {
        super.onViewDestroyed();
        // Both dialogs are created in onCreateView, so this relies on the view having been
        // created; only a dialog still showing is notified.
        if (loadingDialog.isShowing())
            loadingDialog.onDurationsChanged();
        if (progressDialog.isShowing())
            progressDialog.onDurationsChanged();
    }

    @Override
    public void onUserVisibilityChanged(boolean isVisible) {
        super.onUserVisibilityChanged(isVisible);
        // picker is created in onCreateView only when the model has a patient, so this relies on
        // that; the visible branch uses showItem, and the hidden branch falls back to the
        // formatted patient view built with host.patientFormat.
        if (isVisible) {
            picker.showItem(this.model.item, true);
        } else {
            picker.showPatient(getContext(),
                    host.patientFormat,
                    new DomainItemContainer(this.model.item));
        }
    }

    @Override
    public void onPatientChanged(TaskDispatcher TaskDispatcher) {
        super.onPatientChanged(TaskDispatcher);
        refreshCollectionState();
    }

    @Override
    public void onCLAcquisition(Bed data,
                                ServerError err) {
        Logger2.verbose("c", "onCLAcquisition: err=" + err + ", data=" + data);
        // An error ends the callback before the device list is touched, so the visible list keeps
        // its last contents.
        if (err != null)
            return;
        // The acquisition counts if its patient id (data.second) matches the model's patient or
        // its bed id (data.third) matches the model's bed, both ignoring case; && binds tighter
        // than ||, so each pair is checked on its own.
        boolean relevant =
                this.model.hasPatient() && this.model.getPatientId().equalsIgnoreCase((String) data.second)
                        ||
                        this.model.hasBed() && this.model.getBedId().equalsIgnoreCase((String) data.third);
        if (relevant) {
            DeviceInfo device = (DeviceInfo) data.first;
            // devices are keyed by manufacturer, model, serial number and index
            String key = String.format("%s%s%s%d", device.manufacturer, device.deviceModel,
                    device.serialNumber, Integer.valueOf(device.index));
            // Worked key: manufacturer "M", model "X1", serial "42" and index 3 give "MX1423",
            // with the parts joined without separators. A device already stored under that key
            // only takes the incoming bed name, and nothing is added to beds.
            DeviceInfo monitor = (DeviceInfo) this.model.bedsById.get(key);
            if (monitor != null)
                monitor.setBedName(((DeviceInfo) data.first).bedName);
            else {
                DeviceInfo newDevice = (DeviceInfo) data.first;
                newDevice.setBedName(newDevice.bedName);
                // The map entry and the list entry are added under one lock, so every keyed device
                // also appears in beds.
                synchronized (this.model.bedsById) {
                    this.model.bedsById.put(String.format("%s%s%s%d", newDevice.manufacturer,
                            newDevice.deviceModel, newDevice.serialNumber, Integer.valueOf(newDevice.index)),
                            newDevice);
                    this.model.beds.add(newDevice);
                }
            }
        }
        // The visible list is rebuilt from model.beds on every callback without an error,
        // whether or not the acquisition was relevant.
        devices.clear();
        if (this.model.bedsById == null)
            Logger2.warn("a", "getDevicesList: WARN: mapDevices is null!");
        devices.addAll(this.model.beds);
        devicesAdapter.notifyDataSetChanged();
        // The placeholder views are hidden only when the list is non-empty; an empty result leaves
        // them as they were, so the delayed check in onCreateView can still show the empty view.
        if (devices.size() > 0) {
            loadingView.setVisibility(View.GONE);
            noDevicesView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCollectionResult(RecordingStatus result, ServerError error) {
        // On success the server's status replaces model.timer before the icons and buttons are
        // redrawn, since both read it, and monitoring then starts for the model; an error leaves
        // everything unchanged.
        if (error == null) {
            this.model.timer = result;
            updateStatusIcons();
            updateButtons();
            host.startMonitor(this.model);
        }
    }

    public void openIndicationsModule() {
        INModule indicationsModule = null;
        // Needs a model with a patient and the indications module present in the service registry;
        // otherwise it returns without doing anything.
        if (!(model != null && model.hasPatient()))
            return;
        if (host.serviceHelper.service.moduleRegistry.getModule("INDICATIONSMOBILE") == null)
            return;
        indicationsModule = (INModule) this.host.collectModule.serviceHolder.getModule(
                "INDICATIONSMOBILE");
        final INModule indications = indicationsModule;
        // The module is taken from the collect module's service holder and handed to a
        // DispatchTask posted to the UI thread.
        host.runOnUiThread(new DispatchTask(2, this, indications));
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // As in onViewDestroyed, only a dialog still showing is notified, here through
        // onIntervalsChanged.
        if (loadingDialog.isShowing())
            loadingDialog.onIntervalsChanged();
        if (progressDialog.isShowing())
            progressDialog.onIntervalsChanged();
    }

    @Override
    public void onMeterChanged(final String item) {
        // The patient id goes through String.valueOf, so a null id becomes the text "null" instead
        // of throwing; the match ignores case.
        boolean update = String.valueOf(this.model.item.getPatientId()).equalsIgnoreCase(item);
        if (update) {
            refreshCollectionState();
        }
    }

    /**
     * Shared by onPatientChanged, onMeterChanged and onPatientEvent; with an anonymized service
     * the header shows the item through showItem with the anonymized flag, otherwise it shows the
     * patient formatted with host.patientFormat.
     */
    public void refreshCollectionState() {
        if (host.serviceHelper.service.isAnonymized())
            picker.showItem(this.model.item, host.serviceHelper.service.isAnonymized());
        else
            picker.showPatient(getContext(),
                    host.patientFormat,
                    new DomainItemContainer(this.model.item));
    }

    @Override
    public void onPatientEvent(BedInfo item) {
        // hasBed is checked first, so a model without a bed never reaches item.bed; only an event
        // for the model's own bed, matched by id ignoring case, refreshes the header.
        boolean update = this.model.hasBed() && this.model.item.bed.id.equalsIgnoreCase(item.id);
        if (update) {
            refreshCollectionState();
        }
    }

    public void updateItemStatus(int action, String item) {
        // Matched on patient code rather than patient id; the NotifyTask carries the action and
        // this fragment and runs on the UI thread.
        if (model != null && model.hasPatient() && model.getPatientCode().equalsIgnoreCase(item)) {
            host.runOnUiThread(new NotifyTask(action, 2, this));
        }
    }

    public void updateStatusIcons() {
        // The color resource is chosen by theme, the first value by day and the second in night
        // mode, and is only applied while collecting.
        int dayColor = 2131099761;
        if (nightMode)
            dayColor = 2131099762;
        if (this.model == null)
            return;
        RecordingStatus stat = this.model.timer;
        statusBar.setBackgroundColor(getContext().getResources().getColor(this.model.isCollecting() ?
                dayColor :
                R.color.duh_pink));
        // When not collecting, the bar is hidden right after its color is set, so the icons and
        // text keep their previous state.
        if (!this.model.isCollecting()) {
            statusBar.setVisibility(View.GONE);
            return;
        }
        statusBar.setVisibility(View.VISIBLE);
        // Exactly one icon is shown: scheduled for a continuous status with an overridden
        // schedule, collecting for a continuous status without an override, and stopped for any
        // non-continuous status.
        if (stat.isContinuous()) {
            if (stat.isScheduleOverridden()) {
                collectingIcon.setVisibility(View.GONE);
                stoppedIcon.setVisibility(View.GONE);
                scheduledIcon.setVisibility(View.VISIBLE);
            } else {
                collectingIcon.setVisibility(View.VISIBLE);
                stoppedIcon.setVisibility(View.GONE);
                scheduledIcon.setVisibility(View.GONE);
            }
        } else {
            collectingIcon.setVisibility(View.GONE);
            stoppedIcon.setVisibility(View.VISIBLE);
            scheduledIcon.setVisibility(View.GONE);
        }
        // Both templates are passed to the model, which builds the banner from the elapsed time.
        String banner = model.formatElapsed(getContext(),
                getString(R.string.txt_collecting_since),
                getString(R.string.txt_not_collecting_for));
        statusText.setText(banner);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger2.debug("c", "onCreateView");
        View root = inflater.inflate(R.layout.cl_devices_fragment, container, false);
        // Without a host the title is left unchanged and nightMode stays false, which later feeds
        // the adapter's dark mode.
        if (this.host != null) {
            this.host.setActionBarTitle(getString(R.string.title_module_collect));
            QuareriaSettings prefs = QuareriaSettings.getInstance(
                    host.getApplicationContext());
            nightMode = prefs.duhTheme;
        }
        loadingDialog = new IntervalDialog(getActivity());
        progressDialog = new IntervalDialog(getActivity());
        collectingIcon = (ImageView) root.findViewById(R.id.fragment_cl_timer_collecting_icon);
        stoppedIcon = (ImageView) root.findViewById(R.id.fragment_cl_timer_stopped_icon);
        scheduledIcon = (ImageView) root.findViewById(R.id.fragment_cl_timer_scheduled_icon);
        statusText = (TextView) root.findViewById(R.id.fragment_cl_timer_text);
        statusBar = root.findViewById(R.id.fragment_cl_timer_bar);
        // Runs before the model check further down; updateStatusIcons itself returns early when
        // there is no model.
        updateStatusIcons();
        pendingRefresh = false;
        startButton = root.findViewById(R.id.fragment_cl_toolbar_start);
        if (startButton != null) {
            // One CollectDialogHost class serves all three toolbar buttons, told apart by the
            // second argument: 0 for start, 1 for stop, 2 for refresh.
            startButton.setOnClickListener(
                    new CollectDialogHost(this, 0));
        }
        stopButton = root.findViewById(R.id.fragment_cl_toolbar_stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(
                    new CollectDialogHost(this, 1));
        }
        // region refresh button
        View refreshButton = root.findViewById(R.id.fragment_cl_toolbar_refresh);
        if (refreshButton != null) {
            refreshButton.setOnClickListener(
                    new CollectDialogHost(this, 2));
        }
        // endregion
        updateButtons();
        devicesRecycler = (RecyclerView) root.findViewById(R.id.devices_recycler_view);
        loadingView = root.findViewById(R.id.fragment_cl_devices_loading);
        noDevicesView = root.findViewById(R.id.fragment_cl_devices_empty);
        // After 10000 ms with no device listed the empty-devices view is made visible.
        // onCLAcquisition hides it again once a device is listed.
        new android.os.Handler().postDelayed(
            new Runnable() {
                // devices is assigned a few lines below, well before the runnable runs, so it
                // reads the list the adapter uses.
                public void run() {if (devices.isEmpty()) noDevicesView.setVisibility(View.VISIBLE);}
            },
            10000);
        // This list becomes the adapter's items, so the clear and addAll calls in onCLAcquisition
        // are what the recycler shows.
        devices = new ArrayList();
        devicesAdapter = new DeviceAdapter();
        devicesAdapter.itemViews = new ArrayList<>();
        devicesAdapter.startTime = 0L;
        devicesAdapter.darkMode = false;
        Logger2.verbose("b", "CLDevicesAdapter");
        devicesAdapter.items = devices;
        devicesAdapter.monitor = model;
        devicesAdapter.darkMode = nightMode;
        devicesAdapter.inflater = getActivity().getLayoutInflater();
        devicesAdapter.activity = getActivity();
        devicesLayoutManager = new LinearLayoutManager(getActivity());
        devicesLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        devicesLayoutManager.setAutoMeasureEnabled(true);
        devicesRecycler.setLayoutManager(devicesLayoutManager);
        ViewUtils.disableItemAnimator(devicesRecycler);
        devicesRecycler.setHasFixedSize(true);
        devicesRecycler.setAdapter(devicesAdapter);
        // initialize status monitor
        if (this.host != null
                && this.host.collectModule != null
                && this.host.serviceHelper.serviceBound) {
            // The monitoring flag is copied only when the host, its collect module and a bound
            // service all exist; otherwise the adapter keeps its default.
            this.devicesAdapter.monitoring = this.host.monitoring;
        }
        // Without a patient the view is returned with no header, so picker stays null and no
        // collect status is requested.
        if (this.model == null || !this.model.hasPatient())
            return root;
        this.picker = new PatientHeader(root);
        if (this.host.serviceHelper.service.isAnonymized()) {
            this.picker.showItem(this.model.item,
                    this.host.serviceHelper.service.isAnonymized());
        } else {
            this.picker.showPatient(getContext(),
                    this.host.patientFormat,
                    new DomainItemContainer(this.model.item));
        }
        // this is a check into the cached values
        ArrayList patients = this.host.collectModule.patients;
        // Looks up the model's patient id in the collect module's cached patient list.
        GalteRel cached = GalteRel.findByPatientId(this.model.getPatientId(), patients);
        // A GalteRel already held by the collect module is used directly, so no server request is
        // made for that patient.
        if (cached != null) {
            this.host.startMonitor(cached);
        } else {
            // not cached: ask the server for the patient's collect status
            CLModule module = ((CLActivity) this.getActivity()).collectModule;
            DomainItem item = this.model.item;
            Logger2.verbose("CLModule", String.format("getPatientCollectStatus: item=%s", item));
            // A missing item is logged and the view is returned without a request; otherwise the
            // item's XML becomes the body of a GetPatientCollectStatus_RQ message from COLLECT to
            // CollectManager, sent through the module's service holder.
            if (item == null) {
                Logger2.verbose("CLModule", "getPatientCollectStatus: null or invalid item!");
                return root;
            }
            ((DGMService) module.serviceHolder.holder)
                    .sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>COLLECT</SourceModule><DestinationModule>CollectManager</DestinationModule><Command>GetPatientCollectStatus_RQ</Command><Body>"
                    + item.toXml() + "</Body></MobileMessage>");
        }
        return root;
    }

    @Override
    public void onPause() {
        // The listener is removed while paused and restored to refreshTask in onResume, so header
        // refreshes reach this fragment only while it is resumed.
        if (this.picker != null)
            this.picker.refreshListener = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The indications module is opened only once the service is bound.
        if (host.serviceHelper.serviceBound)
            openIndicationsModule();
        if (this.picker != null)
            this.picker.refreshListener = refreshTask;
    }

    /**
     * Buttons appear only when the service is bound and connected, a user is logged in, and either
     * no permission module exists or it grants START_STOP for the collect module; in every other
     * case both are hidden.
     */
    public void updateButtons() {
        ServiceBindingHelper helper = host != null ? host.serviceHelper : null;
        if (helper != null && helper.serviceBound && helper.service.isConnected()) {
            UserModule userModule = helper.getUserModule();
            if (userModule != null && userModule.isLoggedIn()) {
                PermissionModule permissions = (PermissionModule) host.serviceHelper.service.moduleRegistry.getPermissionModule();
                if (permissions == null || permissions.getModulePermission(host.collectModule.title, "START_STOP") != null) {
                    // Stop shows while collecting with a non-continuous status or with an
                    // overridden schedule; otherwise start shows. For example, collecting with a
                    // continuous status and no override shows start.
                    if (this.model != null && this.model.isCollecting() && !this.model.timer.isContinuous()
                            || this.model != null && this.model.isCollecting() && this.model.timer.isScheduleOverridden()) {
                        startButton.setVisibility(View.GONE);
                        stopButton.setVisibility(View.VISIBLE);
                        return;
                    }
                    startButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                    return;
                }
            }
        }
        startButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
    }

    @Override
    public void onCollectionChanged(RecordingStatus oldStatus,
                                    RecordingStatus newStatus,
                                    ServerError err) {

        // An error leaves the model and views untouched.
        if (err != null)
            return;
        // Updates are accepted only when counters.startCount (the status's PatientRef), as a
        // string, equals the model's patient id, ignoring case.
        String statusCode = String.valueOf(newStatus.counters.startCount);
        if (!statusCode.equalsIgnoreCase(this.model.item.getPatientId()))
            return;
        // Without an old status, the comparison falls back to model.timer, which at this point
        // still holds the previous status.
        RecordingStatus oldTimer = oldStatus != null ? oldStatus : this.model.timer;
        // newStatus always replaces model.timer.
        this.model.timer = newStatus;
        updateStatusIcons();
        updateButtons();
        // The adapter is redrawn because its monitor is this model, whose timer was just replaced.
        devicesAdapter.notifyDataSetChanged();
        if (collectionListener != null) {
            // Transitions are only logged. With no old status, start or stop is logged and then a
            // schedule change. A flip of the recording flag logs start or stop. Between two
            // continuous statuses, a change in the override flag logs a schedule change, and
            // anything else logs nothing.
            if (oldTimer == null) {
                if (newStatus.status.isRecording)
                    Logger2.verbose("c", "onCollectionStarted");
                else
                    Logger2.verbose("c", "onCollectionStopped");
                Logger2.verbose("c", "onCollectionScheduleChanged");
            } else if (oldTimer.status.isRecording && !newStatus.status.isRecording) {
                Logger2.verbose("c", "onCollectionStopped");
            } else if (!oldTimer.status.isRecording && newStatus.status.isRecording) {
                Logger2.verbose("c", "onCollectionStarted");
            } else if (oldTimer.isContinuous() && newStatus.isContinuous()) {
                if (!oldTimer.isScheduleOverridden()
                        && newStatus.isScheduleOverridden())
                    Logger2.verbose("c", "onCollectionScheduleChanged");
                else if (oldTimer.isScheduleOverridden()
                        && !newStatus.isScheduleOverridden())
                    Logger2.verbose("c", "onCollectionScheduleChanged");
            }
        }
    }
}
