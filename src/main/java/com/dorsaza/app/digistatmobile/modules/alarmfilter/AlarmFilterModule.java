/*
 * Keeps the client-side copy of per-bed alarm filters and the two mobility-alarm system options,
 * and pushes every change to the subscribed listeners. After a clean bootstrap it subscribes to
 * the Domain module and sends GetAlarmFilters_RQ; onNext and onBack resend the same request.
 * Replies and server pushes arrive in receive, which stores each AlarmEvent in filtersByBed by bed
 * id, recomputes its active flag and then notifies the subscribers, each of which the code casts
 * to SCMModule. Option changes arrive in onDataUpdated and reach the subscribers the same way, and
 * reset undoes the Domain subscription.
 */
package com.dorsaza.app.digistatmobile.modules.alarmfilter;

import alarmmessages.AlarmFilterForBedResponse;
import alarmmessages.AlarmFilterListResponse;
import alarmmessages.SetAlarmFilterResponse;
import alarmmessages.SetMultipleAlarmFilterResponse;
import alarmmessages.UpdateAlarmFilterRequest;

import alarm.AlarmEvent;

import device.Bed;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper.ClinicalEventType;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import core.BedInfo;
import core.DomainActions;
import core.DomainItem;
import core.DomainItemContainer;

import app.error.ErrorInfo;

import listeners.ModuleListener;

import app.archive.Logger2;

import logging.LogHelper;

import xml.ParsedMessage;

import app.modules2.ModuleBase;

import app.prefs.AppPreferences;

import app.settings2.PropertyEntry;

import app.tasks.FenneLiaView;

