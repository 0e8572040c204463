/*
 * Hosts this module's screens (bed grid, patients list, bed device list, snapshot, waveform and a
 * title screen), each swapped into the single R.id.fragment container by a replace transaction.
 * While bound it is the SCM module's listener4 and domainInfo: onServiceBound registers it and
 * onPause removes it. Most module callbacks are fanned out to the attached fragments, some to
 * visible ones only, and some are posted to the UI thread through notifier runnables. onCreate
 * reads the launch input from the intent (a patient/bed bundle, a ModuleCommand string or a
 * ModuleUri), and onServiceBound later turns that input into a bed and opens it, falls back to the
 * patients list, or shows a toast and finishes. Events-history requests go out one at a time under
 * eventsRequestBusy, which showSearchResults clears.
 */
package com.dorsaza.app.digistatmobile.modules.fennelia;

import app.collections.ViewUtils;

import app.vitalsigns.dataset.DispatchTask;

import app.backpress.ActivityBackHandler;
import app.backpress.BottomNavMenuController;
import app.backpress.MediaProgressRunnable;

import app.tasks.FenneLiaView;
import app.tasks.FragmentNotifier;
import app.tasks.ListNotifier;
import app.tasks.StringNotifier;

import app.ui.util.DispatchRunnable;

import app.motion.MotionUtils;

import app.error.ErrorInfo;
import app.error.ServerError;

import app.geometry.ExtraItemSet;

import app.state.RunState;

import app.communication.RequestHandler;

import app.common.CallbackHandler;

import app.modules2.KeyValuePair;
import app.modules2.ModuleBase;

import app.lifecycle.ActivityLifecycleTracker;

import app.analytics.AnalyticsCounter;
import app.analytics.AnalyticsEvent;
import app.analytics.recorder.EventRecorder;

import app.archive.Logger2;

import app.dialog.DialogType;

import app.notification.SwipeNotificationManager;

import app.prefs.AppPreferences;

import app.fennelia.ui.BaseSCMFragment;
import app.fennelia.ui.BedGridFragment;
import app.fennelia.ui.DeviceEventsFragment;
import app.fennelia.ui.DeviceListFragment;
import app.fennelia.ui.PatientsFragment;
import app.fennelia.ui.AlarmBannerFragment;
import app.fennelia.ui.SnapshotFragment;
import app.fennelia.ui.WaveformFragment;
import app.fennelia.ui.TitleFragment;

import device.Bed;
import device.Device;
import device.DeviceEvent;

import app.listeners.AlarmImageClickListener;

import app.record.Session;

import utils.FileTypeResolver;
import app.util.ToastUtils;

import alarm.AddTechnicalAlarmsRequest;
import alarm.AlarmEvent;
import app.scan2.DisplayStyle;

import alarm.AlarmListResponse;

import core.BedInfo;

import evvetia.EvveTia;

import settings.QuareriaSettings;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity;
import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.fragment.DGMBottomNavBar;
import com.dorsaza.app.digistatmobile.modules.waveform.WaveformModule;
import com.dorsaza.app.digistatmobile.modules.webcam.WebCamModule;
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.analytics.schema.Tag;
import com.dorsaza.commonlib.ui.UMSBarView;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The module and communication layers call back through the FenneLiaView and RequestHandler
 * methods below, and most of those simply relay the call to the fragments returned by
 * getFragments2.
 */
public class SCMActivity extends DGMBaseModuleActivity implements FenneLiaView, RequestHandler
{
    /**
     * Looked up under "SMARTCENTRALMOBILE" in onServiceBound and set back to null in onPause.
     * Several methods (checkSignalAlarm, onReconnecting, showSnapshot, showWaveform, and
     * startMonitorAll inside showMyPatients) use it without testing it first, so they expect to
     * run while the service is bound.
     */
    public SCMModule scmModule = null;
    /**
     * Looked up under "Communication" on each bind. onServiceBound subscribes this activity to its
     * alarm events and onPause unsubscribes, but the field itself keeps its value.
     */
    public CommunicationModule communicationModule = null;
    /**
     * Found in onCreate and handed to every BottomNavMenuController built later.
     */
    public DGMBottomNavBar bottomNavBar;
    /**
     * Null until the first bind. It is rebuilt in onServiceBound and onReconnecting, and the
     * show-bed methods use it to set the bed and patient filters.
     */
    public BottomNavMenuController bottomNavController;
    /**
     * Registered with the back dispatcher in onCreate. callSystemBack switches it off for one
     * dispatch.
     */
    public ActivityBackHandler backPressCallback;

    /**
     * Set by showAllPatients. removeListFragments clears it, and the same happens to
     * myPatientsFragment.
     */
    public BedGridFragment allPatientsFragment = null;
    public PatientsFragment myPatientsFragment = null;
    public DeviceEventsFragment unitFragment = null;
    /**
     * Set by showWaveform. onPause dismisses it while waveform acquisition is running.
     */
    public WaveformFragment waveformFragment = null;
    /**
     * Still referenced after another fragment replaces it. onServiceBound reads its pending flags,
     * and clearBedDetailLists empties the lists of its bed.
     */
    public DeviceListFragment bedDetailFragment = null;
    public SnapshotFragment snapshotFragment = null;
    /**
     * Holds the waveform limits parsed by the module, shared with the snapshot or waveform
     * fragment created most recently.
     */
    public ArrayList itemList;

    /**
     * Set by requestEventsPage and cleared only by showSearchResults. While it is true, every
     * further page request is dropped with a warning.
     */
    public boolean eventsRequestBusy = false;
    /**
     * Page number of the most recent events request that was actually sent.
     */
    public int eventsPage = 0;
    /**
     * The device whose history the pending events request asks for; null when the bed's Events tab
     * asked. Only the fragment that asked takes the reply.
     */
    public Device eventsDevice = null;
    /**
     * Launch command from the intent extra "ModuleCommand". It can become null when that extra is
     * missing. onServiceBound uses it as a bed id or as one of the keywords "autocheck" and "-1",
     * and resets it to "" once the launch has been handled.
     */
    public String moduleCommand = "";
    /**
     * Deep-link URI, read from the "ModuleUri" extra only when no command extra exists.
     * onServiceBound parses it for a page, a snapshot id and the bed keys.
     */
    public Uri moduleUri = null;
    /**
     * Patient/bed bundle parsed from the intent. When it is present, onCreate never reads the
     * command or URI extras, and onServiceBound handles it first and then clears it.
     */
    public KeyValuePair launchParams = null;
    /**
     * Navigation configuration loaded from the module, passed to each new bottom navigation
     * controller.
     */
    public CallbackHandler navState;
    /**
     * DIS label layout found in onCreate. It is shown or hidden according to the module setting
     * and onShowDISLabelChange.
     */
    public View disLabelContainer = null;

    /**
     * Like most forwarders here, this one reaches every attached FenneLiaView fragment,
     * visible or not. Forwarders that check isVisible reach only visible fragments.
     */
    @Override
    public final void onSaveComplete(final ServerError err)
    {
        // Every relay logs before it forwards, so the log shows the callback even when no fragment
        // is attached.
        Logger2.verbose("SCMActivity", "onSCMMonitorStopped: error=" + err);
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    ((FenneLiaView) fragment).onSaveComplete(err);
    }

    /**
     * Relays the refreshing state to each attached FenneLiaView fragment.
     */
    @Override
    public final void setRefreshing(boolean show)
    {
        Logger2.verbose("SCMActivity", "onSCMOptShowLocationChange: show=" + show);
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    ((FenneLiaView) fragment).setRefreshing(show);
    }

    /**
     * Only visible FenneLiaView fragments receive completion.
     */
    @Override
    public final void onComplete()
    {
        Logger2.verbose("SCMActivity", "onDomainRefresh");
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    if (fragment.isVisible())
                        ((FenneLiaView) fragment).onComplete();
    }

    @Override
    public final void showToast(String deviceName)
    {
        Logger2.verbose("SCMActivity", "onSCMOptDeviceNameStringChange");
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    ((FenneLiaView) fragment).showToast(deviceName);
    }

