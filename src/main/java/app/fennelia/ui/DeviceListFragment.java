/*
 * Lists the devices of one bed, either all of them or only those in alarm or flagged according to
 * allDevicesMode, and uses its third tab for the bed's events, fetched from the server a page at a
 * time. It keeps these views in step with the server callbacks it overrides from
 * AlarmBannerFragment. Both list adapters are built over the single visibleDevices list, so a
 * refresh refills that list in place and notifies whichever adapter normalViewMode selects. When
 * userPrefs.isAtLeast("11.0.0") holds, infusion channels are nested under the pump that shares
 * their driverId, both on screen and in shared text. A floating action menu gains or loses its
 * waveform, webcam and share items as they become available.
 */
package app.fennelia.ui;

import app.vitalsigns.dataset.TabSelectionListener;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.app.digistatmobile.modules.webcam.WebCamModule;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.app.digistatmobile.webcam.WebCamActivity;
import com.dorsaza.commonlib.analytics.schema.Tag;
import com.dorsaza.commonlib.ui.fabmenu.FABMenu;
import com.dorsaza.commonlib.ui.fabmenu.FABMenuActionItem;

import core.BedInfo;
import device.Bed;
import device.Device;
import device.DeviceEvent;
import device.PowerState;
import app.dataset.ActualDatasetInfo;
import app.dataset.Tools;
import app.version3.DeviceType;
import app.ui.dispatch.TaskDispatcher;
import app.archive.Logger2;
import app.analytics.recorder.EventRecorder;
import app.analytics.AnalyticsCounter;
import app.analytics.AnalyticsEvent;
import utils.ToastUtils;
import records.CameraConfig;
import app.error.ServerError;
import app.error.ErrorInfo;
import app.state.RunState;
import alarm.AddTechnicalAlarmsRequest;
import alarm.AlarmListResponse;
import app.alarm.Alarm;
import fennelia.ui.ServiceItemAdapter;
import fennelia.ui.StatusListAdapter;
import fennelia.ui.DeviceEventsAdapter;
import app.ui.ItemViewHolder;
import app.vitals.row.CallbackHandler;
import app.cynelio.domain.EventDispatcher;
import app.dgm.util.DgmDispatcher;
import app.scan2.BedCount;
import app.modules2.ModuleBase;
import settings.QuareriaSettings;
import app.share.ShareDialog;
import logging.LogHelper;
import formats.DeviceFormat;
import formats.DeviceFormatSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * List of the devices of a FenneLia bed, with their alarms and events.
 */
public class DeviceListFragment extends AlarmBannerFragment {

	/**
	 * Equals the value pendingAction holds when nothing is queued; the switch in onCreateView
	 * resets pendingAction to 0 after acting.
	 */
	public static final int NO_ACTION = 0;

	/**
	 * Holds the waveform, webcam and share items that addActionItem, removeActionItem and
	 * hasActionItem manage by id. updateFabVisibility shows its main button only while at least
	 * one item is present.
	 */
	public FABMenu actionMenu;
	/**
	 * The three tabs are taken from positions 0, 1 and 2 of tabLayout in onCreateView. Several
	 * methods call isSelected or select on them directly, so those methods need the view to have
	 * been created first.
	 */
	public TabLayout.Tab firstTab = null;
	public TabLayout.Tab secondTab = null;
	public TabLayout.Tab thirdTab = null;
	public TabLayout tabLayout = null;
	/**
	 * Shows normalAdapter or allDevicesAdapter, as chosen in setupListAdapter and
	 * onOptionsItemSelected.
	 */
	public ListView listView = null;
	/**
	 * Rebuilt over the fragment's view in onCreateView, onError and onModuleLoaded, and assigned
	 * to the inherited anonymizer field at the same time.
	 */
	public ItemViewHolder bedHeaderHolder = null;
	/**
	 * Flag that tells:
	 * - true: if we want to show all devices
	 * - false: if we want to show only devices in alarm and remotized
	 */
	public boolean allDevicesMode = true;
	/**
	 * true shows the compact ServiceItemAdapter and false the detailed StatusListAdapter. The
	 * expand/collapse menu item toggles it, and pending action 5 sets it to false.
	 */
	public boolean normalViewMode = true;
	/**
	 * Shown by updateEmptyState whenever visibleDevices is empty; the Events tab uses emptyView
	 * instead.
	 */
	public TextView emptyStateView = null;
	public ServiceItemAdapter normalAdapter = null;
	public StatusListAdapter allDevicesAdapter = null;
	public RecyclerView eventsRecyclerView = null;
	public AllDevicesScrollListener deviceListener = null;
	public DeviceEventsAdapter eventAdapter = null;
	public int eventPage = 0;
	/**
	 * The Events paging flags: showSearchResults clears loading when a paged reply arrives and
	 * sets allEventsLoaded once a page comes back short.
	 */
	public boolean allEventsLoaded = false;
	public boolean loading = false;
	/**
	 * The same object becomes eventAdapter.items in onCreateView, so it is only cleared or
	 * appended to and never replaced; a new list would not reach the adapter.
	 */
	public final ArrayList eventList = new ArrayList<>();
	public View emptyView = null;
	/**
	 * Read once, at the end of onCreateView, where the switch acts on codes 1 to 5 and then
	 * returns the field to 0.
	 */
	public Integer pendingAction = 0;
	/**
	 * Both adapters hold this very list, so updateDevicesList refills it in place rather than
	 * assigning a new one. It is final so that the shared reference cannot change.
	 */
	public final ArrayList<Device> visibleDevices = new ArrayList<>();
	/**
	 * Set just before WebCamActivity is started and cleared again in onCreateView.
	 */
	public boolean webCamPending = false;
	/** Set while another module opened from this bed is shown, so the bed is reselected on return. */
	public boolean pendingNavigation = false;
	/**
	 * A value of 2 makes onCreateView open the Events tab, but only when all devices are shown and
	 * the bed status is not at alert level.
	 */
	public Integer initialTab = -1;
	public ShareDialog pendingDialog = null;
	public Bitmap snapshot = null;

	/**
	 * Computed by updateMenuState; when false, onCreateOptionsMenu hides the expand/collapse item.
	 */
	public boolean menuEnabled = true;

