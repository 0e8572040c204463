/*
 * Shows the event history of one device at the current bed, with a header that describes the
 * device's status above a paged list of events. onCreateView inflates the narrow or wide layout,
 * wires the EntryAdapter to the shared events list, attaches an EventsPagingListener, draws the
 * header with refreshDevice and asks the activity for page 0. Replies reach showSearchResults,
 * which appends them and sets loading back to true. The paging listener reads and writes page,
 * loading and the scroll counters on this object, so once loading is true again it may ask for the
 * next page. Acquisition updates for the same device id redraw the header, and alarm counts on
 * other beds and devices decide whether the alarm menu item shows.
 */
package app.fennelia.ui;

import app.collections.ViewUtils;

import alarm.AddTechnicalAlarmsRequest;
import app.archive.Logger2;
import app.clicks.DispatchingCallback;
import app.dataset.ActualDatasetInfo;
import app.dataset.Tools;
import app.error.ServerError;
import app.state.RunState;
import app.ui.ItemViewHolder;
import app.ui.util.DispatchRunnable;
import core.BedInfo;
import device.AlarmInfo;
import device.Bed;
import device.Device;
import device.DeviceEvent;
import device.PowerState;
import app.util.ToastUtils;
import settings.QuareriaSettings;
import fennelia.ui.EntryAdapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.commonlib.ui.fabmenu.FABUIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Show events of a specific device related to a specific patient.
 */
public class DeviceEventsFragment extends AlarmBannerFragment {
    /**
     * Index of the first page requested; page is reset to it in onCreateView.
     */
    public static final int PAGE_START = 0;

    public RecyclerView eventsList = null;
    public Device device = null;
    /**
     * Copy of the device status from the last acquisition update, compared in onAcquisitionUpdate
     * to detect a change; it stays null until the first matching update.
     */
    public AlarmInfo mobjDeviceStatus = null;
    /**
     * The adapter is given this same list object as its items, so appending here and calling
     * notifyDataSetChanged is how new rows appear. It is cleared on view creation and on destroy.
     */
    public final ArrayList events = new ArrayList();
    public EntryAdapter adapter = null;
    /**
     * Page number last requested; EventsPagingListener increments it before each further request.
     */
    public int page = PAGE_START;

    /**
     * Written by EventsPagingListener from layoutManager on each downward scroll, not by this
     * class.
     */
    public int firstVisibleItem, visibleItemCount, totalItemCount;
    public LinearLayoutManager layoutManager = null;
    /**
     * True means another page may be requested. EventsPagingListener sets it false when it asks
     * for a page, and showSearchResults sets it true when a reply arrives. It starts true, before
     * the first reply has come back.
     */
    public final AtomicBoolean loading = new AtomicBoolean(true);

    public TextView deviceNameView;
    public TextView deviceInfoView;
    public TextView statusView;
    public ImageView badgeView;
    public ProgressBar progressView;
    public TextView emptyView;

    public View wideLeftView;
    public View accentBar;
    public View wideAccentBar;
    public ImageView deviceIconView;
    public ImageView statusIconView;
    public ImageView alarmIconView;
    /**
     * Set from the theme setting in onCreateView; it selects the layout and the wide branches in
     * refreshDevice.
     */
    public boolean isWide = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                   Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger2.debug("k", "onCreateView: device=" + device);

        isWide = QuareriaSettings.getInstance(getContext()).duhTheme;
        // The wide layout is inflated when the theme setting is on and the narrow one otherwise.
        // The views looked up below must exist in whichever layout is chosen.
        View rootView = inflater.inflate(isWide ? 2131493154 : 2131493153, container,
                false);

        // The patient header shows only the bed item when the service is anonymized, and the full
        // patient otherwise. The same choice is repeated in onError and onModuleLoaded.
        anonymizer = new ItemViewHolder(rootView);
        if (activity.serviceHelper.service.isAnonymized())
            anonymizer.showItem(currentBed.item, activity.serviceHelper.service.isAnonymized());
        else
            anonymizer.showPatient(getContext(), activity.patientFormat, currentBed);