    /**
     * Only a visible SnapshotFragment receives the image list. showDevices also arrives here.
     */
    @Override
    public final void onSCMImageListReceived(final ArrayList list, final ServerError err)
    {
        for (Fragment fragment : getFragments2())
            if ((fragment != null) && (fragment instanceof SnapshotFragment) && (fragment.isVisible()))
                ((SnapshotFragment) fragment).showDevices(list, err);
    }

    @Override
    public final void updateStatus(final ServerError err, final String status, final RunState runState, final String format, final int onOff)
    {
        Logger2.verbose("SCMActivity",
              String.format(Locale.getDefault(), "onSCMBedUpdate: fragments=%d", getFragments2().size()));
        // The bar alarm image and each fragment's alarm check are refreshed before any fragment
        // sees the new status.
        checkSignalAlarm();

        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                {
                    ((FenneLiaView) fragment).updateStatus(err, status, runState, format, onOff);
                }
    }

    @Override
    public final void showInfoDialog(String deviceFormat)
    {
        Logger2.verbose("SCMActivity", "onSCMOptDeviceFormatStringChange");
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    ((FenneLiaView) fragment).showInfoDialog(deviceFormat);
    }

    @Override
    public final void showError(final String error)
    {
        // Posted to the UI thread through StringNotifier. showPatientName uses the same class with
        // a different last argument.
        runOnUiThread(new StringNotifier(this, error, 0));
    }

    @Override
    public final void onSCMPatientDeviceEvent(final DeviceEvent snapshot, String patientId, String bedId, final ServerError err)
    {
        // Opens a bed's snapshot from a device event: on error it toasts and finishes, otherwise
        // it finds the bed by id and stacks the grid, the bed detail and the snapshot.
        Logger2.verbose("SCMActivity", "onSCMPatientDeviceEvent: DeviceEvent: " + snapshot + ", PatientId: " +
              patientId + ", BedId: " + bedId);
        if (err != null)
        {
            String msg = err.formatMessage();
            Logger2.verbose("SCMActivity", "onSCMPatientDeviceEvent:ERR: " + msg);
            ToastUtils.showToast(this, msg);
            finish();
            return;
        }

        // find the bed by its id
        Bed bed = null;
        // Linear search over the module's beds. Entries with no bed info or no id are skipped and
        // the first exact match wins, so bedId "B7" matches only a bed whose info id is "B7" (case
        // matters here).
        for (Bed item : scmModule.bedList)
            if (item.item.bed != null)
            {
                BedInfo info = item.item.bed;
                String bedCode = info.id;
                if (bedCode != null)
                    if (bedCode.equals(bedId))
                    {
                        bed = item;
                        break;
                    }
            }
        // An unknown bed id ends the activity after the toast, with no fallback screen.
        if (bed == null)
        {
            ToastUtils.showToast(this, getString( R.string.err_matching_bed_not_found ));
            finish();
            return;
        }

        // Each of the three calls commits a replace onto the back stack, and showAllPatients first
        // empties that stack. Back from the snapshot therefore returns to the bed detail and then
        // to the grid. showBedDetail also restarts monitoring for this bed.
        showAllPatients();
        showBedDetail(bed);
        showSnapshot(bed, snapshot);
    }