	/**
	 * Builds the text used to share the devices of the current bed and their state.
	 *
	 * @param fragment the fragment showing the bed.
	 * @return the text to share.
	 */
	public static String buildShareText(DeviceListFragment fragment) {
		// The text has one bed line, a patient line unless the service is anonymized, then one
		// block per device giving its name, its alarm state and its values in the "1" format. A
		// group also lists each of its sorted children. Building the text can nest channels into
		// their pumps through addChildDevice, and that changes the bed's own Device objects.
		StringBuilder builder = new StringBuilder();
		ArrayList<Device> arrList = fragment.currentBed.getDevicesList();
		ArrayList<Device> mergedList = new ArrayList<>();

		BaseActivity baseActivity = fragment.activity;
		// Without this check arrList stays the bed's device list, in the order it comes in, and
		// nothing is nested.
		if (baseActivity != null && baseActivity.userPrefs.isAtLeast("11.0.0")) {
			// Moves the patient name infusion pumps under their main pump:
			Map<Object, Device> mainInfusionPumps = new LinkedHashMap<>();
			Map<Object, Device> patientNameInfusionPumps = new LinkedHashMap<>();
			// Non-infusion devices go straight into mergedList. An infusion device numbered "0" is
			// keyed by its driverId, so a later pump with the same driverId replaces an earlier
			// one. Any other infusion device is keyed by getKey.
			for (Device objDevice : arrList) {
				if (Tools.parseType(objDevice.category) == DeviceType.INFUSION) {
					// Is this a simple pump or a patient name infusion pump?
					if (objDevice.number.equals("0")) // this is a simple pump
						mainInfusionPumps.put(objDevice.driverId, objDevice);
					else // this is a patient name infusion pump
						patientNameInfusionPumps.put(objDevice.getKey(), objDevice);
				} else
					mergedList.add(objDevice);
			}
			// Example: a pump with driverId 7 and number "0", plus a channel with driverId 7 and
			// number "2", leaves the channel as a child of the pump. A channel whose driverId has
			// no pump is listed on its own.
			for (Device p : patientNameInfusionPumps.values()) {
				Device main = mainInfusionPumps.get(p.driverId);
				if (main != null) {
					main.addChildDevice(p);
				} else
					mergedList.add(p);
			}
			// The main pumps come after all non-infusion devices and unmatched channels, in the
			// order they were first met.
			if (!mainInfusionPumps.isEmpty()) {
				mergedList.addAll(mainInfusionPumps.values());
			}
			arrList = mergedList;
		}

		// Header line: a string resource, a space, the bed name.
		builder.append(fragment.getString(2131952561));
		builder.append(" ");
		builder.append(fragment.currentBed.item.getBedName());
		builder.append("\n");

		// Patient line, unless the patient must not be shown:
		if (!fragment.activity.serviceHelper.service.isAnonymized()) {
			// Reached only when the service is not anonymized. patientFormat formats the name when
			// the activity has one; otherwise the patient's getFullName is used.
			BaseActivity patientActivity = fragment.activity;
			if (patientActivity != null && patientActivity.patientFormat != null) {
				builder.append(fragment.getString(2131952564));
				builder.append(" ");
				builder.append(fragment.activity.patientFormat.formatPatientFullName(fragment.currentBed.item.patient));
				builder.append("\n");
			} else {
				builder.append(fragment.getString(2131952564));
				builder.append(" ");
				builder.append(fragment.currentBed.item.patient.getFullName());
				builder.append("\n");
			}
		}

		// A bed with no devices yields the header lines followed by a single message taken from a
		// string resource.
		if (arrList.isEmpty()) {
			builder.append(fragment.getString(2131952120));
		} else {
			for (Device device : arrList) {
				// A group prints its alarm texts only when its status is at alert level and the
				// text is not blank. A child prints its alarm line whenever its own status is at
				// alert level.
				if (device.isGroup()) {
					builder.append("\n");
					builder.append(fragment.getString(2131952108));
					builder.append(": ");
					builder.append(device.statusLabel());
					builder.append("\n");
					if (device.status.isAlertLevel() && !device.getAlarmTexts().isBlank()) {
						builder.append(fragment.getString(2131952560));
						builder.append("\n");
						builder.append(device.getAlarmTexts());
						builder.append("\n");
					} else {
						builder.append(fragment.getString(2131952563));
						builder.append("\n");
					}

					for (Device child : (ArrayList<Device>) device.getSortedChildren()) {
						builder.append(fragment.getString(2131952108));
						builder.append(": ");
						builder.append(child.name);
						builder.append("\n");
						if (child.status.isAlertLevel()) {
							builder.append(fragment.getString(2131952560));
							builder.append("\n");
							builder.append(child.getAlarmTexts());
							builder.append("\n");
						} else {
							builder.append(fragment.getString(2131952563));
							builder.append("\n");
						}
						// The resource serves as a format with a single empty-string argument, and
						// the device values go on the next line.
						builder.append(String.format(fragment.getString(2131952699), ""));
						builder.append("\n");
						SCMModule scmModule = fragment.activity.scmModule;
						ActualDatasetInfo formatCache = scmModule.formatCache;
						boolean pumpDisplay = scmModule.isPumpDisplayEnabled();
						// "1" is the key updateMenuState reads as the normal-view format, so
						// shared values follow the compact view's format whatever the current view
						// mode.
						builder.append(formatCache.formatted(child, "1", pumpDisplay));
						builder.append("\n");
					}
					// Skips the single-device block, so a group's own values are not printed; only
					// its children's values are.
					continue;
				}

				builder.append("\n");
				builder.append(fragment.getString(2131952108));
				builder.append(": ");
				builder.append(device.name);
				builder.append("\n");
				// For a single device, alarm texts count as present only if they are not empty
				// after trimming.
				if (device.status.isAlertLevel() && !device.getAlarmTexts().trim().isEmpty()) {
					builder.append(fragment.getString(2131952560));
					builder.append("\n");
					builder.append(device.getAlarmTexts());
					builder.append("\n");
				} else {
					builder.append(fragment.getString(2131952563));
					builder.append("\n");
				}
				builder.append(String.format(fragment.getString(2131952699), ""));
				builder.append("\n");
				SCMModule scmModule = fragment.activity.scmModule;
				ActualDatasetInfo formatCache = scmModule.formatCache;
				boolean pumpDisplay = scmModule.isPumpDisplayEnabled();
				builder.append(formatCache.formatted(device, "1", pumpDisplay));
				builder.append("\n");
			}
		}
		return builder.toString();
	}

	/**
	 * Confirm the removal of an alarm/broken device from the device list.
	 *
	 * @param objBedDevice the alarm/broken device to remove from the list.
	 */
	public final void confirmDeviceRemoval(Device objBedDevice) {
		// A null device returns after a debug log, with no dialog.
		if (objBedDevice == null) {
			Logger2.debug("i", "onAlarmRemovedClicked: objBedDevice is null!");
			return;
		}

		Logger2.debug("i", "onAlarmRemovedClicked: objBedDevice=" + objBedDevice);

		if (activity != null) {
			// Check permission:
			PermissionModule permMod = (PermissionModule) activity.serviceHelper.service.moduleRegistry.getModule("Permission");
			// A null permission from the Permission module means the right is missing: the user
			// gets a message dialog and no confirmation. If the module itself is absent, no check
			// is made.
			if (permMod != null && permMod.getModulePermission("DIGISTATMOBILE", "FENNELIA_DEVICE_DISCONNECTION") == null) {
				activity.connectionHelper.showMessageDialog(
					getString(2131952362),
					getString(2131952728));
				Logger2.warn("i", "onAlarmRemovedClicked: WARN: No permission!");
				return;
			}

			// The confirmation text names the device, its status label and the bed. The removal
			// runs from the DgmDispatcher given as the confirm action, built with code 13 and this
			// device.
			activity.connectionHelper.showConfirmation(
				String.format(getString(2131951786), objBedDevice.name, objBedDevice.statusLabel(), currentBed.item.getBedName()),
				new DgmDispatcher(this, objBedDevice, 13, false));
		} else {
			Logger2.warn("i", "onAlarmRemovedClicked: WARN: Activity is null!");
		}
	}

	/**
	 * After the base handling, redraws the list in its current view mode. If normalViewMode is set
	 * but normalAdapter is still null, the detailed adapter is notified instead.
	 */
	@Override
	public final void showToast(String message) {
		super.showToast(message);
		final String TAG = "i";
		Logger2.verbose(TAG, "onSCMOptDeviceNameStringChange");

		if (normalViewMode && normalAdapter != null)
			normalAdapter.notifyDataSetChanged();
		else if (allDevicesAdapter != null)
			allDevicesAdapter.notifyDataSetChanged();
	}

