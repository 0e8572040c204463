/*
 * Shows live waveforms and a device-parameter summary for the bed this fragment holds. When the
 * view is created, it wires a WaveformViewManager to the waveform panel, asks the Waveform module
 * to start acquisition for the bed, and copies the parameter configuration, sorting map and theme
 * map from the activity; it then builds the device-to-parameter map. Waveform packets arrive
 * through showNotes, which creates a view per view id the first time that id is seen and then
 * passes samples to that view's renderer, handling sample-rate changes and time gaps. Acquisition
 * updates replace matching parameter values and rebuild the HTML summary. Config, sorting and
 * theme updates reset state or show a message. dismiss stops the render threads and empties the
 * manager.
 */
package app.fennelia.ui;

import app.clicks.ClickDispatcher;
import app.archive.Logger2;
import app.device.DeviceUtils;
import device.Bed;
import device.Device;
import device.DeviceParam;
import app.error.ErrorInfo;
import app.error.ServerError;
import app.modules2.ModuleBase;
import app.scan2.BedCount;
import app.scan2.DisplayStyle;
import app.scan2.FloatRange2;
import app.scan2.TypedParams;
import app.scan2.WaveformInfo;
import settings.QuareriaSettings;
import app.ui.ItemViewHolder;
import app.util.ToastUtils;
import core.BedInfo;
import waveform.WaveformRenderer;
import waveform.WaveformThread;
import waveform.WaveformViewManager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.app.digistatmobile.modules.waveform.WaveformModule;
import com.dorsaza.app.digistatmobile.modules.waveform.rendering.ui.WaveformSurfaceView;
import com.dorsaza.app.digistatmobile.modules.waveform.rendering.ui.WaveformView;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("unused")
public class WaveformFragment extends AlarmBannerFragment {
    public static final int NONE = 0;
    /**
     * Raw list handed unchanged to the manager's waveformList in onCreateView.
     */
    public ArrayList waveformList;
    public WaveformViewManager waveformViewManager = null; // keeps track of waveform views
    public View collapseView = null;
    public TextView paramsText = null;
    public ImageView upArrow = null;
    public ImageView downArrow = null;
    /**
     * Clones of the per-device-type configurations. Each entry's typeName is matched
     * case-insensitively against device names, and its params lists the observation names to show
     * for matching devices.
     */
    public final ArrayList<TypedParams> waveformConfigs = new ArrayList<>();
    /**
     * Maps a device id to the observations selected for it. A key that is present marks the device
     * as handled, so setDeviceParamsMap skips it until the map is cleared in showReadings.
     */
    public final HashMap<String, ArrayList<DeviceParam>> deviceParams = new HashMap<>();
    /**
     * Maps a parameter name to the device id that first supplied it during the last summary
     * rebuild. It is used to drop the same name coming from other devices.
     */
    public final HashMap<String, String> uniqueParams = new HashMap<>();
    /**
     * Maps a waveform paramId to the sorting value passed to addWaveform. It is replaced from the
     * activity in onCreateView and refilled in showDataMap.
     */
    public HashMap<String, Integer> sortingMap = new HashMap<>();
    /**
     * Maps a waveform paramId to its DisplayStyle. The entry under key "0" becomes defaultTheme.
     */
    public HashMap<String, DisplayStyle> themeMap = new HashMap<>();
    public DisplayStyle defaultTheme = null;

    /**
     * Refreshes the patient header only when the loaded bed has the same id as the current bed.
     * The service's anonymized flag chooses between showing the item alone and showing the
     * formatted patient.
     */
    @Override
    public void onModuleLoaded(BedInfo bed) {
        if (currentBed.item.getBedId().equals(bed.id)) {
            Logger2.verbose("s", "onBedInfoUpdate: bed="+bed);
            anonymizer = new ItemViewHolder(getView());
            if(activity.serviceHelper.service.isAnonymized()) {
                anonymizer.showItem(currentBed.item, activity.serviceHelper.service.isAnonymized());
            } else {
                anonymizer.showPatient(getContext(), activity.patientFormat, currentBed);
            }
        } else {
            Logger2.verbose("s", String.format(Locale.getDefault(), "onBedInfoUpdate: ignored because current bed id is #%s. bed=%s", currentBed.item.getBedId(), bed));
        }
    }