    @Override
    public final void showErrorCode(int code, String message)
    {
        // Only a visible AlarmBannerFragment receives the code and message.
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof AlarmBannerFragment)
                    if (fragment.isVisible())
                        ((AlarmBannerFragment) fragment).showErrorCode( code, message );
    }

    @Override
    public final void onDeviceSelected(ServerError err) {

        // err is dereferenced here, so callers must pass a non-null error. The toast appears
        // before any fragment is told.
        ToastUtils.showToast(this, err.formatMessage());

        Logger2.verbose("SCMActivity", "onSCMConfirmDisconnectionError");
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    if (fragment.isVisible())
                        ((FenneLiaView) fragment).onDeviceSelected(err);
    }

    /**
     * Alarm indicator sync: the bar shows its alarm image when the module counts at least one
     * alarm bed and resets otherwise, and then every attached fragment runs its own check.
     */
    public final void checkSignalAlarm()
    {
        Logger2.verbose("SCMActivity", "checkSignalAlarm");
        if (scmModule.countAlarmBeds() > 0)
        {
            if (barView != null)
                barView.setAlarmImage();
        }
        else
        {
            if (barView != null)
                barView.resetAlarms();
        }

        // Every non-null fragment is cast to BaseSCMFragment, so this loop requires all attached
        // fragments to extend it.
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                ((BaseSCMFragment) fragment).checkSignalAlarm();
    }

    public final void handleWarnings(AlarmEvent arg1, ErrorInfo arg2) {
        // Posts a DispatchTask holding the event, a fixed code and the error to the UI thread. It
        // is reached from onAlarmFilterChanged.
        runOnUiThread(new DispatchTask(this, arg1, 6, arg2));
    }

    @Override
    public final void onServiceBound(ErrorInfo err)
    {
        // The base class receives null rather than err.
        super.onServiceBound( null );

        // Check anonymization status
        onAnonymizeStatusChange(serviceHelper.service.isAnonymized());

        // Fetched again on each bind because onPause clears it. The fragment loops below test it,
        // but later steps use it directly.
        scmModule = (SCMModule) serviceHelper.service.moduleRegistry.getModule("SMARTCENTRALMOBILE");

        // Reapplies the patient display format to visible fragments before the rest of the setup.
        onPatientFormatChange();

        for (Fragment fragment : getFragments2())
            if (fragment instanceof DeviceListFragment && fragment.isVisible())
                ((DeviceListFragment) fragment).updateActionItems();

        // A visible alarm banner updates itself. Any other visible BaseSCMFragment becomes
        // read-only when the module's alarm filter is enabled, and the banner never takes that
        // branch.
        for (Fragment fragment : getFragments2())
            if (fragment instanceof AlarmBannerFragment && fragment.isVisible())
                ((AlarmBannerFragment) fragment).updateAlarmBanner();
            else
                if (fragment != null)
                    if (fragment instanceof BaseSCMFragment && fragment.isVisible())
                        if (scmModule != null)
                            ((BaseSCMFragment) fragment).setReadOnly(scmModule.isAlarmFilterEnabled());

        // Runs after all the banner updates above, so the indications reflect the refreshed
        // banner.
        for (Fragment fragment : getFragments2())
            if (fragment instanceof AlarmBannerFragment && fragment.isVisible())
                ((AlarmBannerFragment) fragment).refreshIndications();

        // The old controller's popup is dismissed and its menu cleared before a replacement is
        // built on the same menu id, so two controllers never fill the bar at once.
        this.navState = scmModule.loadNavigationConfiguration();
        communicationModule = (CommunicationModule) serviceHelper.service.moduleRegistry.getModule("Communication");
        if (bottomNavController != null)
        {
            bottomNavController.dismissPopupMenu();
            bottomNavController.clearMenu();
        }
        bottomNavController = new BottomNavMenuController( this, R.id.menu, bottomNavBar, serviceHelper, navState )
              .buildMenu();
        // allMatch is true for an empty string, so "" and "   " set no filter. " ICU-3 " is passed
        // whole, spaces included.
        if (moduleCommand != null)
            // a command with some non-blank content is set as filter
            if (!moduleCommand.codePoints().allMatch(Character::isWhitespace))
                if (bottomNavController != null)
                    bottomNavController.setBedFilter( moduleCommand );

        if (disLabelContainer != null)
        {
            // Uses this.scmModule without a test. The DIS label is refreshed only when it becomes
            // visible.
            if (this.scmModule.showDISLabelEnabled())
            {
                disLabelContainer.setVisibility( View.VISIBLE );
                updateDisLabel();
            }
            else
                disLabelContainer.setVisibility( View.GONE );
        }

        if (scmModule != null)
        {
            // The module's two listener slots and the webcam module's listener7 are set here, and
            // onPause clears all three.
            scmModule.listener4 = this;
            scmModule.domainInfo = this;
            WebCamModule webCamModule = ((WebCamModule)scmModule.serviceHolder.getModule("WebCam"));
            if (webCamModule != null)
                webCamModule.listener7 = scmModule;
        }
        if (communicationModule != null)
            communicationModule.subscribeToAlarmEvents(this);
        // With no launch input at all, a bed detail fragment left waiting on the webcam or a
        // navigation gets both flags reset and its bed reselected in the module. Otherwise the
        // patients list opens.
        if (launchParams == null && (moduleCommand == null || moduleCommand.isEmpty()) && moduleUri == null)
        {
            if (bedDetailFragment != null && (bedDetailFragment.webCamPending || bedDetailFragment.pendingNavigation))
            {
            	bedDetailFragment.webCamPending = false;
            	bedDetailFragment.pendingNavigation = false;
                scmModule.setBed(bedDetailFragment.currentBed.item.bed);
            }
            else {
                showMyPatients();
                checkSignalAlarm();
            }
        }
        // A disconnected service runs the logout path with no error. When connected, the
        // disconnection dialog is hidden and the views refresh unless the system is marked
        // unreliable.
        if (!serviceHelper.service.isConnected())
            onLogout(null);
        else
        {
            if (connectionHelper != null)
                connectionHelper.hideDialog(DialogType.DISCONNECTION_INFO);
            if (!systemUnreliable)
                this.refreshViews();
        }

        // Copy used as the analytics REASON tag. It is null when the launch came from a URI,
        // because moduleCommand is null then.
        String params = moduleCommand;
        if (launchParams != null)
        {
            // Bed ids are compared ignoring case, so a bundle value "bed12" opens a bed whose id
            // is "BED12". Found or not, the bundle is cleared and the method returns before the
            // command and URI are examined.
            for (Bed b : scmModule.bedList)
                if (b.getBedId().equalsIgnoreCase( launchParams.value ))
                {
                    showBedDetail( b );
                    EventRecorder.recordEvent( new AnalyticsCounter( AnalyticsEvent.BED ).addTag( Tag.REASON, params ) );
                    launchParams = null;
                    return;
                }
            showMyPatients();
            checkSignalAlarm();
            launchParams = null;
            return;
        }

        if ((moduleCommand != null && !moduleCommand.isEmpty()) || moduleUri != null)
        {
            // The "autocheck" command clears the swipe notifications. A bed is opened only when
            // the module counts exactly one alarm: for example, totalAlarms 1 with bed 3 at alert
            // level opens bed 3, while totalAlarms 2 opens the patients list.
            if (moduleCommand != null && !moduleCommand.isEmpty() && moduleCommand.equalsIgnoreCase("autocheck"))
            {
                Logger2.verbose("SCMActivity", String.format(Locale.getDefault(), "onServiceBound: autocheck, alarms count: %d", scmModule.totalAlarms));
                SwipeNotificationManager manager = scmModule.notificationGroup;
                if (manager != null)
                {
                    Logger2.info("b", "onSCMOpenedFromNotification: Click!");
                    manager.clearAllNotifications();
                    manager.autoCheckIntent = null;
                }
                Bed bed = null;
                if (scmModule.totalAlarms == 1)
                {
                    for (Bed b : scmModule.bedList)
                        if (b.status.isAlertLevel())
                        {
                            bed = b;
                            break;
                        }
                    if (bed != null)
                    {
                        showBedDetail( bed );
                        EventRecorder.recordEvent( new AnalyticsCounter( AnalyticsEvent.BED ).addTag( Tag.REASON, params ) );
                    }
                    else
                    {
                        showMyPatients();
                        checkSignalAlarm();
                    }
                }
                else
                {
                    showMyPatients();
                    checkSignalAlarm();
                }
                moduleCommand = "";
                moduleUri = null;
                return;
            }

            // Parse results. showTabPage 0 means the default page, and currentBedId holds the
            // hexadecimal snapshot id taken from a notification URI.
            Bed bed = null;
            Integer showTabPage = 0;
            boolean fromNotification = false;
            String bedCode = null;
            Integer currentBedId = null;

            if (moduleUri != null)
            {
                String param = "";
                // "…bedCode=B1&viewtype=2" gives param "…bedCode=B1" and page 2. A non-numeric
                // page falls back to 0 while the left part is still used, and any split other than
                // exactly two parts keeps the whole URI as param.
                if (moduleUri.toString().contains("viewtype="))
                {
                    String[] uriTab = moduleUri.toString().split( "&viewtype=" );
                    if (uriTab.length == 2)
                    {
                        try
                        {
                            showTabPage = Integer.parseInt( uriTab[1] );
                        }
                        catch (NumberFormatException e)
                        {
                            showTabPage = 0;
                            ToastUtils.showToast(this, "");
                        }
                        param = uriTab[0];
                    }
                    else
                        param = moduleUri.toString();
                }
                else
                {
                	// Only looked for when there is no viewtype marker. The snapshot part is
                	// URL-decoded as UTF-8 and split on "/", and its last segment is read as
                	// hexadecimal, so "a/b/1F" gives 31. Any failure here toasts and finishes.
                	if (moduleUri.toString().contains("uniteSnapshot="))
                	{
                		fromNotification = true;
                		String[] uri = moduleUri.toString().split( "&uniteSnapshot=" );
                		if (uri.length == 2) 
                		{
                			try
                			{
                				param = uri[0];
                				
                				String tempSnapshotId = URLDecoder.decode(uri[1],"UTF-8");
                				String[] snapshotArr = tempSnapshotId.split( "/" );

                				currentBedId = Integer.parseInt(snapshotArr[snapshotArr.length - 1], 16);
                			}
                			catch (Exception e1)
                			{
                				ViewUtils.logError("uniteSnapshot::ERR: ", e1.getMessage(), "SCMActivity");
                				moduleUri = null;
                                ToastUtils.showToast( this, getString(R.string.notification_snapshot_error));
                                finish();
                                return;
                			}
                		}
                		else
                			param = moduleUri.toString();
                	}
                	else
                		param = moduleUri.toString();
                }

                // When both tags are present, "bedCode=" wins over "uniteCode=".
                String bedTag = "";
                if (param.contains("bedCode="))
                	bedTag = "bedCode=";
                else if (param.contains("uniteCode="))
            		bedTag = "uniteCode=";
                
                if (!bedTag.isEmpty())
	                {
	                    // Exactly one occurrence of the tag is needed. Everything after it,
	                    // including any later parameters, becomes the code, so "…bedCode=ICU-4"
	                    // yields "ICU-4".
	                    String[] uri = param.split(bedTag );
	                    if (uri.length == 2)
	                        bedCode = uri[1];
	                    if (bedCode != null && !bedCode.isEmpty())
	                    {
	                        // The tag decides the field compared: "bedCode=" matches the bed's
	                        // code and "uniteCode=" matches its uniteCode, both ignoring case, and
	                        // the first hit wins.
	                        for (Bed b : scmModule.bedList)
	                        	if (bedTag.equalsIgnoreCase("bedCode="))
	                        	{// search by bedCode 
                                    String bedItemCode = b.item.bed.code;
	                        		if (bedItemCode != null && bedItemCode.equalsIgnoreCase( bedCode ))                            
	                        		{
		                                bed = b;
		                                break;
	                        		}
	                        	}
	                        	else
	                        	{// search by uniteCode 
                                    String uniteItemCode = b.item.bed.uniteCode;
                                    if (uniteItemCode != null && uniteItemCode.equalsIgnoreCase( bedCode ))
	                                {
	                                    bed = b;
	                                    break;
	                                }
	                        	}

	                        // When no bed matches, a notification carrying a snapshot id asks the
	                        // module for that device event and leaves the activity open. Any other
	                        // launch shows the code it searched for and finishes.
	                        if (bed == null)
	                        {// in case of Snapshot from notification
	                    		if (fromNotification&&(currentBedId != null))
	                    		{
	                    			scmModule.requestDeviceEventByUniteSnapshotId(currentBedId);
	                                EventRecorder.recordEvent( new AnalyticsCounter( AnalyticsEvent.BED ).addTag( Tag.REASON, params ) );
	                                moduleCommand = "";
	                                moduleUri = null;
	                    			return;
	                    		}
	
	                            ToastUtils.showToast(this, getString(R.string.scm_notification_bednotfound) + " " + bedCode);
	                            finish();
	                            return;
	                        }
	
                            // Even after a bed is found, a notification with a snapshot id
                            // requests the event instead of opening the detail here. Otherwise the
                            // detail opens, at the requested page when that page is above 0.
                            if (fromNotification&&(currentBedId != null))
                            {
                    			scmModule.requestDeviceEventByUniteSnapshotId(currentBedId);
                            }
	                        else 
	                        {
	                            if (showTabPage > 0)
	                                showBedDetailAtPage( bed, showTabPage );
	                            else
	                                showBedDetail( bed );
	                        }
	                        EventRecorder.recordEvent( new AnalyticsCounter( AnalyticsEvent.BED ).addTag( Tag.REASON, params ) );
	                        moduleCommand = "";
	                        moduleUri = null;
	                        return;
	                    }
	                    // A tag with no usable code (a split that isn't two parts, or an empty
	                    // value) ends the activity.
	                    moduleUri = null;
                    ToastUtils.showToast( this, getString( R.string.scm_notification_missingbedcode ));
                    finish();
                    return;
                }
                
                String unit, bedName;
                unit = bedName = null;
                // The unit/bed form: "unit=ICU&bed=4" gives unit "ICU" and bed "4". Both parts are
                // needed, and the URI must contain "unit=" exactly once.
                String[] uri = param.split( "unit=" );
                if (uri.length == 2)
                {
                    String[] unitBed = uri[1].split( "&bed=" );
                    if (unitBed.length == 2)
                    {
                        unit = unitBed[0];
                        bedName = unitBed[1];
                    }
                    else
                    {
                        // Fallback for an ampersand that arrived HTML-escaped, so
                        // "unit=ICU&amp;bed=4" still gives unit "ICU" and bed "4".
                        String[] uri1 = uri[1].split( "&amp;bed=" );
                        if (uri1.length == 2)
                        {
                            unit = uri1[0];
                            bedName = uri1[1];
                        }
                    }
                }
                // A missing unit or bed follows the same rule as a missing code: a snapshot
                // request for notifications, otherwise a toast and finish.
                if (unit == null || bedName == null)
                	if (fromNotification&&(currentBedId != null))
                	{
                		scmModule.requestDeviceEventByUniteSnapshotId(currentBedId);
                        EventRecorder.recordEvent( new AnalyticsCounter( AnalyticsEvent.BED ).addTag( Tag.REASON, params ) );
                        moduleCommand = "";
                        moduleUri = null;
                		return;
                	}
                	else
                	{
                        moduleUri = null;
                        ToastUtils.showToast( this, getString( R.string.scm_notification_missingbedcode ));
                        finish();
                        return;
                	}

                // Beds with no ward name or unite code are skipped. Take a bed with uniteCode
                // "ICU", wardName "East" and code "4": bed "4" matches with unit "ICU" or "East",
                // and bed "ICU^^4" or "East^^4" matches whatever the unit is. A bed with no code
                // is matched by "unit^^bedIndex" instead.
                for (Bed b : scmModule.bedList)
                {
                    if (b.item.bed.wardName == null)
                        continue;
                    if (b.item.bed.uniteCode == null)
                        continue;

                    if ((b.item.bed.uniteCode.equalsIgnoreCase( unit ) && bedName.equalsIgnoreCase( b.item.bed.code )) ||
                         b.item.bed.wardName.equalsIgnoreCase( unit ) && bedName.equalsIgnoreCase( b.item.bed.code ))
                    {
                        bed = b;
                        break;
                    }
                    if (b.item.bed.code == null || b.item.bed.code.isEmpty())
                    {
                        if (bedName.equalsIgnoreCase( b.item.bed.uniteCode+"^^"+b.item.bed.bedIndex ) ||
                            bedName.equalsIgnoreCase( b.item.bed.wardName+"^^"+b.item.bed.bedIndex ))
                        {
                            bed = b;
                            break;
                        }
                    }
                    else if (bedName.equalsIgnoreCase( b.item.bed.uniteCode+"^^"+b.item.bed.code ) ||
                             bedName.equalsIgnoreCase( b.item.bed.wardName+"^^"+b.item.bed.code ))
                    {
                        bed = b;
                        break;
                    }
                }
                // When the bed is found, control falls through to the shared exit below, which
                // opens the detail even for a notification launch.
                if (bed == null)
                	if (fromNotification&&(currentBedId != null))
                	{
                		scmModule.requestDeviceEventByUniteSnapshotId(currentBedId);
                        EventRecorder.recordEvent( new AnalyticsCounter( AnalyticsEvent.BED ).addTag( Tag.REASON, params ) );
                        moduleCommand = "";
                        moduleUri = null;
                		return;
                	}
                	else
                	{// bed not found
	                    ToastUtils.showToast( this, getString( R.string.scm_notification_bednotfound )+" "+unit+"/"+bedName );
	                    finish();
	                    return;
                	}
            }
            else
            {
                ViewUtils.logVerbose("onServiceBound: command=", moduleCommand, "SCMActivity");
                // The command "-1" always ends the activity with a toast. Any other command is
                // compared, ignoring case, against bed info ids.
                if (moduleCommand.equalsIgnoreCase("-1"))
                {
                    moduleCommand = "";
                    ToastUtils.showToast(this, getString( R.string.scm_notification_nobedfound ));
                    finish();
                    return;
                }

                for (Bed b : scmModule.bedList)
                    if (moduleCommand.equalsIgnoreCase( b.item.bed.id ))
                    {
                        bed = b;
                        break;
                    }
            }

            // Shared exit for the URI and command paths. It opens the bed, at the requested page
            // when that page is above 0, records the event and clears the launch input.
            if (bed != null)
            {
                if (showTabPage > 0)
                    showBedDetailAtPage( bed, showTabPage );
                else
                    showBedDetail( bed );
                EventRecorder.recordEvent( new AnalyticsCounter( AnalyticsEvent.BED ).addTag( Tag.REASON, params ) );
                moduleCommand = "";
                moduleUri = null;
                return;
            }

            if (moduleUri != null)
                Logger2.warn("SCMActivity", String.format("onServiceBound: WARN: bed not found! uri=%s", moduleUri));
            else
                ViewUtils.logWarn("onServiceBound: WARN: bed not found! command=", moduleCommand, "SCMActivity");

            // With no match, the bed already selected in the module is opened. If nothing is
            // selected, a generic error toast is shown and the activity finishes.
            if (scmModule.hasSelectedItem())
            {
                bed = scmModule.currentBed();
                if (bed != null)
                {
                    showBedDetail( bed );
                    EventRecorder.recordEvent( new AnalyticsCounter( AnalyticsEvent.BED ).addTag( Tag.REASON, params ) );
                    moduleCommand = "";
                }
                else
                {
                    moduleCommand = "";
                    ToastUtils.showToast(this, getString( R.string.scm_notification_genericerror ));
                    finish();
                }
            }
            else
            {
                moduleCommand = "";
                ToastUtils.showToast(this, getString( R.string.scm_notification_genericerror ));
                finish();
            }
        }
    }

    /**
     * Returns a new map with the waveform module's sort order entries, or an empty map when either
     * module is missing. Callers never get null or the module's own map.
     */
    public final HashMap<String, Integer> getWaveformSortingList()
    {
        if (scmModule == null)
        {
            Locale.getDefault();
            Logger2.warn("SCMActivity", String.format("getWaveformSortingList: WARN: module is null"));
            return new HashMap<>();
        }

        WaveformModule module = ((WaveformModule)scmModule.serviceHolder.getModule("Waveform"));

        if (module != null)
            return new HashMap<>( module.sortOrder );
        else
            Logger2.error("SCMModule", "startWaveforms: waveform module not available!");
        return new HashMap<>();
    }

    @Override
    public final void showCommandResult(ExtraItemSet extraItemSet, ErrorInfo err)
    {
        // err is cast to ServerError, so only a ServerError or null may reach this method. Only a
        // visible SnapshotFragment receives the result.
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof SnapshotFragment)
                    if (fragment.isVisible())
                        ((SnapshotFragment) fragment).showCommandResult(extraItemSet, (ServerError) err);
    }

    @Override
    public final void onReconnecting()
    {
        // Rebuilds the navigation controller just as onServiceBound does, including the bed filter
        // taken from a non-blank command. It dereferences scmModule, so it needs a bound module.
        navState = scmModule.loadNavigationConfiguration();
        if (bottomNavController != null)
        {
            bottomNavController.dismissPopupMenu();
            bottomNavController.clearMenu();
        }
        bottomNavController = new BottomNavMenuController( this, R.id.menu, bottomNavBar, serviceHelper, navState )
              .buildMenu();
        if (moduleCommand != null)
            // a command with some non-blank content is set as filter
            if (!moduleCommand.codePoints().allMatch(Character::isWhitespace))
                if (bottomNavController != null)
                    bottomNavController.setBedFilter( moduleCommand );
    }

    /**
     * Same rules as getWaveformSortingList, applied to the display styles.
     */
    public final HashMap<String, DisplayStyle> getWaveformTheme()
    {
        if (scmModule == null)
        {
            Locale.getDefault();
            Logger2.warn("SCMActivity", String.format("getWaveformTheme: WARN: module is null"));
            return new HashMap<>();
        }

        WaveformModule module = ((WaveformModule)scmModule.serviceHolder.getModule("Waveform"));

        if (module != null)
            return new HashMap<>( module.displayStyles );
        else
            Logger2.error("SCMModule", "startWaveforms: waveform module not available!");
        return new HashMap<>();
    }

    /**
     * For each list fragment present, the fragment is removed and the whole back stack is then
     * popped from its first entry inclusive. Each reference is cleared so the next show call
     * creates a fresh fragment.
     */
    public final void removeListFragments()
    {
        if (myPatientsFragment != null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // commit throws IllegalStateException once the activity state has been saved, and the
            // fallback then commits with state loss allowed. The same pattern guards every
            // transaction in this activity.
            try
            {
                fragmentManager.beginTransaction().remove( myPatientsFragment ).commit();
            }
            catch (IllegalStateException e)
            {
                fragmentManager.beginTransaction().remove( myPatientsFragment ).commitAllowingStateLoss();
                Logger2.info("SCMActivity", "State loss removing my patients fragment!");
            }
            FragmentManager fragManager = getSupportFragmentManager();
            if (fragManager.getBackStackEntryCount() > 0)
                fragManager.popBackStack( fragManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE );
            myPatientsFragment = null;
        }
        if (allPatientsFragment != null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            try
            {
                fragmentManager.beginTransaction().remove( allPatientsFragment ).commit();
            }
            catch (IllegalStateException e)
            {
                fragmentManager.beginTransaction().remove( allPatientsFragment ).commitAllowingStateLoss();
                Logger2.info("SCMActivity", "State loss removing all patients fragment!");
            }
            FragmentManager fragManager = getSupportFragmentManager();
            if (fragManager.getBackStackEntryCount() > 0)
                fragManager.popBackStack( fragManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE );
            allPatientsFragment = null;
        }
    }

    /**
     * Sends one GetEvents request. Nothing is sent when the module is unbound, a request is
     * already pending or the bed is null. A pending request blocks the next one until
     * showSearchResults clears the flag.
     */
    public final void requestEventsPage(Bed currentBed, Device currentDevice, int page)
    {
        if (scmModule == null)
        {
            Locale.getDefault();
            Logger2.warn("SCMActivity", String.format("requestEventsPage: WARN: module is null"));
            return;
        }

        if (eventsRequestBusy)
        {
            Logger2.warn( "SCMActivity", String.format(Locale.getDefault(), "requestEventsPage: WARN: already requesting events for objDevice=%s, page=%d", currentDevice, page) );
            return;
        }
        if (currentBed == null)
        {
            Logger2.warn( "SCMActivity", String.format(Locale.getDefault(), "requestEventsPage: WARN: invalid/null bed!! objDevice=%s, page=%d", currentDevice, page) );
            return;
        }

        eventsRequestBusy = true;
        eventsDevice = currentDevice;

        eventsPage = page;
        Logger2.verbose("SCMActivity", String.format(Locale.getDefault(), "requestEventsPage: busy=%s, page=%d, objDevice=%s, objBed=%s", eventsRequestBusy, page, currentDevice, currentBed));

        ModuleBase module = scmModule;
        int requestPage = eventsPage;
        Logger2.verbose("SCMModule", String.format("getDeviceEventsHistory: page=%d, bed=%s, device=%s", requestPage, currentBed, currentDevice));
        DGMService service = (DGMService) module.serviceHolder.holder;
        String model = "";
        // Serial is the device id, or "" when there is no device or no id. Model is filled from
        // the device name the same way.
        String serial = currentDevice != null && currentDevice.getDeviceId() != null ? currentDevice.getDeviceId() : "";
        if (currentDevice != null)
        {
            String deviceModel = currentDevice.name;
            if (deviceModel != null)
                model = deviceModel;
        }
        // Model and Serial go inside CDATA sections so their text cannot break the XML. For page 2
        // of a bed with no patient and no device the body carries Page 2, empty Model and Serial,
        // and PatientID "0".
        service.sendMessage(String.format(Locale.getDefault(),
              "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><GetEvents><BedID>%s</BedID><Page>%d</Page><Model><![CDATA[%s]]></Model><Serial><![CDATA[%s]]></Serial><PatientID>%s</PatientID></GetEvents></Body></MobileMessage>",
              "SMARTCENTRALMOBILE", "FenneLiaMobileManager", "GetEvents_RQ", currentBed.item.bed.id, requestPage, model,
              serial, currentBed.hasPatient() ? currentBed.item.patient.id : "0"));
    }

    public final void showAllPatients()
    {
        // The back stack is emptied first, so the grid becomes its bottom entry.
        removeListFragments();
        FragmentManager fragmentManager = getSupportFragmentManager();
        allPatientsFragment = new BedGridFragment();
        try
        {
            fragmentManager.beginTransaction().replace( R.id.fragment, allPatientsFragment, "SCMAllPatients" )
                    .addToBackStack( null ).commit();
        }
        catch (IllegalStateException e)
        {
            fragmentManager.beginTransaction().replace( R.id.fragment, allPatientsFragment, "SCMAllPatients" )
                    .addToBackStack( null ).commitAllowingStateLoss();
            Logger2.info("SCMActivity", "Main fragment all patients: state loss!");
        }
    }

    @Override
    public final void showProgress()
    {
        for (Fragment fragment : getFragments2())
            if (fragment instanceof FenneLiaView && fragment.isVisible())
                ((FenneLiaView) fragment).showProgress();
    }

    @Override
    public final void showNotes(final ArrayList notes)
    {
        // Posts the notes to the UI thread through ListNotifier. showItems uses the same class
        // with a different last argument.
        runOnUiThread(new ListNotifier(this, notes, 0));
    }

    /** Empties the alarm, warning and event lists of the bed shown before, if any. */
    private void clearBedDetailLists()
    {
        if (bedDetailFragment != null && bedDetailFragment.currentBed != null)
        {
            bedDetailFragment.currentBed.alarms.clear();
            bedDetailFragment.currentBed.warnings.clear();
            bedDetailFragment.currentBed.events.clear();
        }
    }

    /**
     * Switches monitoring to this bed and shows its device list. The whole method does nothing
     * when the module is not bound.
     */
    public final void showBedDetail(Bed bed)
    {
        Logger2.verbose("SCMActivity", "startDetailFragment: " + bed);

        if (scmModule != null)
        {
            clearBedDetailLists();

            // Any running acquisition is stopped before monitoring starts for the new bed.
            if (scmModule.acquiring)
                scmModule.stopMonitor();
            scmModule.startMonitor(bed);

            // The new bed's lists start empty, and the module's selected bed is set before the
            // fragment is created.
            bed.alarms.clear();
            bed.warnings.clear();
            bed.events.clear();
            scmModule.setBed(bed.item.bed);
            FragmentManager fragmentManager = getSupportFragmentManager();
            bedDetailFragment = new DeviceListFragment();
            bedDetailFragment.setBed(bed);

            // The bed filter takes the bed id. The patient filter is set only when the bed has a
            // patient.
            if (bottomNavController != null)
            {
                bottomNavController.setBedFilter( bed.getBedId() );
                if (bed.hasPatient())
                    bottomNavController.setPatientFilter(bed.getPatientId());
            }

            try
            {
                fragmentManager.beginTransaction().replace( R.id.fragment, bedDetailFragment, "BedDetail" )
                        .addToBackStack( null ).commit();
            }
            catch (IllegalStateException e)
            {
                fragmentManager.beginTransaction().replace( R.id.fragment, bedDetailFragment, "BedDetail" )
                        .addToBackStack( null ).commitAllowingStateLoss();
                Logger2.info("SCMActivity", "startDetailFragment: Bed fragment: state loss!");
            }
        }
    }

    /**
     * Notifies whichever adapter matches the current view mode; both show the fragment's visible
     * devices, which updateDevicesList then refreshes in place.
     */
    @Override
    public final void refresh()
    {
        for (Fragment fragment : getFragments2())
        {
            if (fragment instanceof DeviceListFragment && fragment.isVisible())
            {
                DeviceListFragment deviceListFragment = (DeviceListFragment) fragment;
                // normalViewMode picks which of the two adapters gets notified, and
                // updateDevicesList runs after either one.
                if (deviceListFragment.normalViewMode)
                {
                    deviceListFragment.normalAdapter.notifyDataSetChanged();
                }
                else
                {
                    deviceListFragment.allDevicesAdapter.notifyDataSetChanged();
                }
                deviceListFragment.updateDevicesList();
            }
        }
    }

    /**
     * Same as showBedDetail, except that the fragment opens at the given page.
     */
    public final void showBedDetailAtPage(Bed bed, Integer page)
    {
        Logger2.verbose("SCMActivity", "startDetailFragment: " + bed);

        if (scmModule != null)
        {
            clearBedDetailLists();

            if (scmModule.acquiring)
                scmModule.stopMonitor();
            scmModule.startMonitor(bed);

            bed.alarms.clear();
            bed.warnings.clear();
            bed.events.clear();
            scmModule.setBed(bed.item.bed);
            FragmentManager fragmentManager = getSupportFragmentManager();
            bedDetailFragment = new DeviceListFragment();
            bedDetailFragment.setBed(bed);
            // The only difference from showBedDetail: the requested page is stored as the
            // fragment's pendingAction.
            bedDetailFragment.pendingAction = page;

            if (bottomNavController != null)
            {
                bottomNavController.setBedFilter( bed.getBedId() );
                if (bed.hasPatient())
                    bottomNavController.setPatientFilter(bed.getPatientId());
            }

            try
            {
                fragmentManager.beginTransaction().replace( R.id.fragment, bedDetailFragment, "BedDetail" )
                        .addToBackStack( null ).commit();
            }
            catch (IllegalStateException e)
            {
                fragmentManager.beginTransaction().replace( R.id.fragment, bedDetailFragment, "BedDetail" )
                        .addToBackStack( null ).commitAllowingStateLoss();
                Logger2.info("SCMActivity", "startDetailFragment: Bed fragment: state loss!");
            }
        }
    }

    public final void showMyPatients()
    {
        // Shows the bed grid instead of the patients list when every domain bed has a patient and
        // bed cards are enabled. An empty bed list counts as all occupied.
        DomainModule domain = (DomainModule)serviceHelper.service.moduleRegistry.getModule("Domain");
        if (scmModule != null)
        {
            boolean allOccupied = true;
            // Unchecked cast: the domain's beds are taken to be BedInfo entries. A null or empty
            // patientId ends the scan early.
            for (BedInfo bed : (ArrayList<BedInfo>) domain.beds)
            {
                if (bed.patientId == null || bed.patientId.isEmpty())
                {
                    allOccupied = false;
                    break;
                }
            }
            if (allOccupied)
            {
                if (scmModule.settings.showBedCards)
                {
                    showAllPatients();
                    return;
                }
            }
        }

        removeListFragments();
        FragmentManager fragmentManager = getSupportFragmentManager();
        myPatientsFragment = new PatientsFragment();
        myPatientsFragment.setDomainModule(domain);
        // Monitoring of all beds starts only when the user preferences pass the version check, and
        // that call dereferences scmModule.
        if (userPrefs.isAtLeast("11.0.0"))
            scmModule.startMonitorAll();

        try
        {
            fragmentManager.beginTransaction().replace( R.id.fragment, myPatientsFragment, "SCMMyPatients" )
                    .addToBackStack( null ).commit();
        }
        catch (IllegalStateException e)
        {
            fragmentManager.beginTransaction().replace( R.id.fragment, myPatientsFragment, "SCMMyPatients" )
                    .addToBackStack( null ).commitAllowingStateLoss();
            Logger2.info("SCMActivity", "Main fragment my patients: state loss!");
        }
    }

    public final void showSnapshot(Bed bed, DeviceEvent snapshot)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The limits are parsed again for each snapshot and kept in itemList. Unlike the bed
        // methods, this one has no test for an unbound module.
        itemList = scmModule.parseWaveformLimits();
        snapshotFragment = new SnapshotFragment();
        snapshotFragment.waveformsLimits = itemList;
        snapshotFragment.setBed(bed);
        snapshotFragment.snapshot = snapshot;

        try
        {
            fragmentManager.beginTransaction().replace( R.id.fragment, snapshotFragment, "SnapshotFrag" )
                    .addToBackStack( null ).commit();
        }
        catch (IllegalStateException e)
        {
            fragmentManager.beginTransaction().replace( R.id.fragment, snapshotFragment, "SnapshotFrag" )
                    .addToBackStack( null ).commitAllowingStateLoss();
            Logger2.info("SCMActivity", "Snapshot fragment: state loss!");
        }
    }

    public final void showWaveform(Bed bed)
    {
        // Returns early when a waveform fragment is already visible, so repeated calls do not
        // stack duplicate entries.
        Fragment currentFrag = getVisibleFragment();
        if (currentFrag instanceof WaveformFragment)
            return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        itemList = scmModule.parseWaveformLimits();
        waveformFragment = new WaveformFragment();
        waveformFragment.waveformList = itemList;
        waveformFragment.setBed(bed);

        try
        {
            fragmentManager.beginTransaction().replace( R.id.fragment, waveformFragment, "WaveformFrag" )
                    .addToBackStack( null ).commit();
        }
        catch (IllegalStateException e)
        {
            fragmentManager.beginTransaction().replace( R.id.fragment, waveformFragment, "WaveformFrag" )
                    .addToBackStack( null ).commitAllowingStateLoss();
            Logger2.info("SCMActivity", "Device history fragment: state loss!");
        }
    }

    @Override
    public final void showServerError(final ServerError err)
    {
        Logger2.verbose("SCMActivity", "onSCMBedsStatusReceived: error=" + err);
        // Every attached BaseSCMFragment receives the status result, visible or not.
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof BaseSCMFragment)
                    ((BaseSCMFragment) fragment).onBedsStatusReceived(err);
    }

    public final void updateDisLabel()
    {
        TextView textView = findViewById( R.id.textViewDISLabel );
        if (textView != null)
        {
            // A missing or empty "DISLabel" preference shows the disconnected text and returns
            // before any visibility or tint change.
            String disLabel = ((SharedPreferences) AppPreferences.getInstance( this ).holder).getString("DISLabel", "");
            if (disLabel == null || disLabel.isEmpty())
            {
                textView.setText( getString(R.string.dgm_label_disconnected) );
                return;
            }

            textView.setVisibility( View.VISIBLE );
            textView.setText( ((SharedPreferences) AppPreferences.getInstance( this ).holder).getString("DISLabel", ""));

            // The green tint is applied only under that theme and is never removed here.
            if (QuareriaSettings.getInstance(getApplicationContext()).duhTheme)
                disLabelContainer.setBackgroundTintList(getResources().getColorStateList(R.color.duhGreen));
        }
        else
            Logger2.warn("SCMActivity", "onDISLabelChange: WARN! TextView not found!");
    }

    @Override
    public final void onAcquisitionUpdate(ServerError err, Bed bed, Device device, ArrayList list)
    {
        Logger2.verbose("SCMActivity", "onSCMAcquisitionUpdate");
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    ((FenneLiaView) fragment).onAcquisitionUpdate(err, bed, device, list);
    }

    @Override
    public final void onSCMStatusChanged()
    {
        for (Fragment fragment : getFragments2())
            if (fragment instanceof FenneLiaView && fragment.isVisible())
                ((FenneLiaView) fragment).onSCMStatusChanged();
    }

    @Override
    public final void onAnonymizeStatusChange(boolean status)
    {
        // Base handling runs first. After that, only visible BaseSCMFragments are told.
        super.onAnonymizeStatusChange( status );
        for (Fragment fragment : getFragments2())
        {
            if (fragment != null)
                if (fragment instanceof BaseSCMFragment && fragment.isVisible())
                {
                    ((BaseSCMFragment) fragment).onAnonymizeStatusChange(status);
                }
        }
    }

    @Override
    public final void handleRequest(AlarmListResponse data, ServerError err)
    {
        // Only visible fragments that implement RequestHandler receive the reply.
        Logger2.verbose("SCMActivity", "onRemoveTechnicalAlarms: err=" + err + ", data=" + data);
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof RequestHandler)
                    if (fragment.isVisible())
                        ((RequestHandler) fragment).handleRequest(data, err);
    }

    @Override
    public final void addDevices(ErrorInfo err, ArrayList list)
    {
        // All three device-list callbacks post a FragmentNotifier to the UI thread, and each
        // passes a different last argument.
        runOnUiThread(new FragmentNotifier(this, list, err, 0));
    }

    @Override
    public final void onPatientFormatChange() {
        super.onPatientFormatChange();
        for (Fragment fragment : getFragments2())
        {
            if (fragment != null)
            	if (fragment instanceof BaseSCMFragment && fragment.isVisible() && !anonymized)
            	{
                    BaseSCMFragment fragSCM = ((BaseSCMFragment)fragment);
                    if (fragSCM.anonymizer != null && fragSCM.currentBed != null)
                    {
                        if (fragSCM.activity.serviceHelper.service.isAnonymized())
                            fragSCM.anonymizer.showItem( fragSCM.currentBed.item, fragSCM.activity.serviceHelper.service.isAnonymized() );
                        else
                            fragSCM.anonymizer.showPatient( fragSCM.getContext(), fragSCM.activity.patientFormat, fragSCM.currentBed );
                    }
            	}
        }
    }

    @Override
    public final void onShowDISLabelChange(boolean status)
    {
        super.onShowDISLabelChange( status );
        // disLabelContainer is used without a test, so this relies on onCreate having found the
        // layout.
        if (status)
        {
            disLabelContainer.setVisibility( View.VISIBLE );
            updateDisLabel();
        }
        else
            disLabelContainer.setVisibility( View.GONE );
    }

    public final void onSCMOptShowExpandedDevice(boolean state)
    {
        // Only the normal adapter of a visible device list is changed. The all-devices adapter is
        // left as it is.
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof DeviceListFragment && fragment.isVisible() && ((DeviceListFragment) fragment).normalAdapter != null)
                {
                    // The device list redraws its rows expanded or compact.
                    ((DeviceListFragment) fragment).normalAdapter.setExpanded(state);
                    ((DeviceListFragment) fragment).normalAdapter.notifyDataSetChanged();
                }
    }

    @Override
    public final void showSearchResults(final ServerError err, final List events)
    {
        Logger2.verbose("SCMActivity", "onSCMDeviceEvents");
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    ((FenneLiaView) fragment).showSearchResults(err, events);
        // The flag is cleared only after all fragments have been called, so a fragment that asks
        // for the next page from inside this callback is still refused as busy.
        eventsRequestBusy = false;
    }

    @Override
    public final void hideProgress()
    {
        for (Fragment fragment : getFragments2())
            if (fragment instanceof FenneLiaView && fragment.isVisible())
                ((FenneLiaView) fragment).hideProgress();
    }

    @Override
    public final void onDISLabelChange()
    {
        super.onDISLabelChange();
        updateDisLabel();
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item)
    {
        // The logout item also finishes this activity, and the method returns true for every item.
        super.onNavigationItemSelected(item);

        if (item.getItemId() == R.id.logout_item)
            finish();

        return true;
    }

    @Override
    public final void onError(final String patientID)
    {
        // Only visible FenneLiaView fragments receive the patient id.
        Logger2.verbose("SCMActivity", "onPatientEdited: patientID=" + patientID);
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    if (fragment.isVisible())
                        ((FenneLiaView) fragment).onError(patientID);
    }

    @Override
    public final void updateDevices(ErrorInfo err, ArrayList list)
    {
        runOnUiThread(new FragmentNotifier(this, list, err, 1));
    }

    @Override
    public final void showDataMap(HashMap gridMap)
    {
        Logger2.verbose("SCMActivity", "onSCMWaveformsDeviceFormatString");
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    ((FenneLiaView) fragment).showDataMap(gridMap);
    }

    public final void callSystemBack()
    {
        // While this callback is disabled, the dispatcher passes the press to the next enabled
        // callback or to the default back handling rather than back into this activity's own
        // handler. It is re-enabled at once afterwards.
        backPressCallback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        backPressCallback.setEnabled( true );
    }

    public final void onPatientsChanged()
    {
        // Only a visible patients list reloads.
        for (Fragment fragment : getFragments2())
            if (fragment instanceof PatientsFragment && fragment.isVisible())
                ((PatientsFragment) fragment).refreshPatientsList();
    }

    @Override
    public final void onModuleLoaded(BedInfo bed)
    {
        Logger2.verbose("SCMActivity", "onBedInfoUpdate: bed=" + bed);
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    if (fragment.isVisible())
                        ((FenneLiaView) fragment).onModuleLoaded(bed);
    }

    @Override
    public final void handleAlarms(AddTechnicalAlarmsRequest data, ServerError err)
    {
        Logger2.verbose("SCMActivity", "onAddTechnicalAlarms: err=" + err + ", data=" + data);
        // Only visible fragments that implement RequestHandler receive the technical alarms.
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof RequestHandler)
                    if (fragment.isVisible())
                        ((RequestHandler) fragment).handleAlarms(data, err);
    }

    @Override
    public final void clearList()
    {
        // Only logs. Fragments receive clearList from onBootstrapCompleted instead.
        Logger2.verbose("SCMActivity", "onSCMBootstrapCompleted");
    }

    @Override
    public final void showVitalsMap(final HashMap devs)
    {
        Logger2.verbose("SCMActivity", "onSCMWaveformTheme");
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    ((FenneLiaView) fragment).showVitalsMap(devs);
    }

    @Override
    public final void onLogout(ErrorInfo err)
    {
        // Also reached from onServiceBound when the service reports no connection. Visible SCM
        // fragments reset their content.
        super.onLogout(err);
        if (bottomNavController != null)
            bottomNavController.dismissPopupMenu();
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof BaseSCMFragment && fragment.isVisible())
                    ((BaseSCMFragment) fragment).onReset();
    }

    @Override
    public final void showItems(final ArrayList list)
    {
        runOnUiThread(new ListNotifier(this, list, 1));
    }

    @Override
    public final void showPatientVitals(Session dataSet, ErrorInfo err)
    {
        runOnUiThread(new DispatchRunnable(this, dataSet, err));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // The lifecycle tracker is registered before super.onCreate runs.
        EventRecorder.trackEntry( new ActivityLifecycleTracker( this, 2 ));

        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_base_module );
        setupNavigationDrawer();
        setupModuleActionBar();
        setupDrawerToggle();

        backPressCallback = new ActivityBackHandler( this, 2 );
        getOnBackPressedDispatcher().addCallback( this, backPressCallback );

        // The bundle is tried first. Command and URI extras are read only when it yields nothing,
        // and the URI only when no command extra exists.
        if (getIntent() != null)
            launchParams = DGMBaseModuleActivity.parsePatientBedBundle( getIntent() );

        if (launchParams == null)
            if (getIntent() != null)
                if (getIntent().getExtras() != null)
                {
                    this.setModuleActivityName(getIntent().getExtras().getString("ModuleName"));
                    moduleCommand = getIntent().getExtras().getString("ModuleCommand");
                    if (moduleCommand == null)
                        // alternative "extra" for deep linking URIs
                        moduleUri = getIntent().getExtras().getParcelable("ModuleUri");
                }
        ViewUtils.logDebug("onCreate: strCommand=", moduleCommand, "SCMActivity");
        // The title screen is placed without a back stack entry and only when there is no command
        // or URI. A bundle launch therefore still gets it, because moduleCommand keeps its ""
        // default.
        if ((moduleCommand == null || moduleCommand.isEmpty()) && moduleUri == null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            TitleFragment fragment = new TitleFragment();
            try
            {
                fragmentManager.beginTransaction().replace( R.id.fragment, fragment, "SCMHome" ).commit();
            }
            catch (IllegalStateException e)
            {
                fragmentManager.beginTransaction().replace( R.id.fragment, fragment, "SCMHome" ).commitAllowingStateLoss();
                Logger2.info("SCMActivity", "Home fragment: state loss!");
            }
        }

        disLabelContainer                   = findViewById( R.id.layoutDISLabel );

        bottomNavBar                        = findViewById( R.id.bottom_nav_bar );

        // The alarm bar sits over the content root. Its margin follows the wide-screen check, it
        // adapts to a display cutout when one is configured, and it starts with its alarms reset.
        barView = new UMSBarView( findViewById( android.R.id.content ), 0, new FileTypeResolver(17));
        boolean wideScreen = MotionUtils.isWideScreen(this);
        barView.applyMargin( wideScreen );

        if (deviceNotchHelper != null)
            if (deviceNotchHelper.isConfigurationAvailable())
            {
                EvveTia evveTia = (EvveTia) deviceNotchHelper.holder;
                barView.adaptToNotch(
                      (Rect) evveTia.cutOutRect,
                      (ArrayList) evveTia.delegate );
            }

        if ((QuareriaSettings.getInstance(getApplicationContext()).duhTheme))
            barView.hideContainerView();
        else
            barView.showContainerView();

        barView.resetAlarms();
        barView.setMode(1);
        barView.setAlarmImageViewListener(new AlarmImageClickListener(10, this));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate( R.menu.menu_scm, menu );
        tintMenuIcons(menu);
        return true;
    }

    @Override
    public final void onDestroy()
    {
        // The popup is closed before the activity is torn down.
        if (bottomNavController != null)
            bottomNavController.dismissPopupMenu();

        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        Logger2.verbose("SCMActivity", "onOptionsItemSelected");

        // The settings item opens the setup screen, and the base class still handles the item
        // afterwards.
        if (item.getItemId() == R.id.action_settings)
            MyPatientsActivity.openSetupScreen(this);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause()
    {
        // Stops acquisition and waveforms and detaches every listener that onServiceBound
        // attached. scmModule stays null until the next onServiceBound, so the guarded methods do
        // nothing in between.
        if (scmModule != null)
        {
            ViewUtils.logVerboseFlag("onPause: isAcquiring=", "SCMActivity", scmModule.acquiring);
            if (scmModule.acquiring)
                scmModule.stopMonitor();
            if (scmModule.waveformAcquiring)
            {
                scmModule.stopWaveforms(scmModule.waveformBedId);
                // The waveform fragment is dismissed only when waveforms were running.
                if (waveformFragment != null)
                    waveformFragment.dismiss();
            }
            WebCamModule webCam = (WebCamModule)scmModule.serviceHolder.getModule("WebCam");
            if (webCam != null)
                webCam.listener7 = null;

            scmModule.listener4 = null;
            scmModule.domainInfo = null;
            scmModule = null;
        }
        if (communicationModule != null)
            communicationModule.unsubscribeFromAlarmEvents(this);
        super.onPause();
    }

    @Override
    public final void showCount(int SoundConfigValue)
    {
        Logger2.verbose("SCMActivity", String.format(Locale.getDefault(),
              "onSCMOptSoundRepetitionChange: SoundConfigValue=%d", SoundConfigValue));
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    ((FenneLiaView) fragment).showCount(SoundConfigValue);
    }

    @Override
    public final void onShareModeChange(String profile)
    {
        super.onShareModeChange(profile);
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof DeviceListFragment && fragment.isVisible())
                    ((DeviceListFragment) fragment).updateActionItems();
    }

    @Override
    public final void showReadings(final ArrayList list)
    {
        Logger2.verbose("SCMActivity", "onSCMWaveformsDeviceFormatString");
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    ((FenneLiaView) fragment).showReadings(list);
    }

    @Override
    public final void updateList(ErrorInfo err, ArrayList list)
    {
        runOnUiThread(new FragmentNotifier(this, list, err, 2));
    }

    @Override
    public final void setSelectedIndex(int columns)
    {
        Logger2.verbose("SCMActivity", String.format(Locale.getDefault(), "onGridColumnChange: columns=%d", columns));
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    ((FenneLiaView) fragment).setSelectedIndex(columns);
    }

    @Override
    public final void setSaving(boolean boolOptLowPriorityAlarmSound)
    {
        Logger2.verbose("SCMActivity", "onSCMOptLowPriorityAlarmSoundChange");
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    ((FenneLiaView) fragment).setSaving(boolOptLowPriorityAlarmSound);
    }

    @Override
    public final void showPatientName(final String message)
    {
        runOnUiThread(new StringNotifier(this, message, 1));
    }

    @Override
    public final void onBootstrapCompleted()
    {
        super.onBootstrapCompleted();

        Logger2.verbose("SCMActivity", "onBootstrapCompleted");
        // The bootstrap completion reaches every attached FenneLiaView fragment as clearList.
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    ((FenneLiaView) fragment).clearList();
    }

    @Override
    public final void updateDeviceStatus(final ServerError err)
    {
        Logger2.verbose("SCMActivity", "onSCMMonitorStarted: error=" + err);
        for (Fragment fragment : getFragments2())
            if (fragment != null)
                if (fragment instanceof FenneLiaView)
                    ((FenneLiaView) fragment).updateDeviceStatus(err);
    }

    @Override
    public final void setReadOnly(boolean readOnly)
    {
        // Posted to the UI thread through MediaProgressRunnable.
        runOnUiThread(new MediaProgressRunnable(this, readOnly, 1));
    }

    @Override
    public final void dismissDialog()
    {
        for (Fragment fragment : getFragments2())
            if (fragment instanceof FenneLiaView && fragment.isVisible())
                ((FenneLiaView) fragment).dismissDialog();
    }

    @Override
    public final void setButtonsEnabled(boolean enabled)
    {
        for (Fragment fragment : getFragments2())
            if (fragment instanceof FenneLiaView && fragment.isVisible())
                ((FenneLiaView) fragment).setButtonsEnabled(enabled);
    }

    @Override
    public final void showDevices(ArrayList devices, ServerError error)
    {
        // Delegates, so only a visible SnapshotFragment receives the devices.
        onSCMImageListReceived(devices, error);
    }

    @Override
    public final void onAcquisitionResult(DeviceEvent event, String nModule, String nPort, ServerError e)
    {
        // instanceof rejects null, so these loops need no separate null test.
        for (Fragment fragment : getFragments2())
            if (fragment instanceof FenneLiaView && fragment.isVisible())
                ((FenneLiaView) fragment).onAcquisitionResult(event, nModule, nPort, e);
    }

    @Override
    public final void showDeviceDetails(AlarmEvent message, ErrorInfo info)
    {
        for (Fragment fragment : getFragments2())
            if (fragment instanceof FenneLiaView && fragment.isVisible())
                ((FenneLiaView) fragment).showDeviceDetails(message, info);
    }

    @Override
    public final void onSCMSnapshotWaveform(Object waveform, ServerError err)
    {
        for (Fragment fragment : getFragments2())
            if (fragment instanceof FenneLiaView && fragment.isVisible())
                ((FenneLiaView) fragment).onSCMSnapshotWaveform(waveform, err);
    }

    @Override
    public final void onAlarmFilterChanged(AlarmEvent alarmFilter, ErrorInfo error)
    {
        for (Fragment fragment : getFragments2())
            if (fragment instanceof FenneLiaView && fragment.isVisible())
                ((FenneLiaView) fragment).onAlarmFilterChanged(alarmFilter, error);
        // Runs after the visible fragments have been notified, and posts the warning task to the
        // UI thread.
        handleWarnings(alarmFilter, error);
    }

    @Override
    public final void onAlarmsReleased(int count)
    {
        for (Fragment fragment : getFragments2())
            if (fragment instanceof FenneLiaView && fragment.isVisible())
                ((FenneLiaView) fragment).onAlarmsReleased(count);
    }

    @Override
    public final void updateDomainStatus(int level, String name)
    {
        // The domain status reaches every attached FenneLiaView fragment, visible or not.
        for (Fragment fragment : getFragments2())
            if (fragment instanceof FenneLiaView)
                ((FenneLiaView) fragment).updateDomainStatus(level, name);
    }
}