	/**
	 * A refresh is posted only for the current bed, with ids compared ignoring case, and only
	 * while the Events tab is selected. thirdTab must already exist when a current bed is set.
	 */
	@Override
	public final void updateStatus(ServerError pError, String pBedId, RunState pState, String message, int currenTask) {
		super.updateStatus(pError, pBedId, pState, message, currenTask);
		if (currentBed != null && currentBed.getBedId().equalsIgnoreCase(pBedId)
				&& thirdTab.isSelected()) {
			if (activity != null) {
				activity.runOnUiThread(new BedRefreshTask(this, 0));
			}
		}
	}

	/**
	 * updateMenuState runs before the adapters are notified, so menuEnabled reflects the current
	 * formats when the options menu is rebuilt.
	 */
	@Override
	public final void showInfoDialog(String dialogText) {
		super.showInfoDialog(dialogText);
		Logger2.verbose("i", "onSCMOptDeviceFormatStringChange");

		updateMenuState();

		if (normalViewMode && normalAdapter != null)
			normalAdapter.notifyDataSetChanged();
		else if (allDevicesAdapter != null)
			allDevicesAdapter.notifyDataSetChanged();
	}

	/**
	 * Only the webcam action item is refreshed here; showError does the same.
	 */
	@Override
	public final void showPatientName(String message) {
		updateWebCamAction();
	}

	/**
	 * Asks the user for confirmation before acting on the list of devices indicated.
	 *
	 * @param objBedDevices List of devices to include in the operation.
	 */
	public final void confirmSilenceAlarms(ArrayList objBedDevices) {
		// Uses the same disconnection permission as confirmDeviceRemoval, but confirms the whole
		// list through a TaskDispatcher built with code 10.
		if (activity != null) {
			// Check permission:
			PermissionModule permMod = (PermissionModule) activity.serviceHelper.service.moduleRegistry.getModule("Permission");
			if (permMod != null && permMod.getModulePermission("DIGISTATMOBILE", "FENNELIA_DEVICE_DISCONNECTION") == null) {
				activity.connectionHelper.showMessageDialog(
					getString(2131952362),
					getString(2131952728));
				Logger2.warn("i", "onAlarmRemovedClicked: WARN: No permission!");
				return;
			}

			// Ask the user for confirmation.
			TaskDispatcher dataProvider = new TaskDispatcher(10, this, objBedDevices);
			activity.connectionHelper.showConfirmation(
				getString(2131951724),
				dataProvider);
		} else
			Logger2.warn("i", "onAlarmRemovedClicked: WARN: Activity is null!");
	}

	/**
	 * Opens the device history for a given device selected by the user.
	 *
	 * @param aObjDevice Device to open the history for.
	 */
	public final void openDeviceHistory(Device aObjDevice) {
		// Replaces the bed-side content frame with a DeviceEventsFragment for this device and
		// records a history analytics event. The back stack entry lets Back return to this list.
		Logger2.debug("i", "onItemClick: objBedDevice=" + aObjDevice);

		if (activity != null) {
			Bed dataModel = currentBed;
			FragmentManager manager = activity.getSupportFragmentManager();
			activity.unitFragment = new DeviceEventsFragment();
			activity.unitFragment.setBed(dataModel);

			DeviceEventsFragment historyFragment = activity.unitFragment;
			Logger2.debug("k", "setDevice: objDevice=" + aObjDevice);
			historyFragment.device = aObjDevice;
			// The history gets the device object itself, but a clone of its status taken at the
			// moment of opening.
			historyFragment.mobjDeviceStatus = aObjDevice.status.clone();

			// commit throws IllegalStateException once the activity has saved its state. The retry
			// with commitAllowingStateLoss still shows the history, and the transaction may be
			// lost if the state is later restored.
			try {
				manager.beginTransaction().replace(R.id.content_bed_side_frame, activity.unitFragment, "DeviceHistoryFrag").addToBackStack(null).commit();
			} catch (IllegalStateException e) {
				manager.beginTransaction().replace(R.id.content_bed_side_frame, activity.unitFragment, "DeviceHistoryFrag").addToBackStack(null).commitAllowingStateLoss();
				Logger2.info("SCMActivity", "Device history fragment: state loss!");
			}
			EventRecorder.recordEvent(new AnalyticsCounter(AnalyticsEvent.HISTORY).addTag(Tag.REASON, "onItemClick"));

		} else
			Logger2.warn("i", "onClick: WARN: Activity is null!");
	}

	/**
	 * Removes from the FAB action item list the item with the given id.
	 */
	public final void removeActionItem(int id) {
		// Does not update the main button's visibility; callers follow it with updateFabVisibility
		// when needed.
		actionMenu.removeActionItemById(id);
	}

	/**
	 * Rebuilds both list adapters, which read the expanded-device option from the module.
	 */
	public final void onSCMOptShowExpandedDevice(boolean state) {
		// The state value is only logged; both adapters are rebuilt from scratch when the module
		// and a current bed exist.
		Logger2.verbose("i", "onSCMOptShowExpandedDevice: state=" + state);
		if (activity != null && activity.scmModule != null && currentBed != null)
			setupListAdapter();
	}

	/**
	 * Refills visibleDevices and creates both adapters anew, so it runs from onCreateView and
	 * whenever the layout or an option changes. Unlike updateDevicesList, it always collects main
	 * pumps, whatever the pump display setting. It needs currentBed, listView and
	 * activity.scmModule to be set.
	 */
	public final void setupListAdapter() {
		Logger2.verbose("i", "setListViewAdapter");

		// allDevicesMode picks the source list, which is then sorted with the module's
		// deviceFormatMap comparator before any nesting.
		final ArrayList<Device> arrList = allDevicesMode ? currentBed.getDevicesList() : currentBed.getAlarmedDevicesList();

		if (activity != null && activity.scmModule != null)
			Collections.sort(arrList, activity.scmModule.deviceFormatMap);

		visibleDevices.clear();

		// Handles list filtering:
		if (activity != null && activity.userPrefs.isAtLeast("11.0.0")) {
			// Moves the patient name infusion pumps under their main pump:
			Map<Object, Device> mainInfusionPumps = new LinkedHashMap<>();
			Map<Object, Device> patientNameInfusionPumps = new LinkedHashMap<>();
			for (Device objDevice : arrList) {
				if (Tools.parseType(objDevice.category) == DeviceType.INFUSION) {
					// Is this a simple pump or a patient name infusion pump?
					if (objDevice.number.equals("0")) // this is a simple pump
						mainInfusionPumps.put(objDevice.driverId, objDevice);
					else // this is a patient name infusion pump
						patientNameInfusionPumps.put(objDevice.getKey(), objDevice);
				} else
					visibleDevices.add(objDevice);
			}
			for (Device p : patientNameInfusionPumps.values()) {
				Device main = mainInfusionPumps.get(p.driverId);
				if (main != null) {
					main.addChildDevice(p);
				} else
					visibleDevices.add(p);
			}
			if (!mainInfusionPumps.isEmpty()) {
				visibleDevices.addAll(mainInfusionPumps.values());
			}

			// In alarm-only mode the list is filtered again after nesting. A group stays if its
			// worst status is at alert level or a child is flagged; a single device stays if its
			// own status is at alert level or it is flagged. Example: a pump whose own status is
			// normal stays when one of its channels is alarmed.
			if (!allDevicesMode) {
				final ArrayList<Device> filtered = new ArrayList<>();

				for (Device d : visibleDevices) {
					if ((d.isGroup() && (d.getWorstStatus().isAlertLevel() || d.hasFlaggedChild()))
							|| (!d.isGroup() && (d.status.isAlertLevel() || d.flagged))) {
						filtered.add(d);
					}
				}

				visibleDevices.clear();
				visibleDevices.addAll(filtered);
			}

			// The final order comes from DeviceOrderComparator; this method passes 1 where
			// updateDevicesList passes 0.
			Collections.sort(visibleDevices, new DeviceOrderComparator(this, 1));
		} else
			visibleDevices.addAll(arrList);

		Logger2.debug("i", String.format(Locale.getDefault(), "setListViewAdapter: mbolNormalView: %s, mbolAllDevices: %s, devices: %d",
				normalViewMode, allDevicesMode, visibleDevices.size()));

		// Read the DUH theme setting:
		final boolean duhTheme =
				QuareriaSettings.getInstance(getContext()).duhTheme;

		// Switch the item layouts based on the theme:
		final int detailedItemId;
		final int compactItemId;

		// The detailed layout goes to allDevicesAdapter and the compact one to normalAdapter;
		// duhTheme picks which pair of layouts is used.
		if (duhTheme) {
			detailedItemId = 2131493358;
			compactItemId = 2131493354;
		} else {
			detailedItemId = 2131493357;
			compactItemId = 2131493353;
		}

		// Both adapters take the same visibleDevices list and the module's formatCache, so later
		// changes to the list reach whichever adapter is showing.
		normalAdapter = new ServiceItemAdapter(getActivity(), this, compactItemId, visibleDevices, activity.scmModule.isPumpDisplayEnabled());
		normalAdapter.setUseScmLayout(duhTheme);
		normalAdapter.setFormatter(activity.scmModule.formatCache);

		allDevicesAdapter = new StatusListAdapter(getActivity(),
				this, detailedItemId,
				visibleDevices, activity.scmModule.isPumpDisplayEnabled());
		allDevicesAdapter.setDetailed(duhTheme);
		allDevicesAdapter.setFormatManager(activity.scmModule.formatCache);

		listView.setAdapter(normalViewMode ? normalAdapter : allDevicesAdapter);

		// Also invalidates the options menu, so the expand/collapse item follows the new list
		// size.
		updateEmptyState();
	}