    /////////////////////////////////////  Fragment ////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's view is discarded; this fragment inflates and returns its own layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_waveform, container, false);
        anonymizer = new ItemViewHolder(view);
        if(activity.serviceHelper.service.isAnonymized()) {
            anonymizer.showItem(currentBed.item, activity.serviceHelper.service.isAnonymized());
        } else {
            anonymizer.showPatient(getContext(), activity.patientFormat, currentBed);
        }
        LayoutInflater viewLayInflater = getLayoutInflater();
        LinearLayout waveformPanel = view.findViewById(R.id.waveformPanel);
        // The manager adds waveform views into waveformPanel using the fragment's inflater.
        // showNotes and dismiss reach it through waveformViewManager.
        WaveformViewManager manager = new WaveformViewManager();
        manager.layout = waveformPanel;
        manager.inflater = viewLayInflater;
        waveformViewManager = manager;
        manager.waveformList = waveformList;
        Logger2.debug("s", "onCreate::requestEventsPage");

        // start the waveform acquisition for the current bed
        SCMModule scmModule = activity.scmModule;
        // Without the SCM module, nothing is started, and the header text below is also left
        // unset.
        if (scmModule == null) {
            Logger2.warn("SCMActivity", String.format(Locale.getDefault(), "startWaveformMonitor: WARN: module is null"));
        } else {
            String bedId = currentBed.getBedId();
            ModuleBase waveformModule = (WaveformModule) scmModule.serviceHolder.getModule("Waveform");
            if (waveformModule != null) {
                // Only one bed streams at a time: an acquisition already running for another bed
                // is stopped before this bed's id is recorded and the start request is sent.
                if (scmModule.waveformAcquiring) {
                    Logger2.warn("SCMModule", "startWaveforms: WARN: already acquiring!");
                    scmModule.stopWaveforms(scmModule.waveformBedId);
                }
                // The flag and bed id are set before the request is sent, so a later start can
                // find and stop this bed.
                scmModule.waveformAcquiring = true;
                scmModule.waveformBedId = bedId;
                ((DGMService) waveformModule.serviceHolder.holder).sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Waveform</SourceModule><DestinationModule>WaveformManager</DestinationModule><Command>WaveformStart_RQ</Command><Body><ID>"
                        + bedId + "</ID></Body></MobileMessage>");
            } else {
                Logger2.error("SCMModule", "startWaveforms: waveform module not available!");
            }
        }

        TextView mainView = view.findViewById(R.id.headerTextView);
        // The header shows the module's waveformViewLength, the same value used as maxViews for
        // new renderers in showNotes.
        if (scmModule != null)
            mainView.setText( String.format(getString(R.string.fennelia_waveforms_header), scmModule.waveformViewLength) );

        paramsText = view.findViewById(R.id.paramsValues);
        paramsText.setText("");

        upArrow = view.findViewById(R.id.upArrow);
        downArrow = view.findViewById(R.id.downArrow);
        collapseView = view.findViewById(R.id.collapseWaveformInfoPanel);

        // Takes the Waveform module's paramFormats, or an empty list when the SCM module or the
        // Waveform module is missing. The entries are stored as clones, not as the module's own
        // objects.
        ArrayList<TypedParams> wfconf;
        ModuleBase module = activity.scmModule;
        if (module == null) {
            Logger2.warn("SCMActivity", String.format(Locale.getDefault(), "getDeviceWaveformFormatString: WARN: module is null"));
            wfconf = new ArrayList<>();
        } else {
            WaveformModule waveformModule = (WaveformModule) module.serviceHolder.getModule("Waveform");
            if (waveformModule != null) {
                wfconf = waveformModule.paramFormats;
            } else {
                Logger2.error("SCMModule", "startWaveforms: waveform module not available!");
                wfconf = new ArrayList<>();
            }
        }
        for (TypedParams _l : wfconf)
            this.waveformConfigs.add(_l.clone());

        this.sortingMap = activity.getWaveformSortingList();
        this.themeMap = activity.getWaveformTheme();
        // Style for paramIds that have no entry of their own; it stays null when the theme map has
        // no "0" key.
        this.defaultTheme = themeMap.containsKey("0") ? themeMap.get("0"): null;

        // Tapping the collapse area goes through ClickDispatcher with code 13, and the listener is
        // attached only when the view is a FrameLayout.
        if ( collapseView != null && collapseView instanceof FrameLayout) {
            collapseView.setOnClickListener(new ClickDispatcher(13, this));
        }
        // Called with false so that building the map during creation does not post a panel toggle.
        setDeviceParamsMap(false);
        return view;
    }

    /**
     * For each view, clears its render thread's running flag and joins the thread, retrying the
     * join after an interruption. This way no thread is still drawing when the surface reference
     * is dropped. Clearing views and lastData afterwards means later packets create fresh views
     * through showNotes.
     */
    public void dismiss() {
        WaveformViewManager manager = this.waveformViewManager;
        for (WaveformView view : (Collection<WaveformView>) manager.views.values()) {
            WaveformSurfaceView surface = view.surfaceView;
            WaveformThread thread = surface.renderer;
            // Surfaces whose renderer is missing or already stopped are not joined, but their
            // reference is still cleared.
            if (thread != null && thread.running) {
                surface.renderer.running = false;
                // wait until the drawing thread has stopped
                while (true) {
                    try {
                        surface.renderThread.join();
                        surface.renderThread = null;
                        break;
                    } catch (InterruptedException e) {
                    }
                }
            }
            view.surfaceView = null;
        }
        manager.views.clear();
        manager.lastData.clear();
    }

    ///////////////////// private methods ///////////////////////////

    public void collapsePanel() {
        // Posts VisibilityToggle with argument 1 to the UI thread; nothing happens when the
        // fragment has no activity.
        Logger2.verbose("s", "CollapsePanel");
        if (activity != null) {
            activity.runOnUiThread(new VisibilityToggle(this, 1));
        }
    }

    /**
     * Fills deviceParams from waveformConfigs and the current bed's devices. For each config,
     * every device whose name equals typeName ignoring case, and whose id is not yet mapped, gets
     * the list of its observations whose names appear in params. Example: config "Mon" with params
     * [HR, SpO2] and a device "mon" with id D1 and observations HR and RR gives D1 mapped to [HR].
     * When collapsePanel is true and the map is not empty at the end, the panel toggle is posted.
     */
    public void setDeviceParamsMap(boolean collapsePanel) {
        ArrayList<TypedParams> list = this.waveformConfigs;
        Logger2.verbose("s", String.format("SetWaveformDeviceParamsMap: WaveformDeviceParams size: %d, %s", list.size(), this.waveformConfigs));
        boolean hasParams = false;
        if (list.isEmpty()) {
            Logger2.warn("s", "SetWaveformDeviceParamsMap: WARN: unique params is empty!");
        } else {
            Logger2.verbose("s", String.format("SetWaveformDeviceParamsMap: unique params size: %d, %s", uniqueParams.size(), uniqueParams));
        }

        // True when at least one configuration lists a parameter name.
        for (TypedParams typedparam : list) {
            if (typedparam.params.size() > 0) {
                hasParams = true;
                break;
            }
        }
        Logger2.verbose("s", "SetWaveformDeviceParamsMap: has parameters in configuration: " + hasParams);
        // With nothing configured and no names recorded, the panel is toggled with 1 and then 0,
        // both posted in that order to the UI thread, and no devices are examined.
        if (!hasParams && this.uniqueParams.isEmpty()) {
            Logger2.debug("s", String.format("SetWaveformDeviceParamsMap: DEBUG: no waveform device params (no sysopt) %d/%d", list.size(), this.uniqueParams.size()));
            collapsePanel();
            if (activity != null) {
                activity.runOnUiThread(new VisibilityToggle(this, 0));
            }
            return;
        }
        // filter and store device params for all devices which have something inside them
        ArrayList<Device> arrDevices = (currentBed).getDevicesList();
        if (arrDevices.isEmpty())
            Logger2.warn("s", "SetWaveformDeviceParamsMap: WARN! No devices in the current bed! (bed=" + currentBed + ")");
        else  for (TypedParams typedParam : list) {
                String devicename = typedParam.typeName;
                Logger2.verbose("s", String.format("SetWaveformDeviceParamsMap: {%s} analyzing %d devices: %s", devicename, arrDevices.size(), arrDevices));
                // look for devices with the same name and create a new map
                for (Device device : arrDevices) {
                    if (device.name.equalsIgnoreCase(devicename)) {
                        // An id already in the map keeps its earlier list, so repeated calls only
                        // add newly seen devices.
                        if (!this.deviceParams.containsKey(device.getDeviceId())) {
                            ArrayList<DeviceParam> arr = new ArrayList<>();
                            String deviceParamLabel = device.getDeviceId();
                            ArrayList<DeviceParam> allDeviceParams = device.observations;
                            ArrayList<String> paramNames = typedParam.params;
                            Logger2.verbose("s", String.format("SetWaveformDeviceParamsMap: looking %s in %s %s", paramNames, deviceParamLabel, allDeviceParams));
                            // match PARAM_NAME string with system option string_matches
                            for (DeviceParam fp : allDeviceParams) {
                                // The device-name match is case-insensitive, but this name match
                                // uses List.contains and is case-sensitive.
                                if (paramNames.contains(fp.name)) {
                                    Logger2.verbose("s", "SetWaveformDeviceParamsMap: adding " + fp);
                                    arr.add(fp);
                                }
                            }
                            Logger2.verbose("s", "SetWaveformDeviceParamsMap: adding " + device.getDeviceId());
                            // Stored even when no observation matched, which marks the device as
                            // handled.
                            this.deviceParams.put(device.getDeviceId(), arr);
                        } else {
                            Logger2.verbose("s", "SetWaveformDeviceParamsMap: DEBUG: discarding " + device.name + "/" + devicename);
                        }
                    }
                }
            }
        Logger2.debug(
                "s",
                String.format(
                        Locale.getDefault(),
                        "SetWaveformDeviceParamsMap: added %d devices from list (waveform config) of %d items. Map params unique size: %d",
                        deviceParams.size(),
                        list.size(),
                        uniqueParams.size())
        );
        // With false from onCreateView and onAcquisitionUpdate no toggle is posted; showReadings
        // passes true.
        if (!deviceParams.isEmpty() && collapsePanel) { // collapse the panel to be sure is shown, if needed.
            collapsePanel();
        }
    }


    /////////////////////////////////////  DeviceModel Callbacks ////////////////////////////////////
    @Override
    public void onAcquisitionUpdate(ServerError error, Bed bed, Device dev, ArrayList arrParams) {
        // Returns early when the current bed or the reported bed is null. On success it merges the
        // parameters into the device and the device into the bed. It then either maps a device not
        // seen before, or replaces that device's stored parameters by name and rebuilds the
        // summary when any were replaced.
        String.format("onSCMAcquisitionUpdate: error=%s. bed=%s, device=%s, params=%s", error, bed, dev, arrParams);
        // update device and bed if needed
        if ( currentBed == null || bed == null)
            return;
        // The merge into the bed happens only when there is no error, but the map update below
        // runs in both cases.
        if (error == null) {
            Logger2.verbose("s", "onSCMAcquisitionUpdate: bed="+bed);
            Logger2.debug("s", String.format("onSCMAcquisitionUpdate: device=%s, arrParams=%s", dev, arrParams) );
            dev.updateParams(arrParams); // update existing params or add new ones
            currentBed.addDevice(dev);  // update bed with the device
        }
        if (deviceParams == null)
            return;
        // check if device is in set map
        if (!deviceParams.containsKey(dev.getDeviceId())) {
            dev.toString();
            this.setDeviceParamsMap(false);
        } else {
            boolean refresh = false;
            for (DeviceParam param: (ArrayList<DeviceParam>) arrParams) {
                if (!deviceParams.containsKey(dev.getDeviceId()))
                    Logger2.warn("s", "updateParameterValue: WARN: device '" + dev.getDeviceId() + "' not in map");
                else {
                    ArrayList<DeviceParam> devParamsList = deviceParams.get(dev.getDeviceId());
                    // look for param in array
                    int index = -1;
                    int i = 0;
                    // Finds the first stored parameter whose name matches ignoring case. Incoming
                    // parameters that were not selected for this device leave index at -1 and are
                    // ignored.
                    for (DeviceParam _par : devParamsList) {
                        if (_par.name.equalsIgnoreCase(param.name)) {
                            index = i;
                            break;
                        }
                        i++;
                    }
                    if (index != -1) {
                        // The stored entry is replaced by the incoming object, so the list holds
                        // the latest value for that name.
                        devParamsList.set(index, param);
                        refresh = true;
                    }
                }
            }
            // if we need to refresh, rebuild param string
            if (refresh) {
                String.format("refreshDeviceParams: devices: %d", this.deviceParams.size());
                this.paramsText.setText("");
                final StringBuilder builder = new StringBuilder();
                // On devices where DeviceUtils.isSh1 is true, parameters are separated by "|" and
                // at most 10 values are shown; otherwise "," is used with no cap.
                boolean isPhone = DeviceUtils.isSh1();
                String decoration = isPhone ? "|": ",";
                String prefix = "";
                int maxValues = 10;
                int totalParams = 0;
                // Rebuilt on every refresh. Which device wins a duplicated name depends on HashMap
                // key order, which is unspecified.
                this.uniqueParams.clear();
                for (String label: deviceParams.keySet()) {
                    if (isPhone && totalParams >= maxValues) {
                        break;
                    }
                    // iterate param names
                    for (DeviceParam param: deviceParams.get(label)) {
                        // filter duplicated params
                        if ( uniqueParams.containsKey(param.name) ) {
                            Logger2.verbose("s", "refreshDeviceParams: param filtered: not showing "+label+" "+param);
                            continue;
                        }
                        // add param name to unique map
                        uniqueParams.put(param.name, label);
                        // break out if we already have 10 params
                        if (isPhone && totalParams >= maxValues) {
                            // The name was recorded before this check, so a parameter cut off by
                            // the cap still blocks the same name from later devices.
                            break;
                        }
                        // Parameters without a value are recorded in uniqueParams but are neither
                        // shown nor counted toward the cap.
                        if (param.value == null || param.value.isEmpty())
                            continue;
                        // The prefix is empty for the first item and the separator afterwards. For
                        // example, HR 72 bpm then RR 16 rpm on a non-phone device gives "
                        // <b>HR</b> 72 bpm, <b>RR</b> 16 rpm".
                        builder.append(prefix + " <b>" + param.name + "</b> " + param.value + " " + param.unit);
                        totalParams++;
                        prefix = decoration;
                    }
                }
                // The builder text contains bold tags, so it is set as HTML, not as plain text.
                ToastUtils.setHtml(paramsText, builder.toString());
            } // end if device found
        }
    }

    @Override
    public void onError(String bedId) {
        Logger2.verbose("s", "onPatientEdited: patientID="+bedId);
        if ( currentBed.item.hasPatient() && currentBed.item.patient.id.equalsIgnoreCase(bedId)) {
            anonymizer = new ItemViewHolder(getView());
            if(activity.serviceHelper.service.isAnonymized()) {
                anonymizer.showItem(currentBed.item, activity.serviceHelper.service.isAnonymized());
            } else {
                anonymizer.showPatient(getContext(), activity.patientFormat, currentBed);
            }
        }
    }



    @Override
    public void updateDevices(ErrorInfo error, ArrayList moduleGroups) {
        Logger2.verbose("s", String.format("onSCMWaveformsConfig: config=%s", moduleGroups));
        if (activity == null)
            return;
        String bedid = "";
        if (currentBed != null)
            bedid = currentBed.item.getBedId();
        boolean shouldClose = true;
        if ( !bedid.isEmpty() )
            for (BedCount bc: (ArrayList<BedCount>) moduleGroups) {
                if ( bedid.equals(bc.bedId)) {
                    if (bc.count == 0)
                        shouldClose = true;
                    else
                        shouldClose = false;
                }
            }
        if ( shouldClose )  activity.connectionHelper.showMessage(getString(R.string.fennelia_live_event_update), new CallbackDispatcher(15, this));
        return;
    }

    @Override
    public void showNotes(ArrayList dataList) {
        // Each WaveformInfo either creates its view, when its view id is new and the limit allows,
        // or feeds samples to an existing view. Packets for views that could not be created are
        // dropped, because the containsKey check further down fails.
        for (WaveformInfo waveData : (ArrayList<WaveformInfo>) dataList) {
            WaveformViewManager wvm = waveformViewManager;
            String thisViewId = waveData.getViewId();
            if (!wvm.views.containsKey(thisViewId)) { // do we need to create the view?
                // maxViews is passed to every new renderer; it falls back to 5 when the activity
                // or module is missing.
                int maxViews = activity != null && activity.scmModule != null ? activity.scmModule.waveformViewLength : 5;
                // On devices where DeviceUtils.isSh1 is true, at most 5 views are created;
                // elsewhere there is no limit here.
                if ((!DeviceUtils.isSh1() || wvm.views.size() < 5)) {
                    int sorting = -1;
                    if (waveData.paramId != null && !waveData.paramId.isEmpty()) {
                        try {
                            // A numeric paramId gives its value plus 10000000, for example "42"
                            // gives 10000042. A sorting map entry overrides this, and a
                            // non-numeric id with no map entry keeps -1.
                            sorting = Integer.parseInt(waveData.paramId) + 10000000;
                        } catch (Exception e) {
                            Logger2.warn(
                                    "s",
                                    String.format(
                                            Locale.getDefault(),
                                            "onSCMWaveforms: integer parse error on paramId=%s",
                                            waveData.paramId
                                    )
                            );
                        }
                        if (this.sortingMap.containsKey(waveData.paramId))
                            sorting = this.sortingMap.get(waveData.paramId);
                    }
                    // This grid colour, chosen by the duhTheme setting, is used only when neither
                    // a per-parameter style nor defaultTheme exists.
                    int color = QuareriaSettings.getInstance(getActivity().getApplicationContext()).duhTheme ? 0xFF21B2B3: 0xFF4A90E2;
                    if ( this.themeMap.containsKey(waveData.paramId) ) {
                        DisplayStyle style = this.themeMap.get(waveData.paramId);
                        wvm.addWaveform(waveData, new WaveformRenderer(maxViews, style), style, sorting);
                    }
                    else if (defaultTheme != null)
                        wvm.addWaveform(waveData, new WaveformRenderer(maxViews, defaultTheme), defaultTheme, sorting);
                    else {
                        WaveformRenderer wvmnr = new WaveformRenderer(maxViews);
                        wvmnr.gridColor = color;
                        wvm.addWaveform(waveData, wvmnr,null, sorting);
                    }
                }
            }
            wvm = waveformViewManager;
            // A packet without data can create a view but delivers no samples, and it is not
            // stored in lastData.
            if (waveData.data == null)
                continue;
            String viewId = waveData.getViewId();
            if (wvm.views.containsKey(viewId)) {
                WaveformView view = (WaveformView) wvm.views.get(viewId);
                // Until a renderer is ready, every view gets the manager's shared startTime, set
                // from the clock by the first such packet. This keeps all views on one time
                // origin.
                if (!view.getRenderer().ready) {
                    if (wvm.startTime == 0L)
                        wvm.startTime = System.currentTimeMillis();
                    view.getRenderer().startTime = wvm.startTime;
                    long time = WaveformViewManager.getTimestamp(waveData);
                    WaveformSurfaceView surface = view.surfaceView;
                    WaveformThread thread = surface.renderer;
                    if (thread != null && thread.running)
                        ((WaveformRenderer) surface.renderer).setSamples(waveData, time);
                } else {
                    WaveformInfo lastData = (WaveformInfo) wvm.lastData.get(viewId);
                    if (lastData != null) {
                        int lastRate = lastData.frequency;
                        int rate = waveData.frequency;
                        // A changed sample rate makes every running renderer clear and resets
                        // lastData and startTime. This packet is skipped, and the next packet for
                        // this view has no lastData and goes straight to setSamples.
                        if (lastRate != rate) {
                            // sample rate changed: reset all views and restart timing
                            for (WaveformView other : (Collection<WaveformView>) wvm.views.values()) {
                                WaveformSurfaceView otherSurface = other.surfaceView;
                                WaveformThread otherThread = otherSurface.renderer;
                                if (otherThread != null && otherThread.running)
                                    ((WaveformRenderer) otherSurface.renderer).clearRequested = true;
                            }
                            wvm.lastData.clear();
                            wvm.startTime = 0L;
                            continue;
                        }
                        // detect a gap between the previous packet and this one
                        long minGap = Math.max(2048L, (long) (float) ((double) waveData.data.length / rate * 1000.0));
                        // Times are treated as milliseconds. Example: 250 samples at 125 Hz span
                        // 2000 ms, so minGap is max(2048, 2000) = 2048. Packets 2000 ms apart give
                        // elapsed of -48 and no gap. Packets 7000 ms apart give elapsed of 4952,
                        // which exceeds 2048, so gap is 4952.
                        long elapsed = waveData.acquisitionTime - minGap - lastData.acquisitionTime;
                        int gap = elapsed > minGap ? (int) elapsed : 0;
                        if (gap > 0) {
                            long time = WaveformViewManager.getTimestamp(waveData);
                            long gapMillis = gap;
                            WaveformSurfaceView surface = view.surfaceView;
                            WaveformThread thread = surface.renderer;
                            if (thread != null && thread.running) {
                                WaveformRenderer renderer = (WaveformRenderer) surface.renderer;
                                // The gap is converted to samples by dividing by the sample
                                // period. Example: 4952 ms at 125 Hz, with a period of 8 ms, gives
                                // a shift of 619 samples before the new samples are set.
                                renderer.pendingShift = (int) (gapMillis / (1000.0F / waveData.frequency));
                                renderer.setSamples(waveData, time);
                            }
                        } else {
                            long time = WaveformViewManager.getTimestamp(waveData);
                            WaveformSurfaceView surface = view.surfaceView;
                            WaveformThread thread = surface.renderer;
                            if (thread != null && thread.running)
                                ((WaveformRenderer) surface.renderer).setSamples(waveData, time);
                        }
                    } else {
                        long time = WaveformViewManager.getTimestamp(waveData);
                        WaveformSurfaceView surface = view.surfaceView;
                        WaveformThread thread = surface.renderer;
                        if (thread != null && thread.running)
                            ((WaveformRenderer) surface.renderer).setSamples(waveData, time);
                    }
                }
                // Stored for every delivered packet, including those sent before the renderer was
                // ready, so the next packet can be compared against it.
                wvm.lastData.put(viewId, waveData);
                WaveformView updatedView = (WaveformView) wvm.views.get(viewId);
                if (updatedView.getRenderer() != null) {
                    FloatRange2 range = updatedView.getRenderer().bounds;
                    // The description is written only once both bounds differ from the
                    // Float.MIN_VALUE and Float.MAX_VALUE values tested here. Each bound is
                    // formatted with two decimals.
                    if (range.minValue != Float.MIN_VALUE && range.maxValue != Float.MAX_VALUE) {
                        updatedView.setWaveformDesc(String.format(updatedView.getContext().getString(R.string.fennelia_waveform_desc),
                                String.format("%.2f", range.minValue), String.format("%.2f", range.maxValue),
                                waveData.unit));
                    }
                }
            }
        } // added waveform data to surface view
    }

    @Override
    public void showDataMap(final HashMap map) {
        Logger2.verbose("s", "onSCMWaveformsSortingListChange");
        if(!sortingMap.equals(map))
        {
            sortingMap.clear();
            sortingMap.putAll(new HashMap<>(map));
            activity.connectionHelper.showMessage(getString(R.string.fennelia_live_event_update), new DispatchListener(16, this));
        }
    }

    @Override
    public void showVitalsMap(final HashMap map) {
        Logger2.verbose("s", "onSCMWaveformTheme");
        if (themeMap.equals(map)) {
            return;
        }
        this.themeMap.clear();
        this.themeMap.putAll(new HashMap<>(map));
        activity.connectionHelper.showMessage(getString(R.string.fennelia_live_event_update), new app.vitals.row.CallbackDispatcher(16, this));
    }

    @Override
    public void showReadings(ArrayList config) {
        Logger2.verbose("s", String.format("onSCMWaveformsDeviceFormatStringChange: %s", config));
        this.waveformConfigs.clear();
        for (TypedParams _l: (ArrayList<TypedParams>) config)
            this.waveformConfigs.add(_l.clone());
        this.uniqueParams.clear();
        this.deviceParams.clear();
        this.setDeviceParamsMap(true);
    }

    @Override
    public void onSCMDisconnect() {
        Logger2.verbose("s", "onSCMDisconnect");
        if(activity != null)
            activity.onBackPressed();
        super.onSCMDisconnect();
    }
}