import app.ui.util2.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AlarmFilterModule extends ModuleBase implements DomainActions {

    /**
     * Set from the ManageMobilityAlarms option: true only when its value is "1"
     * (case-insensitive); any other value, and an empty or missing one, leaves it false.
     */
    public boolean alarmsEnabled = false;
    /**
     * Integers parsed from the comma-separated SilenceMobilityAlarmsIntervals option, in the order
     * given; entries that fail to parse are skipped, so the list can be shorter than the option.
     */
    public final ArrayList silenceIntervals = new ArrayList();
    /**
     * Bed id to the latest AlarmEvent seen for that bed; a later put for the same id replaces the
     * earlier one, so at most one filter per bed is kept.
     */
    public final HashMap filtersByBed = new HashMap();
    
    /**
     * A filter counts as active when its duration is non-zero and its end, startTime plus
     * delayMinutes times 60, is still after the current time. Example: startTime 1000 and
     * delayMinutes 5 give an end of 1300, so it is active while the current time is below 1300.
     * The 60L keeps the product in long arithmetic, and zero minutes means off whatever startTime
     * holds.
     */
    public static boolean isFilterActive(AlarmEvent filter) {
    	return filter.delayMinutes != 0 && filter.startTime + filter.delayMinutes * 60L > FileUtils.currentTime();
    }
    
    @Override
    public final void onBootstrapCompleted(ErrorInfo error) {
        // The base bootstrap runs first; the subscription and the request below happen only when
        // no error was reported.
        super.onBootstrapCompleted(error);
        if (error == null) {
            // The reply to the request sent below is an AlarmFilterListResponse, handled in
            // receive, which rebuilds filtersByBed.
            final DomainModule domainModule = (DomainModule) serviceHolder.getModule("Domain");
            // A failed subscribe is only logged; the filter request is sent either way.
            if (domainModule != null && !domainModule.subscribe(this)) {
                Logger2.warn("AlarmFilterModule", "subscribeToDomain: subscribe failed!");
            }

            ((DGMService) serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>AlarmFilter</SourceModule><DestinationModule>AlarmFilterManager</DestinationModule><Command>GetAlarmFilters_RQ</Command><Body /></MobileMessage>");
        }
    }

    @Override
    public final void onDataUpdated(PropertyEntry systemOption) {
        // Option names are matched case-insensitively; any other option is ignored.
        if (systemOption.name.equalsIgnoreCase("ManageMobilityAlarms")) {
            if (systemOption.value != null && !systemOption.value.isEmpty()) {
                // Only "1" enables; a value such as "0" or "yes" disables.
                alarmsEnabled = systemOption.value.equalsIgnoreCase("1");
            }
            else {
                alarmsEnabled = false;
                LogHelper.logConcat("Empty sysopt: ", systemOption.name, "AlarmFilterModule");
            }
            // Every subscriber must be an SCMModule or the cast fails. Notifications and badge are
            // recomputed before the view is told whether to be read-only.
            for (ModuleListener l : (ArrayList<ModuleListener>) (ArrayList) subscriptions) {
            	// The view's read-only flag follows alarmsEnabled directly.
            	boolean readOnly = alarmsEnabled;
                ((SCMModule) l).recalculateNotifications();
                ((SCMModule) l).calculateBadge();
                BaseActivity activity = ((SCMModule) l).listener4;
                if (activity != null) {
                	((FenneLiaView) activity).setReadOnly(readOnly);
                }
            }
        } else if (systemOption.name.equalsIgnoreCase("SilenceMobilityAlarmsIntervals")) {
            // Cleared first, so a missing or empty option leaves no stale intervals behind.
            silenceIntervals.clear();
            if (systemOption.value != null && !systemOption.value.isEmpty()) {
                // Example: " 5,10,x" yields [5, 10]; "x" fails Integer.valueOf and is only logged.
                for (String s : systemOption.value.split(",")) {
                	try {
						Integer val = Integer.valueOf(s.trim());
						silenceIntervals.add(val);
					} catch (Exception e) {
						Logger2.warn("AlarmFilterModule", "Wrong sysopt data for " + systemOption.name + ": " + s);
					}
                }
            }
            else {
                Logger2.verbose("AlarmFilterModule", "Empty sysopt: " + systemOption.name);
            }
            // Views are refreshed even when the list ended up empty.
            for (ModuleListener l : (ArrayList<ModuleListener>) (ArrayList) subscriptions) {
            	BaseActivity activity = ((SCMModule) l).listener4;
            	if (activity != null) {
            		((FenneLiaView) activity).showItems(silenceIntervals);
            	}
            }
        }
    }
    
    @Override
	public final void reset() {
		super.reset();
		// Undoes the subscription made in onBootstrapCompleted.
		DomainModule domainModule = (DomainModule) serviceHolder.getModule("Domain");
        if (domainModule != null) {
            domainModule.unsubscribe(this);
        }
	}

	/**
	 * Moving forward re-requests the whole filter list; the reply replaces filtersByBed in
	 * receive.
	 */
	@Override
	public final void onNext() {
		((DGMService) serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>AlarmFilter</SourceModule><DestinationModule>AlarmFilterManager</DestinationModule><Command>GetAlarmFilters_RQ</Command><Body /></MobileMessage>");
	}

	/**
	 * This and the other DomainActions callbacks with empty bodies have no effect here.
	 */
	@Override
	public final void showMessage(String message) {
		
	}

	@Override
	public final void setTitle2(String title) {
		
	}

	@Override
	public final void clear2() {
		
	}

	@Override
	public final void setBed(BedInfo bed) {
		
	}

	/**
	 * Same request as onNext, so going back also refreshes the filters.
	 */
	@Override
	public final void onBack() {
        ((DGMService) serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>AlarmFilter</SourceModule><DestinationModule>AlarmFilterManager</DestinationModule><Command>GetAlarmFilters_RQ</Command><Body /></MobileMessage>");
	}

	@Override
	public final void setBusy(boolean b) {
		
	}

	@Override
	public final void showItem(DomainItem domainItem) {
		
	}

	@Override
	public final void updateItem(DomainItem domainItem) {
			
	}

	@Override
	public final boolean receive(ParsedMessage message) {
		Logger2.verbose("AlarmFilterModule", "onCommandReceived: " + message.getClass().getSimpleName());
        // Stays true for the five alarm-filter message types handled below and turns false for any
        // other.
        boolean handled = true;
        if (message instanceof AlarmFilterListResponse) {
            AlarmFilterListResponse resp = (AlarmFilterListResponse) message;
            ErrorInfo error = null;
            // On failure filtersByBed is left as it was; on success it is replaced wholesale, so
            // beds missing from the reply lose their stored filter.
            if (!resp.isOk()) {
                error = new ErrorInfo(resp);
            } else {
                filtersByBed.clear();
                for (AlarmEvent af : resp.alarmEvents) {
                	af.active = isFilterActive(af);
                    filtersByBed.put(af.bedId, af);
                }
            }
            for (ModuleListener l : (ArrayList<ModuleListener>) (ArrayList) subscriptions) {
            	SCMModule scm = (SCMModule) l;
            	ArrayList bedFilters = new ArrayList();
            	// On error each subscriber's view gets the error with an empty list, and its beds
            	// are not touched.
            	if (error != null) {
            		BaseActivity activity = scm.listener4;
            		if (activity != null) {
            			((FenneLiaView) activity).updateList(error, bedFilters);
            		}
            		continue;
            	}
            	// attach the known filter to each bed of the module
            	for (Bed bed : (ArrayList<Bed>) scm.bedList) {
            		// Beds with no stored filter get pendingAlarm cleared, so filters from earlier
            		// replies do not linger on them.
            		if (filtersByBed.containsKey(bed.getBedId())) {
            			bedFilters.add(bed.pendingAlarm = (AlarmEvent) filtersByBed.get(bed.getBedId()));
            			continue;
            		}
            		bed.pendingAlarm = null;
            	}
            	// The view is updated only when at least one bed of this subscriber has a filter;
            	// otherwise it keeps its previous list.
            	if (bedFilters.size() > 0) {
            		BaseActivity activity = scm.listener4;
            		if (activity != null) {
            			((FenneLiaView) activity).updateList(error, bedFilters);
            		}
            	}
            }
        }
        else if (message instanceof UpdateAlarmFilterRequest) {
        	// A server push with no status to check: the filter is stored and forwarded with a
        	// null error.
        	UpdateAlarmFilterRequest req = (UpdateAlarmFilterRequest) message;
        	req.alarmEvent.active = isFilterActive(req.alarmEvent);
            filtersByBed.put(req.alarmEvent.bedId, req.alarmEvent);
            for (ModuleListener l : (ArrayList<ModuleListener>) (ArrayList) subscriptions) {
            	((SCMModule) l).onAlarmFilterResult(req.alarmEvent, null);
            }
        }
        else if (message instanceof SetAlarmFilterResponse) {
            SetAlarmFilterResponse resp = (SetAlarmFilterResponse) message;
            ErrorInfo error = null;
            if (!resp.isOk()) {
                error = new ErrorInfo(resp);
            } else {
            	resp.alarmEvent.active = isFilterActive(resp.alarmEvent);
                filtersByBed.put(resp.alarmEvent.bedId, resp.alarmEvent);
                // Zero minutes means the filter was switched off, so the clinical log gets
                // FILTER_OFF; any other duration logs FILTER_ON, both with the bed id.
                if (resp.alarmEvent.delayMinutes == 0) {
                    DGMClinicalLogHelper.sendClinicalEvent(this,
                    		ClinicalEventType.NOTIFICATION_ALARM_FILTER_OFF,
                            "bed: " + resp.alarmEvent.bedId);
                } else {
                    DGMClinicalLogHelper.sendClinicalEvent(this,
                    		ClinicalEventType.NOTIFICATION_ALARM_FILTER_ON,
                            "bed: " + resp.alarmEvent.bedId);
                }
            }
            // Subscribers are told on success and failure alike; on failure they get the error
            // together with whatever event the response carried.
            for (ModuleListener l : (ArrayList<ModuleListener>) (ArrayList) subscriptions) {
            	((SCMModule) l).onAlarmFilterResult(resp.alarmEvent, error);
            }
        } else if (message instanceof SetMultipleAlarmFilterResponse) {
            SetMultipleAlarmFilterResponse resp = (SetMultipleAlarmFilterResponse) message;
            ErrorInfo error = null;
            if (!resp.isOk()) {
                error = new ErrorInfo(resp);
            } else {
                // Each event is stored and logged as in the single-filter case; with duplicate bed
                // ids the last one stays in filtersByBed.
                for (AlarmEvent af : resp.alarmEvents) {
                	af.active = isFilterActive(af);
                    filtersByBed.put(af.bedId, af);
                    if (af.delayMinutes == 0) {
                        DGMClinicalLogHelper.sendClinicalEvent(this,
                        		ClinicalEventType.NOTIFICATION_ALARM_FILTER_OFF,
                                "bed: " + af.bedId);
                    } else {
                        DGMClinicalLogHelper.sendClinicalEvent(this,
                        		ClinicalEventType.NOTIFICATION_ALARM_FILTER_ON,
                                "bed: " + af.bedId);
                    }
                }
            }
            for (ModuleListener l : (ArrayList<ModuleListener>) (ArrayList) subscriptions) {
            	SCMModule scm = ((SCMModule) l);
            	// On failure views get the error and a null list, and no bed is changed.
            	if (error != null) {
            		BaseActivity activity = scm.listener4;
            		if (activity != null) {
            			((FenneLiaView) activity).updateList(error, null);
            		}
            		continue;
            	}
            	// Indexes this subscriber's beds by id so each returned event is matched with one
            	// lookup; events for beds it does not hold are skipped.
            	HashMap bedMap = new HashMap();
            	Iterator iter = scm.bedList.iterator();
            	while (iter.hasNext()) {
            		Bed bed = (Bed) iter.next();
            		bedMap.put(((DomainItemContainer) bed).getBedId(), bed);
            	}
    			for (AlarmEvent ae : resp.alarmEvents) {
    				if (bedMap.keySet().contains(ae.bedId)) {
    					Bed bedItem = (Bed) bedMap.get(ae.bedId);
    					bedItem.pendingAlarm = ae;
    					AppPreferences appPref = AppPreferences
								.getInstance(((DGMService) scm.serviceHolder.holder));
    					// notify only if notifications are on, the bed passes the filter and it is not muted by the alarm filter
    					if (!appPref.isAlarmNotificationsDisabled()
    							&& ((DGMService) scm.serviceHolder.holder).isAllowedByFilter(bedItem.item.bed)
    							&& (!scm.isAlarmFilterEnabled() || !bedItem.hasPendingAlarm() && bedItem.status.isAlertLevel())) {
    						// The matched bed either gets its notification refreshed with its
    						// details text and the subscriber's title or has it removed, and the
    						// badge is recomputed after each matched event.
    						scm.updateNotify(bedItem, bedItem.getDetailsText(), scm.title);
    					}
						else {
							scm.forceRemoveNotification(bedItem, scm.title);
						}
    					scm.calculateBadge();
    				}
    			}
    			// The view receives all returned events, including those for beds this subscriber
    			// does not hold.
    			BaseActivity activity = scm.listener4;
    			if (activity != null) {
    				((FenneLiaView) activity).updateList(error, resp.alarmEvents);
    			}
            }
        } else if (message instanceof AlarmFilterForBedResponse) {
            // Same store-and-forward as SetAlarmFilterResponse, but without a clinical log entry.
            AlarmFilterForBedResponse resp = (AlarmFilterForBedResponse) message;
            ErrorInfo error = null;
            if (!resp.isOk()) {
                error = new ErrorInfo(resp);
            } else {
                resp.alarmEvent.active = isFilterActive(resp.alarmEvent);
                filtersByBed.put(resp.alarmEvent.bedId, resp.alarmEvent);
            }
            for (ModuleListener l : (ArrayList<ModuleListener>) (ArrayList) subscriptions) { 
            	((SCMModule) l).onAlarmFilterResult(resp.alarmEvent, error);
            }
        }
        else {
            // Unknown message types leave all state untouched.
            handled = false;
        }
        return handled;
	}
}