        // wideLeftView and wideAccentBar are looked up only in wide mode and stay null otherwise,
        // so code that touches them must be guarded by isWide.
        if (isWide) {
            wideLeftView = rootView.findViewById(2131297316);
            wideAccentBar = rootView.findViewById(2131296455);
        }
        accentBar = rootView.findViewById(2131296454);

        statusIconView = rootView.findViewById(2131297071);
        deviceIconView = rootView.findViewById(2131297072);
        alarmIconView = rootView.findViewById(2131297206);

        deviceNameView = rootView.findViewById(2131297974);
        deviceInfoView = rootView.findViewById(2131297975);
        statusView = rootView.findViewById(2131297976);
        badgeView = (ImageView) rootView.findViewById(2131297070);

        eventsList = (RecyclerView) rootView.findViewById(2131297753);
        progressView = (ProgressBar) rootView.findViewById(2131297693);
        emptyView = (TextView) rootView.findViewById(2131298019);

        // The list and the empty message stay hidden until showSearchResults handles the first
        // reply and picks one of them.
        eventsList.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);

        DispatchingCallback listener = new DispatchingCallback(14, this);

        // Setting up the list events
        events.clear();
        // The adapter renders the events list by reference, so later appends need only a notify.
        adapter = new EntryAdapter();
        adapter.darkMode = false;
        adapter.items = events;
        adapter.listener = listener;
        adapter.activity = this.getActivity();
        // Overrides the false set a few lines above; the final dark mode follows isWide.
        adapter.darkMode = isWide;
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL); // default
        layoutManager.setAutoMeasureEnabled(true);
        eventsList.setLayoutManager(layoutManager);
        ViewUtils.setupRecyclerView(eventsList);
        eventsList.setHasFixedSize(false);
        // The paging listener reads layoutManager, so the manager must be set before scrolling can
        // start.
        eventsList.addOnScrollListener(new EventsPagingListener(this));
        eventsList.setAdapter(adapter);

        // Fetching the list events
        page = PAGE_START;

        // Needs the views found above and a non-null device. The device is also dereferenced for
        // its icon below, so it must be set before the view is created.
        refreshDevice(device);

        // restart the options menu creation cycle (which will fire the
        // onCreateOptionMenu method)
        setHasOptionsMenu(true);

        Logger2.debug("k", "onCreate::requestEventsPage");
        // Asks for page 0; the reply comes back through showSearchResults.
        activity.requestEventsPage(currentBed, device, page);

        // A resource id of 0 means there is no badge icon, so the badge is removed from the
        // layout.
        int resId = device.getIconResId();
        if (resId != 0) {
            badgeView.setImageResource(resId);
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Drops the loaded events when the fragment is destroyed.
        events.clear();
    }

    /**
     * Receives a page of events for a device history; results for any other device are ignored by
     * the check below.
     */
    @Override
    public final void showSearchResults(ServerError error, List eventsRes) {

        Logger2.verbose("k", String.format(Locale.getDefault(), "onSCMDeviceEvents: error=%s, events=%s", error,
                eventsRes));
        // The bed's Events tab and another device's history take their own replies.
        if (activity.eventsDevice != device)
            return;
        // Events are appended only when there is no error and a list came back. A duplicate is
        // logged but still added, so it then shows twice.
        if (error == null && eventsRes != null) {
            Logger2.verbose("k", String.format(Locale.getDefault(), "onSCMDeviceEvents: event list size: %d",
                    eventsRes.size()));
            for (int i = 0; i < eventsRes.size(); i++) {
                //noinspection SuspiciousMethodCalls
                if (events.contains(eventsRes.get(i))) {
                    Logger2.warn("k", String.format("onSCMDeviceEvents: WARN: check required: element already in" +
                            " array.. %s", eventsRes.get(i)));
                }
                events.add((DeviceEvent)eventsRes.get(i));
            }
        } else if (error != null) {
            // On error the toast shows the server message, and the code below still runs, so the
            // progress bar is hidden.
            ToastUtils.showToast(activity, error.formatMessage());
        }

        progressView.setVisibility(View.INVISIBLE);

        // Visibility depends on the whole accumulated list, so an empty later page keeps earlier
        // rows visible.
        if (events.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            eventsList.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            eventsList.setVisibility(View.VISIBLE);
        }
        if (adapter != null) {
            Logger2.debug("k", "onSCMDeviceEvents::notifyDataSetChanged #2");
            adapter.notifyDataSetChanged();
        }

        // Re-arms paging after every reply, including an error or an empty one. For example, once
        // the reply for page 2 arrives, the next downward scroll near the end may request page 3.
        loading.set(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger2.verbose("k", String.format("onCreateOptionsMenu: menu=%s, bed is alarmed: %s", menu,
                currentBed.status.isAlertLevel()));
        // Kept so checkSignalAlarm can toggle the first menu item later.
        optionsMenu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handles the item whose title matches the string resource, ignoring case; other items go
        // to the superclass.
        if (item.getTitle().toString().equalsIgnoreCase(getString(2131952523))) {

            // Counts beds in alarm, minus the current bed if it is one of them. For example, 1
            // alarmed bed that is the current bed gives 0, so control falls to the device check; a
            // count of 3 gives 2 and opens the patient list.
            int bedsAlarmed = activity.scmModule.countAlarmBeds();
            Logger2.debug("k", String.format(Locale.getDefault(),
                "checkSignalAlarm: bedsAlarmed=%d, getCurrentBed.isAlarmed=%s",
                        bedsAlarmed, currentBed.status.isAlertLevel()
                ));
            if (currentBed.status.isAlertLevel())
                bedsAlarmed--;

            if (bedsAlarmed > 0) {
                activity.showMyPatients();
                return true;
            } else if (currentBed.status.isAlertLevel()) {
                // Counts device alarms on this bed other than the device shown. With 2 alarms, one
                // of them on this device, 1 remains and the screen goes back. When neither case
                // holds, the superclass handles the item.
                int alarms = currentBed.deviceAlarmCount;
                if (device.status.isAlertLevel())
                    alarms--;
                if (alarms > 0) {
                    activity.getOnBackPressedDispatcher().onBackPressed();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Update the view with the relevant Device information
     */
    public final void refreshDevice(Device dev) {
        Logger2.verbose("k", "refreshDevice: " + dev);
        // With no device, nothing in the header changes.
        if (dev == null) {
            Logger2.error("k", "refreshDevice: FATAL ERROR! Device is null!");
            return;
        }
        // The activity must be an SCMActivity or the cast throws. With a module, the name and the
        // HTML detail come from its format cache; without one, the raw name shows and the detail
        // is blanked.
        SCMModule module = ((SCMActivity)getActivity()).scmModule;
        if (module != null) {
            deviceNameView.setText(module.formatCache.displayName(dev));
            deviceInfoView.setText(HtmlCompat.fromHtml(module.formatCache.formatDetail(dev, "3",
                    activity.scmModule.isPumpDisplayEnabled()),
                    HtmlCompat.FROM_HTML_MODE_COMPACT));
        } else {
            deviceNameView.setText(dev.name);
            deviceInfoView.setText("");
        }

        AlarmInfo devInfo = dev.status;

        // Default text color, replaced by the highlight color when the device counts as
        // highlighted.
        int textColor = getResources().getColor(2131099908);

        boolean highlighted;
        // A device counts as highlighted at any level except SHUTDOWN in wide mode, and only at
        // LINK in narrow mode. A missing status is never highlighted.
        if (devInfo != null) {
            if (isWide) {
                highlighted = devInfo.getLevel() != PowerState.SHUTDOWN;
                if (highlighted) {
                    textColor = getResources().getColor(2131099910);
                }
            } else {
                highlighted = devInfo.getLevel() == PowerState.LINK;
                if (highlighted) {
                    textColor = getResources().getColor(2131099910);
                }
            }
        } else {
            highlighted = false;
        }

        // In wide mode, a missing status is styled like SHUTDOWN here and below. SHUTDOWN and LINK
        // get the 5dp bar, every other state the 12dp one.
        if (isWide) {
            if (devInfo == null || devInfo.getLevel() == PowerState.SHUTDOWN || devInfo.getLevel() == PowerState.LINK)
                accentBar.getLayoutParams().width =
                        FABUIUtils.dpToPx(wideLeftView.getContext(), 5.0F);
            else
                accentBar.getLayoutParams().width =
                        FABUIUtils.dpToPx(wideLeftView.getContext(), 12.0F);

            // The wide icon is picked by status code when that code is valid and by category
            // otherwise. It is tinted when highlighted and painted white when not; a missing
            // drawable is set as null.
            Drawable drawable = ContextCompat.getDrawable(
                    wideLeftView.getContext(),
                    ActualDatasetInfo.getWideIcon(dev.isValidStatusCode() ? dev.statusCode : dev.category));

            if (drawable != null) {
                if (highlighted)
                    Tools.tint(drawable);
                else
                    drawable.setTint(Color.WHITE);
            }
            deviceIconView.setImageDrawable(drawable);
        } else {
            // Narrow mode uses the category icon in its highlighted or plain variant.
            deviceIconView.setImageResource(ActualDatasetInfo.getIcon(dev.category, highlighted));
        }

        // In wide mode, LINK gives a normal name and detail with a highlighted status line. Any
        // other level except SHUTDOWN reverses these, and SHUTDOWN or no status uses textColor for
        // all three.
        if (isWide) {
            int colorHighlighted = wideLeftView.getContext().getResources().getColor(2131099911);
            if (devInfo != null && dev.status.getLevel() != PowerState.SHUTDOWN) {
                int colorNormal =
                        wideLeftView.getContext().getResources().getColor(2131099909);
                if (dev.status.getLevel() == PowerState.LINK) {
                    deviceNameView.setTextColor(colorNormal);
                    deviceInfoView.setTextColor(colorNormal);
                    statusView.setTextColor(colorHighlighted);
                } else {
                    deviceNameView.setTextColor(colorHighlighted);
                    deviceInfoView.setTextColor(colorHighlighted);
                    statusView.setTextColor(colorNormal);
                }
            } else {
                deviceNameView.setTextColor(textColor);
                deviceInfoView.setTextColor(textColor);
                statusView.setTextColor(textColor);
            }
        } else {
            deviceNameView.setTextColor(textColor);
            deviceInfoView.setTextColor(textColor);
            statusView.setTextColor(textColor);
        }

        // An active technical warning overrides the icon and colors chosen above, and shows the
        // alarm texts in bold as the status line.
        if (dev.hasWarning) {
            // Technical alarm is active
            if (isWide) {
                int colorNormal =
                        getResources().getColor(2131099910);
                Drawable drawable = ContextCompat.getDrawable(
                    wideLeftView.getContext(),
                    ActualDatasetInfo.getWideIcon(dev.isValidStatusCode() ? dev.statusCode : dev.category));
                // Unlike the branch above, a missing wide icon here throws instead of being set as
                // null.
                Objects.requireNonNull(drawable);
                Tools.tint(drawable);
                deviceIconView.setImageDrawable(drawable);
                deviceNameView.setTextColor(colorNormal);
                deviceInfoView.setTextColor(colorNormal);
                statusView.setTextColor(colorNormal);
            } else {
                int color = getResources().getColor(2131099908);
                deviceIconView.setImageResource(ActualDatasetInfo.getIcon(dev.category,
                        false));
                deviceNameView.setTextColor(color);
                deviceInfoView.setTextColor(color);
                statusView.setTextColor(color);
            }
            String technicalAlarmString = dev.getAlarmTexts();

            statusView.setText(technicalAlarmString);
            deviceNameView.setTypeface(null, Typeface.NORMAL);
            statusView.setTypeface(null, Typeface.BOLD);
            statusView.setVisibility(View.VISIBLE);

            if (isWide) {
                accentBar.setBackgroundResource(2131231447);
                statusIconView.setImageResource(2131231407);
            } else {
                accentBar.setBackgroundResource(2131231446);
                statusIconView.setImageResource(2131231406);
            }
            // With a warning, the alarm icon follows hasAlarm alone; in the other branch it also
            // needs an alert-level status.
            this.alarmIconView.setVisibility(dev.hasAlarm ? View.VISIBLE : View.INVISIBLE);
        } else {
            // Without a warning and without a status, none of the visibility, typeface or
            // background settings below run, so the header keeps whatever the previous call left.
            if (devInfo != null) {
                // Branches on the declaration position of the level, so reordering the PowerState
                // constants changes which style each level gets. Position 0 and any position above
                // 5 take the default.
                switch (devInfo.getLevel().ordinal()) {
                    // Shows the bar with a bold name and hides the status line.
                    case 1:
                        if (isWide) {
                            wideLeftView.setVisibility(View.VISIBLE);
                        } else {
                            accentBar.setVisibility(View.VISIBLE);
                        }
                        deviceNameView.setTypeface(null, Typeface.BOLD);
                        statusView.setTypeface(null, Typeface.NORMAL);
                        statusView.setVisibility(View.GONE);

                        if (isWide) {
                            wideAccentBar.setBackgroundResource(2131231451);
                            accentBar.setBackgroundResource(2131231451);
                            statusIconView.setImageResource(2131231513);
                        } else {
                            accentBar.setBackgroundResource(2131231450);
                            statusIconView.setImageResource(2131231512);
                        }
                        break;
                    // Positions 2 to 4 show the status label in bold under a plain name and differ
                    // only in their bar and icon resources.
                    case 2:
                        if (isWide) {
                            wideLeftView.setVisibility(View.VISIBLE);
                        } else {
                            accentBar.setVisibility(View.VISIBLE);
                        }
                        statusView.setText(dev.statusLabel());
                        deviceNameView.setTypeface(null, Typeface.NORMAL);
                        statusView.setTypeface(null, Typeface.BOLD);
                        statusView.setVisibility(View.VISIBLE);
                        if (isWide) {
                            statusIconView.setImageResource(2131231499);
                            accentBar.setBackgroundResource(2131231426);
                        } else {
                            accentBar.setBackgroundResource(2131231425);
                            statusIconView.setImageResource(2131231498);
                        }
                        break;
                    case 3:
                        if (isWide) {
                            wideLeftView.setVisibility(View.VISIBLE);
                        } else {
                            accentBar.setVisibility(View.VISIBLE);
                        }
                        statusView.setText(dev.statusLabel());
                        deviceNameView.setTypeface(null, Typeface.NORMAL);
                        statusView.setTypeface(null, Typeface.BOLD);
                        statusView.setVisibility(View.VISIBLE);
                        if (isWide) {
                            statusIconView.setImageResource(2131231459);
                            accentBar.setBackgroundResource(2131231441);
                        } else {
                            accentBar.setBackgroundResource(2131231440);
                            statusIconView.setImageResource(2131231458);
                        }
                        break;
                    case 4:
                        if (isWide) {
                            wideLeftView.setVisibility(View.VISIBLE);
                        } else {
                            accentBar.setVisibility(View.VISIBLE);
                        }
                        statusView.setText(dev.statusLabel());
                        deviceNameView.setTypeface(null, Typeface.NORMAL);
                        statusView.setTypeface(null, Typeface.BOLD);
                        statusView.setVisibility(View.VISIBLE);
                        if (isWide) {
                            accentBar.setBackgroundResource(2131231447);
                            statusIconView.setImageResource(2131231407);
                        } else {
                            accentBar.setBackgroundResource(2131231446);
                            statusIconView.setImageResource(2131231406);
                        }
                        break;
                    // Only hides the bar; the status text, typefaces and icons stay as a previous
                    // call set them.
                    case 5:
                        if (isWide) {
                            wideLeftView.setVisibility(View.GONE);
                        } else {
                            accentBar.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        if (isWide) {
                            wideLeftView.setVisibility(View.VISIBLE);
                        } else {
                            accentBar.setVisibility(View.VISIBLE);
                        }
                        deviceNameView.setTypeface(null, Typeface.BOLD);
                        statusView.setTypeface(null, Typeface.NORMAL);
                        statusView.setVisibility(View.GONE);
                        // The background set here is replaced just below by the mode-specific one,
                        // and in wide mode the wide bar gets it too.
                        accentBar.setBackgroundResource(2131231432);
                        statusIconView.setImageResource(2131231531);
                        if (isWide) {
                            accentBar.setBackgroundResource(2131231433);
                            wideAccentBar.setBackgroundResource(2131231433);
                        } else {
                            accentBar.setBackgroundResource(2131231432);
                        }
                        break;
                }
                // The alarm icon needs both the alarm flag and an alert-level status.
                if (dev.hasAlarm && devInfo.isAlertLevel()) {
                    this.alarmIconView.setVisibility(View.VISIBLE);
                } else {
                    this.alarmIconView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Applies live observations to the shown device when the update's device id matches, ignoring
     * case.
     */
    @Override
    public final void onAcquisitionUpdate(ServerError error, Bed bed, Device dev, ArrayList params) {
        String.format("onSCMAcquisitionUpdate: error=%s. bed=%s, device=%s, params=%s",
                error, bed, dev, params);
        // Updates are ignored until a bed is set, and when the update carries no bed.
        if (currentBed == null || bed == null)
            return;
        if (device != null && device.getDeviceId().equalsIgnoreCase(dev.getDeviceId())) {
            // The incoming device object, not the device field, gets the observations and is
            // drawn.
            dev.setObservations(params);
            refreshDevice(dev);

            // The first update after creation only stores a copy of the status.
            if (mobjDeviceStatus == null) {
                Logger2.warn("k", "onSCMAcquisitionUpdate: WARN: mobjDeviceStatus is null!");
                    mobjDeviceStatus = dev.status.clone();
            } else {
                // Compares the stored status's string with the string of the new level. When they
                // differ, the copy is replaced and a DispatchRunnable is posted to the main
                // thread.
                if (!mobjDeviceStatus.toString().equalsIgnoreCase(dev.status.getLevel().toString())) {
                    Logger2.warn("k", "onSCMAcquisitionUpdate: DEBUG: status change from '" +
                            mobjDeviceStatus + "' to '" + dev.status.getLevel() + "' on device " + dev);
                    mobjDeviceStatus = dev.status.clone();

                    new Handler(Looper.getMainLooper()).post(new DispatchRunnable(26, this));
                }
            }
        }
    }

    /**
     * After the superclass handles the alarm request, the view closes in two cases. A checked
     * request must include a flagged alarm; an unchecked request must have displayable alarms,
     * with the current bed id among the ids the communication module collects.
     */
    @Override
    public final void handleAlarms(AddTechnicalAlarmsRequest request, ServerError error) {
        super.handleAlarms(request, error);
        // Nothing happens without an activity and its communication module.
        if (activity == null || activity.communicationModule == null)
            return;

        if (request.hasCheckedAlarms()) {
            if (request.hasFlaggedAlarm()) {
                handleCloseViewForTechnicalAlarm();
            }
        } else if (request.hasDisplayableAlarms()) {
            ArrayList bulletins = activity.communicationModule.collectFilteredIds();
            if (currentBed != null && bulletins.contains(currentBed.getBedId())) {
                handleCloseViewForTechnicalAlarm();
            }
        }
    }

    /**
     * Re-renders the patient header when the edited id matches the patient on the current bed,
     * ignoring case; beds without a patient are skipped.
     */
    @Override
    public final void onError(String patientID) {
        ViewUtils.logValue("onPatientEdited: patientID=", patientID, "k");
        if (currentBed.item.hasPatient() && currentBed.item.patient.id.equalsIgnoreCase(patientID)) {
            // A new holder is built on the current view, so this must run while the view exists.
            anonymizer = new ItemViewHolder(getView());
            if (activity.serviceHelper.service.isAnonymized())
                anonymizer.showItem(currentBed.item, activity.serviceHelper.service.isAnonymized());
            else
                anonymizer.showPatient(getContext(), activity.patientFormat, currentBed);
        }
    }

    @Override
    public final void onModuleLoaded(BedInfo bedInfo) {
        // Redraws the patient header only for the bed currently shown; updates for other beds are
        // logged and dropped.
        if (currentBed.item.getBedId().equals(bedInfo.id)) {
            Logger2.verbose("k", "onBedInfoUpdate: bed=" + bedInfo);
            anonymizer = new ItemViewHolder(getView());
            if (activity.serviceHelper.service.isAnonymized())
                anonymizer.showItem(currentBed.item, activity.serviceHelper.service.isAnonymized());
            else
                anonymizer.showPatient(getContext(), activity.patientFormat, currentBed);

        } else {
            Locale.getDefault();
            Logger2.verbose("k", "onBedInfoUpdate: ignored because current bed id is " +
                    currentBed.item.getBedId() + ". bed=" + bedInfo);
        }
    }

    /**
     * After the superclass runs, every event row is rebound so it redraws.
     */
    @Override
    public final void showToast(String format) {
        super.showToast(format);
        Logger2.verbose("k", "onSCMOptDeviceNameStringChange");
        if (adapter != null) {
            Logger2.debug("k", "onSCMOptDeviceNameStringChange::notifyDataSetChanged #3");
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Decides whether the alarm menu item shows, with the same counting as onOptionsItemSelected:
     * alarms on other beds, or on other devices of an alarmed current bed. A missing activity, bed
     * or module leaves the item off.
     */
    @Override
    public final void checkSignalAlarm() {
        Logger2.verbose("k", String.format("checkSignalAlarm: on Menu=%s", optionsMenu));

        boolean mbolSignal = false;
        if (activity != null && currentBed != null && activity.scmModule != null) {
            int bedsAlarmed = activity.scmModule.countAlarmBeds();
            Logger2.debug("k", String.format(Locale.getDefault(),
                    "checkSignalAlarm: bedsAlarmed=%d, getCurrentBed.isAlarmed=%s",
                    bedsAlarmed, currentBed.status.isAlertLevel()
            ));
            if (currentBed.status.isAlertLevel())
                bedsAlarmed--;
            if (bedsAlarmed > 0) {
                // other patients in alarm
                mbolSignal = true;
            } else if (currentBed.status.isAlertLevel()) {
                int alarms = currentBed.deviceAlarmCount;
                if (device.status.isAlertLevel()) {
                    alarms--;
                }
                if (alarms > 0)
                    mbolSignal = true;
            }
        }
        // Stored in the inherited flag even when there is no menu to update yet.
        signalAlarmOn = mbolSignal;
        ViewUtils.logFlag("checkSignalAlarm: mbolSignal=", "k", signalAlarmOn);
        // Needs the menu captured in onCreateOptionsMenu and treats the first item as the alarm
        // item.
        if (optionsMenu != null && optionsMenu.size() > 0) {
            optionsMenu.getItem(0).setVisible(signalAlarmOn);
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Like showToast, rebinds every row after the superclass runs.
     */
    @Override
    public final void showInfoDialog(String message) {
        super.showInfoDialog(message);
        Logger2.verbose("k", "onSCMOptDeviceFormatStringChange");
        if (adapter != null) {
            Logger2.debug("k", "onSCMOptDeviceFormatStringChange::notifyDataSetChanged #3");
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * When the update has no error and there are unacknowledged alarms, reports a notification as
     * displayed, with this class's simple name and the device id. The state and source arguments
     * are not used.
     */
    @Override
    public final void updateStatus(ServerError error, String bed, RunState state,
                                               String source, int unacknowledged) {
        Logger2.verbose("k", String.format(Locale.getDefault(),
                "onSCMBedUpdate: error=%s, bed=%s, alarmCount=%d",
                error, bed, unacknowledged));
        if (error == null) {
            if (activity != null && activity.scmModule != null) {
                if (unacknowledged > 0) {
                    activity.scmModule.onNotificationDisplayed(getClass().getSimpleName(), "device serial: " + device.getDeviceId());
                }
            }
        }
    }
}