	/**
	 * Merges a device's new parameters into the current bed and posts a refresh. Errors, and calls
	 * with no current bed or a null bed, are ignored.
	 */
	@Override
	public final void onAcquisitionUpdate(final ServerError error, final Bed objBed, final Device objBedDevice, final ArrayList arrParams) {
		if (currentBed != null && objBed != null) {
			if (error != null) {
				Logger2.warn("i", "onSCMAcquisitionUpdate: error=" + error);
				return;
			}

			Logger2.verbose("i", "onSCMAcquisitionUpdate: bed=" + objBed);
			Logger2.debug("i", String.format("onSCMAcquisitionUpdate: device=%s, arrParams=%s", objBedDevice, arrParams));

			objBedDevice.updateParams(arrParams);
			// When the ids differ, the update is only logged and the bed is left unchanged, but
			// the refresh below is still posted.
			if (currentBed.getBedId().equals(objBed.getBedId())) {
				currentBed.addDevice(objBedDevice);
				// A group keeps the channel objects it already holds (addChildDevice), so the new
				// object, which carries the channel's alarm text, replaces the old one there too.
				for (Device group : currentBed.devices.values())
					if (group.childDevices.containsKey(objBedDevice.getKey()))
						group.childDevices.put(objBedDevice.getKey(), objBedDevice);
			} else
				Logger2.warn("i", "onSCMAcquisitionUpdate: WARN: current bed=" + currentBed.getBedId() +
						", acquiring from bed=" + objBed.getBedId());

			Logger2.info("i", String.format(Locale.getDefault(), "onSCMAcquisitionUpdate: bed id=%s, devices=%d, devices alarmed=%d, arrParams=%d",
					objBed.item.bed.id, objBed.getDevicesList().size(), objBed.getAlarmedDevicesList().size(), arrParams.size()));

			// BedRefreshTask runs on the UI thread because this callback may arrive on another
			// thread and the adapters must be touched there.
			if (activity != null) {
				activity.runOnUiThread(new BedRefreshTask(this, 1));
			}
		}
	}

	/**
	 * Opens the webcam of the current bed, if available and allowed.
	 */
	public final void openWebCam() {
		// The bed must have a webcam configuration. Unless the service grants an override, the bed
		// status level must also meet the camera's priority before WebCamActivity starts. Without
		// a configuration the method returns silently.
		if (activity != null) {
			// canViewPatientVideo() is true when PATIENT_VIDEO_VIEW is missing (DGMService.canViewPatientVideo).
			if (activity.serviceHelper.service.canViewPatientVideo()) {
				ToastUtils.show(activity, getString(2131952728));
				return;
			}

			final SCMModule scmModule = activity.scmModule;
			final String bedId = currentBed.getBedId();
			final CameraConfig config;
			if (!scmModule.hasWebCam(bedId))
				config = null;
			else
				config = ((WebCamModule) scmModule.serviceHolder.getModule("WebCam")).getCameraConfig(bedId);

			if (config != null) {
				// Check the alarm level required to open the webcam:
				if (!activity.serviceHelper.service.hasPatientVideoOverridePriority()) {
					// Priority 0 skips the check. 1 accepts BELL, ERROR or INFO; 2 accepts BELL or
					// ERROR; 3 accepts only BELL; any other value is always denied. Example:
					// priority 2 with the bed at INFO gives the denial toast.
					final int requiredLevel = config.priority;
					if (requiredLevel != 0) {
						final PowerState level = currentBed.status.getLevel();
						final boolean denied;
						if (requiredLevel == 1)
							denied = level != PowerState.BELL && level != PowerState.ERROR && level != PowerState.INFO;
						else if (requiredLevel == 2)
							denied = level != PowerState.BELL && level != PowerState.ERROR;
						else
							denied = requiredLevel != 3 || level != PowerState.BELL;

						if (denied) {
							ToastUtils.show(activity, getString(2131952796));
							return;
						}
					}
				}

				// The flag is set before the start attempt, and a failure to start is only logged.
				webCamPending = true;
				final Context context = getActivity();
				final String webCamBedId = currentBed.getBedId();
				final int protocolType = config.proxyProtocol;
				try {
					Bundle bundle = new Bundle();
					bundle.putString("WEBCAM_BED_ID", webCamBedId);
					bundle.putInt("WEBCAM_PROXY_PROTOCOL_TYPE", protocolType);
					Intent intent = new Intent();
					intent.setClass(context, WebCamActivity.class);
					intent.putExtra("WEBCAM_BUNDLE_ID", bundle);
					// With CLEAR_TOP and SINGLE_TOP, a WebCamActivity already at the top of the
					// task receives the intent instead of a second instance being stacked.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(intent);
				} catch (Exception e) {
					Logger2.error("WebCamActivity", e.getMessage());
				}
			}
		}
	}

	/**
	 * Rebuilds the list of visible devices and refreshes the list.
	 */
	public final void updateDevicesList() {
		// Runs the same nesting and filtering as setupListAdapter, but refills visibleDevices in
		// place and notifies the existing adapters instead of creating new ones. It also updates
		// the menu state, the alarm counter on the second tab and, on the device tabs, the empty
		// state.
		final String TAG = "i";

		Logger2.debug(TAG, "updateDevicesList: mbolNormalView=" + normalViewMode);

		final ArrayList<Device> arrList = allDevicesMode ? currentBed.getDevicesList() : currentBed.getAlarmedDevicesList();
		if (activity != null && activity.scmModule != null)
			Collections.sort(arrList, activity.scmModule.deviceFormatMap);

		visibleDevices.clear();

		// Handles list filtering:
		if (activity != null && activity.userPrefs.isAtLeast("11.0.0")) {
			// Moves the patient name infusion pumps under their main pump:
			Map<Object, Device> mainInfusionPumps = new LinkedHashMap<>();
			Map<Object, Device> patientNameInfusionPumps = new LinkedHashMap<>();
			for (Device objDevice : arrList) {
				if (Tools.parseType(objDevice.category) == DeviceType.INFUSION) {
					// Is this a simple pump or a patient name infusion pump?
					if (objDevice.number.equals("0")) { // this is a simple pump
						// Main pumps are collected only while pump display is enabled. Example:
						// with it disabled, a pump numbered "0" and its channel with the same
						// driverId produce only the channel, listed on its own; the pump itself is
						// not shown.
						if (activity.scmModule.isPumpDisplayEnabled())
							mainInfusionPumps.put(objDevice.driverId, objDevice);
					} else // this is a patient name infusion pump
						patientNameInfusionPumps.put(objDevice.getKey(), objDevice);
				} else
					visibleDevices.add(objDevice);
			}

			for (Device p : patientNameInfusionPumps.values()) {
				Device main = mainInfusionPumps.get(p.driverId);
				if (main != null) {
					main.addChildDevice(p);
				} else
					visibleDevices.add(p);
			}
			if (!mainInfusionPumps.isEmpty()) {
				visibleDevices.addAll(mainInfusionPumps.values());
			}

			if (!allDevicesMode) {
				final ArrayList<Device> filtered = new ArrayList<>();

				for (Device d : visibleDevices) {
					if ((d.isGroup() && (d.getWorstStatus().isAlertLevel() || d.hasFlaggedChild()))
							|| (!d.isGroup() && (d.status.isAlertLevel() || d.flagged))) {
						filtered.add(d);
					}
				}

				visibleDevices.clear();
				visibleDevices.addAll(filtered);
			}

			// The final order comes from DeviceOrderComparator, built here with 0.
			Collections.sort(visibleDevices, new DeviceOrderComparator(this, 0));
		} else
			visibleDevices.addAll(arrList);

		// updateMenuState must run before the adapters are notified so that invalidating the
		// options menu reflects the current formats.
		updateMenuState();
		// Update tab headings with the number of alarmed devices:
		updateAlarmDeviceCounterTabLabel(tabLayout, secondTab, currentBed);

		if (normalViewMode && normalAdapter != null)
			normalAdapter.notifyDataSetChanged();
		else if (allDevicesAdapter != null)
			allDevicesAdapter.notifyDataSetChanged();
		// The Events tab keeps its own empty view in showSearchResults, so the device empty state
		// is updated only on the first two tabs.
		if (firstTab.isSelected() || secondTab.isSelected())
			updateEmptyState();
	}

	/**
	 * Refreshes when the current bed is among the communication module's pending ids. It then
	 * removes from the bed every device whose driverId appears in the response's alarms and
	 * refreshes again only if something was removed.
	 */
	@Override
	public final void handleRequest(AlarmListResponse mobjAlarmsResponse, ServerError objServerError) {
		super.handleRequest(mobjAlarmsResponse, objServerError);

		if (activity != null && activity.communicationModule != null) {
			ArrayList<String> roomsMonitorsAlarmed = activity.communicationModule.collectPendingIds();
			if (currentBed != null) {
				if (roomsMonitorsAlarmed.contains(currentBed.getBedId()))
					updateDevicesList();

				boolean bolUpdateDevices = false;
				for (Object item : mobjAlarmsResponse.alarms) {
					final Alarm objAlarm = (Alarm) item;
					final int psProtocolId = objAlarm.driverId;
					int count = removeDeviceByDriverId(currentBed, psProtocolId);
					bolUpdateDevices = bolUpdateDevices || (count > 0);
				}

				// If the list actually changed, notify updates:
				if (bolUpdateDevices)
					updateDevicesList();
			}
		}
	}

	/**
	 * Removes from the bed all the devices handled by the given driver.
	 *
	 * @return the number of removed devices.
	 */
	private static int removeDeviceByDriverId(Bed bed, int driverId) {
		// A driverId of zero or below matches nothing and returns 0.
		if (driverId <= 0) {
			Logger2.warn("a", String.format(Locale.getDefault(),
					"removeDeviceByDriverId: WARN: invalid driver id: %d", driverId));
			return 0;
		}

		final LinkedHashMap devices = bed.devices;
		if (devices.isEmpty()) {
			Logger2.warn("a", String.format(Locale.getDefault(),
					"removeDeviceByDriverId: WARN: no devices! (driver id: %d)", driverId));
			return 0;
		}

		int count = 0;
		// The entries are removed through the iterator so the map can change while it is being
		// walked. Every match is removed: a pump and two channels sharing driverId 7 give a count
		// of 3.
		final Iterator iterator = devices.values().iterator();
		while (iterator.hasNext()) {
			final Device device = (Device) iterator.next();
			if (device != null && device.driverId == driverId) {
				iterator.remove();
				count++;
			}
		}
		Logger2.verbose("a", String.format(Locale.getDefault(),
				"removeDeviceByDriverId: driver id: %d, found: %d", driverId, count));
		return count;
	}

	/**
	 * Update action items for actions related to the Share, Waveform, Webcam.
	 */
	public final void updateActionItems() {
		// Handle presence/absence of waveforms:
		updateWaveformAction();

		// Handle webCam (i.e., video-call) action:
		updateWebCamAction();

		// Handle patient's side sharing:
		if (activity.scmModule.getShareMode() == 0) {
			// Share mode 0 removes the share item and any other mode adds it. hasActionItem keeps
			// the item from being added twice.
			if (hasActionItem(R.id.share_FAB_ID)) {
				removeActionItem(R.id.share_FAB_ID);
				Logger2.info("i", "Removed share item");
			}
		} else {
			if (!hasActionItem(R.id.share_FAB_ID)) {
				addActionItem(R.id.share_FAB_ID, getString(2131952038),
						ContextCompat.getDrawable(activity, 2131231167));
				Logger2.info("i", "Added share item");
			}
		}

		// Called once here, after all three items are settled, because the add and remove helpers
		// leave the main button alone.
		updateFabVisibility();
	}

	/**
	 * Update the UI with the Device Events.
	 */
	@Override
	public final void showSearchResults(ServerError error, List events) {
		final String TAG = "i";
		Logger2.verbose(TAG, String.format(Locale.getDefault(), "onSCMDeviceEvents: error=%s, loading=%s, events=%s",
				error, loading, events));
		// Only the Events tab lists the bed's events; a device history's reply is the history's.
		if (thirdTab == null || !thirdTab.isSelected() || activity.eventsDevice != null)
			return;
		// Only a response to a paged request (loading true) can mark the history complete. The
		// threshold of 20 is compared with the number of events in this page.
		if (!loading)
			eventList.clear();
		else {
			// The page size threshold decides completion only here, on the reply to a paged
			// request; a reply with loading false replaces eventList instead.
			loading = false;
			if (error == null && events != null && events.size() < 20) {
				allEventsLoaded = true;
			}
		}

		// New events are appended, then the whole list is re-sorted by DeviceEvent's natural
		// order, so pages arriving in any order merge into one sequence.
		if (error == null && events != null) {
			Logger2.verbose(TAG, String.format(Locale.getDefault(), "onSCMDeviceEvents: event list size: %d", events.size()));
			for (int i = 0; i < events.size(); i++) {
				eventList.add((DeviceEvent) events.get(i));
			}
			Collections.sort(eventList);

		} else if (error != null) {
			// On an error the list keeps what it held before, or stays empty if it was cleared
			// above, and the server message is shown as a toast.
			ToastUtils.show(activity, error.formatMessage());
		}

		// emptyView and the recycler are swapped with INVISIBLE rather than GONE, so each keeps
		// its space in the layout.
		if (eventList.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
			eventsRecyclerView.setVisibility(View.INVISIBLE);
		}
		else {
			emptyView.setVisibility(View.INVISIBLE);
			eventsRecyclerView.setVisibility(View.VISIBLE);
		}

		if (eventAdapter != null) {
			Logger2.debug(TAG, "onSCMDeviceEvents::notifyDataSetChanged ");
			eventAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Rebuilds the bed header when the given id matches, ignoring case, the current bed's patient.
	 * The anonymized form is shown whenever the service is anonymized.
	 */
	@Override
	public final void onError(String patientID) {
		LogHelper.log("onPatientEdited: patientID=", patientID, "i");

		if (currentBed.item.hasPatient() && currentBed.item.patient.id.equalsIgnoreCase(patientID)) {
			bedHeaderHolder = anonymizer = new ItemViewHolder(getView());

			if (activity.serviceHelper.service.isAnonymized()) {
				bedHeaderHolder.showItem(currentBed.item, activity.serviceHelper.service.isAnonymized());
			} else
				bedHeaderHolder.showPatient(getContext(), activity.patientFormat, currentBed);
		}
	}

	@Override
	public final void updateDevices(ErrorInfo error, ArrayList devices) {
		// On success only the waveform item is updated; updateFabVisibility is not called here.
		if (error == null) {
			updateWaveformAction();
		}
	}

	/**
	 * Update FAB visibility
	 */
	public final void updateFabVisibility() {
		// Both main-button background states get the same color each time; the main button is
		// shown only while the menu has action items.
		actionMenu.setMainFabOpenedBackgroundColor(
				ResourcesCompat.getColor(requireContext().getResources(), 2131099841, null)
		);
		actionMenu.setMainFabClosedBackgroundColor(
				ResourcesCompat.getColor(requireContext().getResources(), 2131099841, null)
		);
		actionMenu.mainFab.setImageTintList(ColorStateList.valueOf(
				ResourcesCompat.getColor(requireContext().getResources(), 2131100767, null)));
		actionMenu.setMainFabVisibility(!actionMenu.getActionItems().isEmpty());
	}

	/**
	 * Callback for BedInfo
	 */
	@Override
	public final void onModuleLoaded(BedInfo bed) {
		// Ignores updates for other beds; for the current bed, rebuilds the header over the
		// current view.
		if (currentBed.item.getBedId().equals(bed.id)) {
			Logger2.verbose("i", "onBedInfoUpdate: bed=" + bed);

			bedHeaderHolder = anonymizer = new ItemViewHolder(getView());

			if (activity.serviceHelper.service.isAnonymized()) {
				bedHeaderHolder.showItem(currentBed.item, activity.serviceHelper.service.isAnonymized());
			} else
				bedHeaderHolder.showPatient(getContext(), activity.patientFormat, currentBed);
		} else {
			Logger2.verbose("i", "onBedInfoUpdate: ignored because current bed id is #" + currentBed.item.getBedId() + ". bed=" + bed);
		}
	}

	/**
	 * If the sent alarms include checked ones and one is flagged, the view is closed. If none are
	 * checked, the view closes when displayable alarms exist and the current bed is among the
	 * filtered ids. Otherwise the list is refreshed if the bed has pending alarms.
	 */
	@Override
	public final void handleAlarms(AddTechnicalAlarmsRequest mobjAlarmsSent, ServerError objServerError) {
		super.handleAlarms(mobjAlarmsSent, objServerError);

		if (activity != null && activity.communicationModule != null) {
			// alarms handling:
			if (mobjAlarmsSent.hasCheckedAlarms()) {
				// if we have to close the view, close it and return:
				if (mobjAlarmsSent.hasFlaggedAlarm()) {
					handleCloseViewForTechnicalAlarm();
					return;
				}
			} else {
				// alarms were removed!

				// if we are in disconnected mode, the current view must be closed:
				if (mobjAlarmsSent.hasDisplayableAlarms()) {
					ArrayList<String> errorsBed;
					errorsBed = activity.communicationModule.collectFilteredIds();
					if (currentBed != null && !errorsBed.isEmpty() && errorsBed.contains(currentBed.getBedId())) {
						handleCloseViewForTechnicalAlarm();
						return;
					}
				}

				// update device list:
				ArrayList<String> roomsMonitorsAlarmed = activity.communicationModule.collectPendingIds();
				if (currentBed != null && !roomsMonitorsAlarmed.isEmpty() && roomsMonitorsAlarmed.contains(currentBed.getBedId()))
					updateDevicesList();
			}
		}
	}

	/**
	 * Empties both lists and rebuilds the device list before restarting the module's monitor on
	 * the current bed.
	 */
	@Override
	public final void clearList() {
		super.clearList();

		visibleDevices.clear();

		eventList.clear();

		updateDevicesList();

		if (activity != null) {
			final SCMModule scmm = activity.scmModule;
			if (scmm != null) {
				Logger2.verbose("i", "onSCMBootstrapCompleted: restarting monitor on bed " + currentBed);
				scmm.startMonitor(currentBed);
			} else
				Logger2.warn("i", "onSCMBootstrapCompleted: WARN: cannot restart monitor: module not found");
		} else
			Logger2.warn("i", "onSCMBootstrapCompleted: WARN: cannot restart monitor: activity is null");
	}

	/**
	 * Update 'waveform' action item.
	 */
	public final void updateWaveformAction() {
		// Waveforms count as present only when patientInfo exists and its count is above zero; the
		// FAB visibility is left to the caller.
		BedCount monitor = currentBed.patientInfo;
		boolean bolWavesPresent = monitor != null && monitor.count > 0;

		// Add or remove the action item based on availability of waveforms:
		if (bolWavesPresent) {
			if (!hasActionItem(R.id.waveform_FAB_ID)) {
				addActionItem(R.id.waveform_FAB_ID, getString(2131952041),
						ContextCompat.getDrawable(requireContext(), 2131231153));
				Logger2.info("i", "Added waveform action item");
			}
		} else if (hasActionItem(R.id.waveform_FAB_ID)) {
			removeActionItem(R.id.waveform_FAB_ID);
			Logger2.info("i", "Removed waveform action item");
		}
	}

	/**
	 * Update 'webCam' action item.
	 */
	public final void updateWebCamAction() {
		// Does nothing until a bed, the activity and the module all exist. The item follows
		// hasWebCam for the bed id, and hasActionItem keeps it from being added twice.
		if (currentBed != null && activity != null && activity.scmModule != null) {
			final boolean bolWavesPresent = activity.scmModule.hasWebCam(currentBed.item.getBedId());

			// Add or remove the action item based on availability of a webcam:
			if (bolWavesPresent) {
				if (!hasActionItem(R.id.webCam_FAB_ID)) {
					addActionItem(R.id.webCam_FAB_ID, getString(2131952042),
							activity.getDrawable(2131231096));
					Logger2.info("i", "Added webcam action item");
				}
			} else if (hasActionItem(R.id.webCam_FAB_ID)) {
				removeActionItem(R.id.webCam_FAB_ID);
				Logger2.info("i", "Removed webcam action item");
			}
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * The quit item is always added but hidden. The expand/collapse item exists only on the device
	 * tabs and is shown only when menuEnabled is set and visibleDevices is not empty.
	 * onOptionsItemSelected recognises both items by title, so their titles must differ.
	 */
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		final int listSize = visibleDevices.size();
		Logger2.verbose("i", String.format(Locale.getDefault(), "onCreateOptionsMenu: devices: %d",
				listSize));
		super.onCreateOptionsMenu(menu, inflater);

		// Add option to quit alarm mode:
		MenuItem item = menu.add(getString(2131952523));
		item.setIcon(2131231086);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setVisible(false);

		// Add option to switch view between normal and expanded view:
		if (firstTab.isSelected() || secondTab.isSelected()) {
			item = menu.add(getString(2131952522));
			item.setIcon(normalViewMode ? 2131231075 : 2131231087);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (!menuEnabled)
				item.setVisible(false);
			else {
				item.setVisible(listSize > 0);

				// Set icon color for DUH theme.
				final Drawable icon = item.getIcon();
				final boolean duhTheme = QuareriaSettings.getInstance(getContext()).duhTheme;
				if (duhTheme && icon != null) {
					// mutate gives this icon its own drawable state, so the color filter does not
					// tint other uses of the same resource.
					icon.mutate();
					icon.setColorFilter(getResources().getColor(2131099870), PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
	}

	/**
	 * setupListAdapter runs before the tabs are looked up, and the tab selection comes before
	 * pendingAction is handled. A queued action therefore works on a view that already has its
	 * adapters, its tabs and an initial selection.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(2131493152, container, false);

		Logger2.debug("i", String.format("onCreateView: currentBed=%s, mbolAllDevices: %s, has_devices: %s",
				currentBed, allDevicesMode,
				currentBed == null ? "false" : Boolean.valueOf(!currentBed.getDevicesList().isEmpty())));

		actionMenu = view.findViewById(R.id.scm_devices_menu);
		pendingNavigation = false;
		webCamPending = false;
		actionMenu.setOnActionSelectedListener(new EventDispatcher(10, this));
		actionMenu.setOnChangeListener(new FabMenuListener());

		listView = view.findViewById(R.id.scm_devices_list);
		emptyStateView = view.findViewById(R.id.scm_devices_empty);
		emptyView = view.findViewById(R.id.device_events_frame);
		eventsRecyclerView = view.findViewById(R.id.device_events_recycler_view);
		// The Events tab lists the bed's events in eventList, a page more as the user scrolls down.
		eventAdapter = new DeviceEventsAdapter();
		eventAdapter.activity = getActivity();
		eventAdapter.items = eventList;
		eventAdapter.itemLayoutRes = R.layout.scm_bed_event_row;
		eventAdapter.callbackHandler = new CallbackHandler(0, this);
		eventAdapter.darkTheme = QuareriaSettings.getInstance(getContext()).duhTheme;
		eventsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		eventsRecyclerView.setAdapter(eventAdapter);
		deviceListener = new AllDevicesScrollListener(this);
		eventsRecyclerView.addOnScrollListener(deviceListener);
		bedHeaderHolder = anonymizer = new ItemViewHolder(view);

		if (activity.serviceHelper.service.isAnonymized())
			bedHeaderHolder.showItem(currentBed.item, activity.serviceHelper.service.isAnonymized());
		else
			bedHeaderHolder.showPatient(getContext(), activity.patientFormat, currentBed);

		updateActionItems();

		setupListAdapter();

		Logger2.verbose("i", "setupTabHost");
		tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
		tabLayout.addOnTabSelectedListener(new TabSelectionListener(this, view));
		firstTab = tabLayout.getTabAt(0);
		secondTab = tabLayout.getTabAt(1);
		thirdTab = tabLayout.getTabAt(2);

		// Example: a bed whose status is at alert level opens on the second tab whatever
		// initialTab holds; a quiet bed in all-devices mode opens the Events tab only if
		// initialTab is 2.
		if (allDevicesMode && (currentBed == null || !currentBed.status.isAlertLevel())) {
			if (initialTab == 2)
				thirdTab.select();
			else
				firstTab.select();
		} else
			secondTab.select();
		updateAlarmDeviceCounterTabLabel(tabLayout, secondTab, currentBed);

		setHasOptionsMenu(true);

		if (activity != null && activity.scmModule != null) {
			// The alarm bar is turned on only when the module counts alarms; a clinical log event
			// records that this bed was viewed.
			if (activity.scmModule.totalAlarms > 0) {
				activity.turnOnAlarmBar();
			}
			DGMClinicalLogHelper.sendClinicalEvent(activity.scmModule,
					DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VIEWING_SCM_BED,
					"bed id: " + currentBed.getBedId());
		}

		// Action codes: 1 third tab, 2 waveforms, 3 webcam, 4 first tab, 5 first tab in expanded
		// view; any other value is discarded. Cases 1 to 5 clear the code before acting.
		if (pendingAction > 0) {
			switch (pendingAction) {
				case 1:
					if (thirdTab != null) {
						pendingAction = 0;
						tabLayout.selectTab(thirdTab, true);
					}

					break;

				// With no waveforms a toast is shown instead of the waveform view; either way the
				// code is cleared first.
				case 2: {
					// Open the waveforms, if any:
					final BedCount waveforms = currentBed.patientInfo;
					if (waveforms == null || waveforms.count <= 0) {
						pendingAction = 0;
						if (activity != null) {
							ToastUtils.show(activity, getString(2131952795));
						}
					} else {
						pendingAction = 0;
						if (activity != null) {
							activity.showWaveform(currentBed);
						}
					}

					break;
				}

				// hasWebCam is checked first to choose the toast; openWebCam still applies its own
				// permission and priority checks.
				case 3:
					// Open the webcam, if any:
					pendingAction = 0;
					if (activity != null) {
						if (activity.scmModule.hasWebCam(currentBed.getBedId())) {
							openWebCam();
						} else {
							ToastUtils.show(activity, getString(2131952798));
						}
					}

					break;

				case 4:
					if (firstTab != null) {
						pendingAction = 0;
						tabLayout.selectTab(firstTab, true);
					}

					break;

				// The detailed view is chosen before the first tab is selected.
				case 5:
					if (firstTab != null) {
						pendingAction = 0;
						normalViewMode = false;
						tabLayout.selectTab(firstTab, true);
					}

					break;

				default:
					pendingAction = 0;
					break;
			}
		}

		return view;
	}

	/**
	 * Removes the three action items this fragment adds, so they do not remain on the action menu,
	 * and then updates the main button.
	 */
	@Override
	public final void onDestroy() {
		// Remove action items:

		// Remove waveform action item if it is present:
		if (hasActionItem(R.id.waveform_FAB_ID)) {
			removeActionItem(R.id.waveform_FAB_ID);
			Logger2.info("i", "Removed waveform action item");
		}

		// Remove share action item if it is present:
		if (hasActionItem(R.id.share_FAB_ID)) {
			removeActionItem(R.id.share_FAB_ID);
			Logger2.info("i", "Removed share action item");
		}

		if (hasActionItem(R.id.webCam_FAB_ID)) {
			removeActionItem(R.id.webCam_FAB_ID);
			Logger2.info("i", "Removed webcam action item");
		}

		updateFabVisibility();

		super.onDestroy();
	}

	/**
	 * The menu items have no ids, so they are told apart by comparing the title with the string
	 * resources, ignoring case. The expand toggle swaps the adapter at once and then refreshes the
	 * list.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		String selectedItem = item.getTitle().toString();

		// expand/collapse item:
		if (selectedItem.equalsIgnoreCase(getString(2131952522))) {
			normalViewMode = !normalViewMode;
			if (normalViewMode) {
				listView.setAdapter(normalAdapter);
				item.setIcon(2131231075);
			} else {
				listView.setAdapter(allDevicesAdapter);
				item.setIcon(2131231087);
				EventRecorder.recordEvent(new AnalyticsCounter(AnalyticsEvent.EXPAND));
			}
			updateDevicesList();
			return true;
		}

		// quit mode item:
		if (selectedItem.equalsIgnoreCase(getString(2131952523))) {
			getActivity().getOnBackPressedDispatcher().onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onAlarmTabReset() {
		// Selecting the second tab goes through the same tab listener as a user tap.
		secondTab.select();
	}

	/**
	 * Adds an action item to the FAB (Actions) drop-down menu.
	 *
	 * @param id    Unique identifier for the new action item.
	 * @param label The title to display for the item.
	 * @param icon  The icon to show for the item.
	 */
	public final void addActionItem(int id, String label, Drawable icon) {
		// Every item gets the same background and tint colors. Duplicates are not checked here;
		// callers test hasActionItem first.
		FABMenuActionItem item =
				new FABMenuActionItem.Builder(id, icon)
						.setFabBackgroundColor(ResourcesCompat.getColor(
								requireContext().getResources(), 2131099770, null))
						.setFabImageTintColor(ResourcesCompat.getColor(
								requireContext().getResources(), 2131100767, null))
						.setLabel(label)
						.create();

		actionMenu.addActionItem(item);
	}

	/**
	 * Enables the expand/collapse option only when some visible device type
	 * uses different formats in the normal and in the expanded view.
	 */
	public final void updateMenuState() {
		// Expects the host to be an SCMActivity. A device whose category has no format set leaves
		// the result unchanged; one that lacks either format, or whose templates differ, enables
		// the menu. An empty list also enables it.
		final SCMModule scmModule
				= ((SCMActivity) getContext()).scmModule;
		final boolean oldState = menuEnabled;
		if (scmModule == null)
			return;

		final ArrayList<Device> visibleDevices = this.visibleDevices;
		final ActualDatasetInfo formatCache = scmModule.formatCache;

		boolean sameFormats = false;
		if (visibleDevices != null && !visibleDevices.isEmpty()) {
			sameFormats = true;
			for (Device device : visibleDevices) {
				if (!sameFormats)
					break;

				// Example: two visible categories, A with equal "1" and "2" templates and B with
				// no "2" format, give sameFormats false, so menuEnabled becomes true.
				final DeviceFormatSet formatSet = (DeviceFormatSet) ((HashMap) formatCache.formatsByType).get(device.category);
				if (formatSet != null) {
					final DeviceFormat normalFormat = (DeviceFormat) formatSet.formats.get("1");
					final DeviceFormat expandedFormat = (DeviceFormat) formatSet.formats.get("2");
					if (normalFormat != null && expandedFormat != null) {
						boolean equal = false;
						try {
							equal = normalFormat.template.equals(expandedFormat.template);
						} catch (Exception e) {
							// A missing template counts as a different format.
						}
						if (equal)
							continue;
					}
					sameFormats = false;
				}
			}
		}

		menuEnabled = !sameFormats;

		// The options menu is invalidated only when the value actually changed.
		if (oldState != menuEnabled)
			if (activity != null)
				activity.invalidateOptionsMenu();
	}

	/**
	 * Does nothing if the module is missing, a request is already busy or there is no bed.
	 * Otherwise it marks the request busy and clears eventsDevice so showSearchResults treats the
	 * reply as the bed's, then sends a GetEvents request for the page.
	 */
	public final void fetchEventsPage(int page) {
		Logger2.verbose("i", String.format("fetchAllDevicesEventsPage: page: %d", page));

		if (activity != null) {
			final Bed dataModel = currentBed;
			if (activity.scmModule == null) {
				Logger2.warn("SCMActivity", "fetchAllDevicesEvents: WARN: module is null");
				return;
			}

			if (activity.eventsRequestBusy) {
				Logger2.warn("SCMActivity", String.format(Locale.getDefault(),
						"fetchAllDevicesEvents: WARN: already requesting events for objBed=%s, page=%d",
						dataModel, page));
				return;
			}

			if (dataModel == null) {
				Logger2.warn("SCMActivity", String.format(Locale.getDefault(),
						"fetchAllDevicesEvents: WARN: invalid/null bed!! page=%d", page));
				return;
			}

			activity.eventsRequestBusy = true;
			activity.eventsDevice = null;
			Logger2.verbose("SCMActivity", String.format(Locale.getDefault(),
					"fetchAllDevicesEvents: busy=%s, page=%d, objBed=%s", activity.eventsRequestBusy,
					page, dataModel));

			final ModuleBase scmModule = activity.scmModule;
			// The bed and patient ids are HTML-encoded so that XML special characters cannot break
			// the message. Model and Serial are sent empty, and the patient id is "0" when the bed
			// has no patient.
			Logger2.verbose("SCMModule", String.format("getAllDevicesEventsHistory: page=%d, bed=%s", page, dataModel));
			((DGMService) scmModule.serviceHolder.holder).sendMessage(String.format(Locale.getDefault(),
					"<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><GetEvents><BedID>%s</BedID><Page>%d</Page><Model><![CDATA[%s]]></Model><Serial><![CDATA[%s]]></Serial><PatientID>%s</PatientID></GetEvents></Body></MobileMessage>",
					"SMARTCENTRALMOBILE", "FenneLiaMobileManager", "GetEvents_RQ",
					TextUtils.htmlEncode(String.valueOf(dataModel.item.bed.id)), page,
					"", "",
					dataModel.item.hasPatient() ? TextUtils.htmlEncode(String.valueOf(dataModel.item.patient.id)) : "0"));
		}
	}

	@Override
	public final void showError(String s) {
		updateWebCamAction();
	}

	/**
	 * Updates the empty state message
	 */
	public final void updateEmptyState() {
		// Handle view empty state:
		emptyStateView.setVisibility(visibleDevices.isEmpty() ? View.VISIBLE : View.GONE);

		// Update options menu state:
		if (activity != null) {
			// Invalidating the menu reruns onCreateOptionsMenu, which hides the expand/collapse
			// item when visibleDevices is empty.
			activity.invalidateOptionsMenu();
		} else
			Logger2.warn("i", "handle_empty_state: WARN: activity is null!");
	}

	/**
	 * Checks whether an action item is present in the actions menu.
	 *
	 * @param id Unique identifier of the action item to check for existence.
	 * @return True if the action item is present, or False otherwise.
	 */
	public final boolean hasActionItem(int id) {
		// A linear scan comparing ids; it returns true on the first item with a matching id.
		for (FABMenuActionItem item : actionMenu.getActionItems()) {
			if (item.getId() == id)
				return true;
		}
		return false;
	}
}
