/*
 * Tracks collection status per patient: it mirrors the Domain module's patient items as GalteRel
 * entries, asks CollectManager for their statuses through XML messages sent with sendMessageAsync,
 * and merges the replies in receive. Each reply status is matched to an entry by patient reference
 * first, then by bed reference. After each merge, updateCollectCount rebuilds the badge from the
 * entries that are collecting with an active timer. Interval and duration choices live in the
 * COLLECT_PREFS preferences and in collectOptions, both created by setServiceHolder, so that
 * method has to run before onDataUpdated.
 */
package com.dorsaza.app.digistatmobile.modules.collect;

import app.archive.Logger2;
import app.collect.CLCallbackRunnable;
import app.collect.CLResultRunnable;
import app.collect.ui.CLDevicesFragment;
import app.common.Bed;
import app.counters.CounterMap;
import app.dataset.Intervals;
import xml.CommandResponse;
import xml.ParsedMessage;
import app.error.ErrorInfo;
import app.error.ServerError;
import app.messages3.CollectHolder;
import app.messages3.CollectStatusHolder;
import app.messages3.EntryList;
import app.messages3.EventHolder;
import app.messages3.FilterList;
import app.messages3.MessageBuffer;
import app.messages3.PollHolder;
import app.messages3.RequestMessage;
import app.messages3.StatusHolder;
import app.messages3.SyncHolder;
import app.modules.ModuleManager;
import app.reflect.model.BitmapSaver;
import app.settings2.PropertyEntry;
import app.tasks.ActionRunner;
import app.ui.listener.ItemActionListener;
import app.vitalsigns.dataset.DispatchTask;
import galterel.GalteRel;
import core.DomainItem;
import recordingstatus.CollectCounters;
import recordingstatus.RecordingStatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.domainstatus.DomainStatusModule;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps one GalteRel per domain item that has a patient, shows how many of them are collecting and
 * active as the module badge, and passes CollectManager replies to the attached activity on the
 * main thread.
 */
public class CLModule extends DGMBaseDomainModule implements ItemActionListener {
	/**
	 * Attached activity. When it is null, replies are still merged but their result runnables are
	 * not posted, only logged.
	 */
	public CLActivity listener3;
	/**
	 * One GalteRel per Domain item with a patient, rebuilt by initPatientsList; receive swaps the
	 * timer of matching entries for the reply's RecordingStatus.
	 */
	public ArrayList patients;
	/**
	 * Only stopMonitor clears this here, and it returns false without sending when the flag is
	 * already false.
	 */
	public boolean collecting;
	/**
	 * stopMonitor empties this monitor's beds and bedsById before dropping the reference.
	 */
	public GalteRel activeMonitor;
	/**
	 * first holds the SharedPreferences, second the intervals string and third the durations
	 * string; null until setServiceHolder.
	 */
	public Bed collectSettings;
	/**
	 * Intervals and durations parsed from collectSettings; reparsed whenever either option
	 * changes.
	 */
	public Intervals collectOptions;

	/**
	 * Starts with an empty label and a zero badge; settings and options stay null until
	 * setServiceHolder creates them.
	 */
	public CLModule() {
		super();

		this.listener3 = null;

		this.collecting = false;
		this.activeMonitor = null;

		this.collectSettings = null;
		this.collectOptions = null;

		this.setLabel("");
		this.setStatus(0);

		this.patients = new ArrayList();
	}

	@Override
	public final void onBootstrapCompleted(ErrorInfo error) {
		super.onBootstrapCompleted(error);

		if(this.isCommandPending()) {
			// The list is rebuilt before the request goes out, so the reply's statuses have
			// entries to be merged into.
			this.initPatientsList();

			DomainModule domainModule = (DomainModule) this.serviceHolder.getModule("Domain");
			if(domainModule != null && !domainModule.subscribe(this))
				Logger2.warn("CLModule", "subscribeToDomain: subscribe failed!");

			DomainStatusModule domainStatusModule = (DomainStatusModule) this.serviceHolder.getModule("DomainStatus");
			if(domainStatusModule != null && !domainStatusModule.subscribe(this))
				Logger2.warn("CLModule", "subscribeToDomainStatus: subscribe failed!");

			Logger2.verbose("CLModule", "getCollectStatus");
			DGMService dgmService = (DGMService)this.serviceHolder.holder;
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>COLLECT</SourceModule><DestinationModule>CollectManager</DestinationModule><Command>GetCollectStatus_RQ</Command><Body /></MobileMessage>";
			// The reply is handled by the EntryList branch of receive, whose log tag names the
			// GetCollectStatus reply.
			dgmService.sendMessageAsync(xml);

			this.setLabel(((DGMService)this.serviceHolder.holder).getString(2131951906));
			((DGMService)this.serviceHolder.holder).notifyModuleBadgesUpdated();
		}
	}

	@Override
	public final void onBootstrapFinished(ErrorInfo error) {
		// On success the login state then picks the path; a missing UserModule is treated as
		// logged out. On error only a toast is shown, and nothing is subscribed or requested.
		if(error == null) {
			this.onBootstrapCompleted(error);

			UserModule userModule = (UserModule) this.serviceHolder.getModule("User");
			if(userModule != null) {
				if(userModule.isLoggedIn())
					this.onLoginCompleted(error);
				else
					this.onLogout(error);
			}
			else
				this.onLogout(error);
		}
		else {
			DGMService dgmService = (DGMService)this.serviceHolder.holder;
			dgmService.showToast(dgmService.getString(2131951905));
		}
	}

	@Override
	public final void onLoginCompleted(ErrorInfo error) {
		super.onLoginCompleted(error);

		Logger2.verbose("CLModule", String.format("onLoginCompleted: error=%s", error));

		// The count is recomputed only for a successful login while a command is pending.
		if(error == null && this.isCommandPending()) {
			this.updateCollectCount();
		}
	}

	@Override
	public final void onLogout(ErrorInfo error) {
		super.onLogout(error);

		Logger2.verbose("CLModule", String.format("onLogout: error=%s", error));

		// The badge is reset whatever the error, with the same label resource used when no start
		// time is pending.
		this.setLabel(((DGMService)this.serviceHolder.holder).getString(2131951906));
		this.setStatus(0);
		((DGMService)this.serviceHolder.holder).notifyModuleBadgesUpdated();
	}

	@Override
	public final void onDataUpdated(PropertyEntry propertyEntry) {
		Logger2.verbose("CLModule", "onSystemOptionUpdate: objSysOpt=" + propertyEntry);
		String name = propertyEntry.name;
		// Only CollectIntervals and CollectDurations are handled; any other option is logged and
		// ignored. Both branches persist the value, mirror it in collectSettings, reparse
		// collectOptions and post a callback to the main looper.
		if (!name.equals("CollectIntervals")) {
			if (!name.equals("CollectDurations")) {
				Logger2.info("CLModule", "onSystemOptionUpdate: WARN: Not handled! objSysOpt=" + propertyEntry);
				return;
			}
			String durations = propertyEntry.value;
			// An empty option falls back to the default durations
			if (durations == null || durations.isEmpty()) {
				durations = "15|60|180|360|720|1440";
			}
			Bed settings = this.collectSettings;
			// apply writes asynchronously, while the in-memory copy below is updated at once, so
			// later reads see the new value straight away.
			SharedPreferences.Editor editor = ((SharedPreferences)settings.first).edit();
			editor.putString("CollectDurations", durations);
			editor.apply();
			settings.third = durations;
			this.collectOptions.parseDurations(durations);
			// Code 0 tells the callback the durations changed; the intervals branch posts 1.
			new Handler(Looper.getMainLooper()).post(new CLCallbackRunnable(this, 0));
			return;
		}
		String intervals = propertyEntry.value;
		// An empty option falls back to the default intervals
		if (intervals == null || intervals.isEmpty()) {
			intervals = "1|5|15|30|60";
		}
		Bed settings = this.collectSettings;
		SharedPreferences.Editor editor = ((SharedPreferences)settings.first).edit();
		editor.putString("CollectIntervals", intervals);
		editor.apply();
		settings.second = intervals;
		this.collectOptions.parseIntervals(intervals);
		new Handler(Looper.getMainLooper()).post(new CLCallbackRunnable(this, 1));
	}

	@Override
	public final void onStart() {
		// While a command is pending and a UserModule exists, the badge is zeroed when no start
		// time is pending and recounted otherwise; with no UserModule nothing is updated. Outside
		// a pending command it is always recounted.
		if (this.isCommandPending()) {
			UserModule userModule = (UserModule) this.serviceHolder.getModule("User");
			if (userModule != null) {
				if (!userModule.isStartTimePending()) {
					this.setStatus(0);
					this.setLabel(((DGMService) this.serviceHolder.holder).getString(2131951906));
					((DGMService) this.serviceHolder.holder).notifyModuleBadgesUpdated();
				} else {
					this.updateCollectCount();
				}
			}
		} else {
			this.updateCollectCount();
		}
	}

	@Override
	public final void reset() {
		super.reset();

		// Both subscriptions made in onBootstrapCompleted are undone; absent modules are skipped.
		DomainModule domainModule = (DomainModule)this.serviceHolder.getModule("Domain");
		if(domainModule != null)
			domainModule.unsubscribe(this);

		DomainStatusModule domainStatusModule = (DomainStatusModule)this.serviceHolder.getModule("DomainStatus");
		if(domainStatusModule != null)
			domainStatusModule.unsubscribe(this);

		// A new list replaces the old one instead of clearing it, so a reference to the earlier
		// list keeps its entries.
		this.patients = new ArrayList();
	}

	@Override
	public final void setServiceHolder(ModuleManager serviceHolder) {
		this.serviceHolder = serviceHolder;

		Context context = ((DGMService)serviceHolder.holder).getApplicationContext();
		Bed settings = new Bed(10);
		settings.second = "";
		settings.third = "";
		settings.first = context.getSharedPreferences("COLLECT_PREFS", 0);
		this.collectSettings = settings;
		settings.third = ((SharedPreferences)settings.first).getString("CollectDurations", "15|60|180|360|720|1440");
		settings.second = ((SharedPreferences)settings.first).getString("CollectIntervals", "1|5|15|30|60");

		Intervals intervals = new Intervals(2);
		// Both lists are created before parsing, since the parse calls fill them.
		intervals.intervals = new ArrayList();
		intervals.durations = new ArrayList();
		this.collectOptions = intervals;

		intervals.parseIntervals((String)this.collectSettings.second);
		this.collectOptions.parseDurations((String)this.collectSettings.third);

		this.identifier = context.getString(2131951861);
		context.getString(2131951685);
	}

	@Override
	public final void onNext() {
		Logger2.verbose("CLModule", String.format("onDomainInvalidated -- listener: %s", this.listener3));

		// Without a pending command nothing is rebuilt or sent, and super.onNext is not called
		// either.
		if(this.isCommandPending()) {
			this.initPatientsList();

			Logger2.verbose("CLModule", "refreshCollectStatus");
			DGMService dgmService = (DGMService)this.serviceHolder.holder;
			// The reply is handled by the FilterList branch of receive, whose log tag names
			// RefreshCollectStatus.
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>COLLECT</SourceModule><DestinationModule>CollectManager</DestinationModule><Command>RefreshCollectStatus_RQ</Command><Body /></MobileMessage>";
			dgmService.sendMessageAsync(xml);

			super.onNext();
		}
	}

	@Override
	public final String getDomainItemIdentifier(DomainItem domainItem) {
		// Items without a patient yield null, matching isVisibleFor and the filter in
		// initPatientsList.
		Logger2.verbose("CLModule", String.format("getDomainItemIdentifier: domainItem=%s", domainItem));

		return domainItem.hasPatient() ?
			domainItem.patient.id:
			null;
	}

	@Override
	public final boolean isVisibleFor(DomainItem domainItem) {
		Logger2.verbose("CLModule", String.format("isDomainItemSupported: domainItem=%s", domainItem));

		return domainItem.hasPatient();
	}

	public final void updateCollectCount() {
		// pendingStatus is reset here and recounted from scratch. With a pending Domain item at
		// most one entry is counted; otherwise every entry that is collecting with an active timer
		// counts. Example: three entries, two collecting with active timers and no pending item,
		// give a badge of 2 and the format label filled with 2.
		DomainModule domainModule = (DomainModule) this.serviceHolder.getModule("Domain");
		this.pendingStatus = 0;
		if(domainModule != null && domainModule.hasPendingItem()) {
			DomainItem domainItem = domainModule.pendingItem;
			// The early exit depends on the selection, found through findSelectedPatient, not on
			// the pending item itself.
			if(this.findSelectedPatient() == null) {
				this.setStatus(0);
				this.setLabel(((DGMService)this.serviceHolder.holder).getString(2131951866));
				((DGMService)this.serviceHolder.holder).notifyModuleBadgesUpdated();
				return;
			}

			// Only the first patient matching the pending item by patient or bed is counted
			Iterator patientsIterator = this.patients.iterator();
			while (patientsIterator.hasNext()) {
				GalteRel galteRel = (GalteRel) patientsIterator.next();
				DomainItem item = galteRel.item;
				if ((item.hasPatient() &&
						domainItem.hasPatient() &&
						item.getPatientId().equalsIgnoreCase(domainItem.getPatientId())) ||
					(item.hasBed() &&
						domainItem.hasBed() &&
						item.getBedId().equalsIgnoreCase(domainItem.getBedId()))
				) {
					if (galteRel.isCollecting() && galteRel.timer.isActive()) {
						this.pendingStatus++;
					}
					// The loop stops at the first match whether or not it was counted, so a later
					// duplicate match cannot add to the badge.
					break;
				}
			}
		} else {
			for (GalteRel galteRel : (ArrayList<GalteRel>) this.patients) {
				if(galteRel.isCollecting() && galteRel.timer.isActive()) {
					this.pendingStatus++;
				}
			}
		}
		this.setStatus(this.pendingStatus);
		// A zero count uses a fixed label resource; any other count fills a format resource with
		// the number.
		if (this.pendingStatus == 0) {
			this.setLabel(((DGMService)this.serviceHolder.holder).getString(2131951865));
		} else {
			String format = ((DGMService)this.serviceHolder.holder).getString(2131951867);
			this.setLabel(String.format(format, Integer.valueOf(this.pendingStatus)));
		}
		((DGMService) this.serviceHolder.holder).notifyModuleBadgesUpdated();
	}

	@Override
	public final boolean validate(String value) {
		// Null or empty passes. Otherwise the match ignores case, so "indicationsmobile" is
		// accepted and any other text is rejected.
		if(value != null && !value.isEmpty())
			return value.equalsIgnoreCase("INDICATIONSMOBILE");
		return true;
	}

	public final DomainItem getSelectedDomainItem() {
		return this.hasSelectedItem() ?
			this.selectedItem.item:
			null;
	}

	public final GalteRel findSelectedPatient() {
		// Looks up by patient ID first and falls back to the bed ID when that fails or the item
		// has no patient. The selection from updateItem is a separate GalteRel, so this returns
		// the matching entry from patients, which holds the merged status.
		GalteRel galteRel = null;

		if(!this.hasSelectedItem())
			return null;

		if(this.getSelectedDomainItem().hasPatient()) {
			ArrayList patientList = this.patients;
			galteRel = GalteRel.findByPatientId(this.getSelectedDomainItem().getPatientId(), patientList);
		}

		if(galteRel == null && this.getSelectedDomainItem().hasBed()) {
			ArrayList patientList = this.patients;
			return GalteRel.findBedById(this.getSelectedDomainItem().getBedId(), patientList);
		}

		return galteRel;
	}

	@Override
	public final void onItemAction(CounterMap counterMap, int count) {
		// Ignored when no activity is attached or the map has no patient; otherwise each visible
		// CLDevicesFragment gets the count for that patient code.
		if(this.listener3 != null && counterMap.hasPatient()) {
			BaseActivity activity = this.listener3;
			String code = counterMap.getPatientCode();
			Logger2.verbose("CLActivity", "onIndicationsUpdated");
			for (Fragment fragment : (List<Fragment>) activity.getFragments2()) {
				if (fragment != null && fragment instanceof CLDevicesFragment && fragment.isVisible()) {
					((CLDevicesFragment) fragment).updateItemStatus(count, code);
				}
			}
		}
	}

	/**
	 * When not collecting, this returns false and sends nothing. The stop request is built from
	 * the given galteRel's item, not from activeMonitor, so galteRel must not be null.
	 */
	public final boolean stopMonitor(GalteRel galteRel) {
		Logger2.verbose("CLModule", "stopMonitor");

		if(!this.collecting) {
			Logger2.warn("CLModule", "stopMonitor: WARN: was not acquiring!");
			return false;
		}

		// The flag is cleared before sending, so a failed send still leaves the module not
		// collecting.
		this.collecting = false;

		GalteRel monitor = this.activeMonitor;
		if(monitor != null) {
			monitor.bedsById = new LinkedHashMap();
			monitor.beds = new ArrayList();
		}

		this.activeMonitor = null;

		DGMService dgmService = (DGMService)this.serviceHolder.holder;
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>COLLECT</SourceModule><DestinationModule>CollectManager</DestinationModule><Command>MonitorStop_RQ</Command><Body>" + galteRel.item.toXml() + "</Body></MobileMessage>";
		// Returns whatever sendMessageAsync reports for the queued request.
		return dgmService.sendMessageAsync(xml);
	}

	/**
	 * Starts a collection for the item from now on: one sample every intervalSeconds during
	 * durationSeconds, for the patient, bed and location references of its last status.
	 */
	public final boolean setCollectStatus(GalteRel galteRel, int intervalSeconds, int durationSeconds) {
		RecordingStatus status = new RecordingStatus();
		// The three references are copied from the item's current status so the request targets
		// the same patient, bed and location.
		status.counters.startCount = galteRel.timer.counters.startCount;
		status.counters.stopCount = galteRel.timer.counters.stopCount;
		status.counters.errorCount = galteRel.timer.counters.errorCount;
		status.sequence = intervalSeconds;
		status.startTime = System.currentTimeMillis() / 1000L;
		// Example: intervalSeconds 60, durationSeconds 3600 and a clock reading of 1000 seconds
		// give startTime 1000 and stopTime 4600.
		status.stopTime = status.startTime + durationSeconds;
		RequestMessage request = new RequestMessage();
		request.payload = status;
		return ((DGMService)this.serviceHolder.holder).sendMessageAsync(request.toXml());
	}

	/** Stops the running collection of the item. */
	public final boolean stopCollectStatus(GalteRel galteRel) {
		CollectCounters id = galteRel.timer.counters;
		// startCount, stopCount and errorCount go out as PatientRef, BedRef and LocationRef, the
		// same mapping receive uses when matching replies to entries.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>COLLECT</SourceModule><DestinationModule>CollectManager</DestinationModule><Command>StopCollectStatus_RQ</Command><Body><CollectStatus><CollectStatusID><PatientRef>" + id.startCount + "</PatientRef><BedRef>" + id.stopCount + "</BedRef><LocationRef>" + id.errorCount + "</LocationRef></CollectStatusID></CollectStatus></Body></MobileMessage>";
		return ((DGMService)this.serviceHolder.holder).sendMessageAsync(xml);
	}

	@Override
	public final void onBack() {
		Logger2.verbose("CLModule", String.format("onDomainChanged -- listener: %s", this.listener3));

		// The count is taken from the current entries first; the rebuild below replaces them with
		// new GalteRel objects, so earlier statuses are not carried over until the refresh reply
		// is merged. Unlike onNext, super.onBack runs whether or not a command is pending.
		this.updateCollectCount();
		if(this.isCommandPending()) {
			this.initPatientsList();

			Logger2.verbose("CLModule", "refreshCollectStatus");
			DGMService dgmService = (DGMService)this.serviceHolder.holder;
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>COLLECT</SourceModule><DestinationModule>CollectManager</DestinationModule><Command>RefreshCollectStatus_RQ</Command><Body /></MobileMessage>";
			dgmService.sendMessageAsync(xml);
		}
		super.onBack();
	}

	@Override
	public final void showItem(DomainItem domainItem) {
		Logger2.verbose("CLModule", String.format("onDomainItemDeselected: domainItem=%s", domainItem));

		// The superclass runs first, so the recount sees the state it leaves.
		super.showItem(domainItem);
		this.updateCollectCount();
	}

	@Override
	public final void updateItem(DomainItem domainItem) {
		Logger2.verbose("CLModule", String.format("onDomainItemSelected: domainItem=%s", domainItem));

		// The selection is a new GalteRel with a fresh RecordingStatus, not an entry from
		// patients. An item without a patient clears the selection.
		if(domainItem.hasPatient()) {
			GalteRel galteRel = new GalteRel();
			galteRel.bedsById = new LinkedHashMap();
			galteRel.beds = new ArrayList();
			galteRel.timer = new RecordingStatus();
			galteRel.bedsById = new LinkedHashMap();
			galteRel.beds = new ArrayList();
			galteRel.item = domainItem;
			this.selectedItem = galteRel;
		}
		else
			this.selectedItem = null;

		this.updateCollectCount();
	}

	@Override
	public final boolean receive(ParsedMessage message) {
		Logger2.verbose("CLModule", String.format("onCommandReceived: %s", message));

		ServerError error = null;
		boolean handled;
		if (message instanceof EntryList) {
			EntryList entryList = (EntryList) message;
			ServerError listError;
			if (entryList.isSuccess()) {
				ArrayList patientList = this.patients;
				// Each status goes to the entry whose patient matches its startCount; failing
				// that, to the entry whose bed matches its stopCount. Statuses with no match are
				// dropped.
				for (RecordingStatus status : (ArrayList<RecordingStatus>) entryList.items) {
					GalteRel byPatient = GalteRel.findByPatientId(String.valueOf(status.counters.startCount), patientList);
					if (byPatient != null) {
						byPatient.timer = status;
						continue;
					}
					GalteRel byBed = GalteRel.findBedById(String.valueOf(status.counters.stopCount), patientList);
					if (byBed != null) {
						byBed.timer = status;
					}
				}

				// Same badge rule as onStart, except that a missing UserModule leads to a recount
				// here.
				UserModule userModule = (UserModule) this.serviceHolder.getModule("User");
				if (userModule != null) {
					if (!userModule.isStartTimePending()) {
						this.setStatus(0);
						this.setLabel(((DGMService) this.serviceHolder.holder).getString(2131951906));
						((DGMService) this.serviceHolder.holder).notifyModuleBadgesUpdated();
					} else {
						this.updateCollectCount();
					}
				} else {
					this.updateCollectCount();
				}
				listError = null;
			} else {
				listError = new ServerError(entryList.code, entryList.desc);
			}
			if (this.listener3 != null) {
				// Result codes 0 to 5 tell the activity which reply arrived, following the order
				// of the branches in this method.
				new Handler(Looper.getMainLooper()).post(new CLResultRunnable(this, listError, 0));
			} else {
				Logger2.verbose("CLModule", "onCommandReceived:GetCollectStatusRS: WARN: no listener attached");
			}
			handled = true;
		} else {
			handled = false;
		}

		if (message instanceof FilterList) {
			FilterList filterList = (FilterList) message;
			if (filterList.isSuccess()) {
				ArrayList patientList = this.patients;
				for (RecordingStatus status : (ArrayList<RecordingStatus>) filterList.items) {
					GalteRel byPatient = GalteRel.findByPatientId(String.valueOf(status.counters.startCount), patientList);
					if (byPatient != null) {
						byPatient.timer = status;
						continue;
					}
					GalteRel byBed = GalteRel.findBedById(String.valueOf(status.counters.stopCount), patientList);
					if (byBed != null) {
						byBed.timer = status;
					}
				}

				UserModule userModule = (UserModule) this.serviceHolder.getModule("User");
				if (userModule != null) {
					if (!userModule.isStartTimePending()) {
						this.setStatus(0);
						this.setLabel(((DGMService) this.serviceHolder.holder).getString(2131951906));
						((DGMService) this.serviceHolder.holder).notifyModuleBadgesUpdated();
					} else {
						this.updateCollectCount();
					}
				} else {
					this.updateCollectCount();
				}
			} else {
				// error is shared by the branches below and stays null for a successful reply.
				error = new ServerError(filterList.code, filterList.desc);
			}
			if (this.listener3 != null) {
				new Handler(Looper.getMainLooper()).post(new CLResultRunnable(this, error, 1));
				return true;
			}
			Logger2.verbose("CLModule", "onCommandReceived:RefreshCollectStatusRS: WARN: no listener attached");
			return true;
		}

		if (message instanceof PollHolder) {
			CommandResponse response = (PollHolder) message;
			if (!response.isSuccess()) {
				error = new ServerError(response.code, response.desc);
			}
			if (this.listener3 != null) {
				new Handler(Looper.getMainLooper()).post(new CLResultRunnable(this, error, 2));
				return true;
			}
			Logger2.verbose("CLModule", "onCommandReceived:SetCollectStatusRS: WARN: no listener attached");
			return true;
		}

		if (message instanceof SyncHolder) {
			CommandResponse response = (SyncHolder) message;
			if (!response.isSuccess()) {
				error = new ServerError(response.code, response.desc);
			}
			if (this.listener3 != null) {
				new Handler(Looper.getMainLooper()).post(new CLResultRunnable(this, error, 3));
				return true;
			}
			Logger2.verbose("CLModule", "onCommandReceived:StopCollectStatusRS: WARN: no listener attached");
			return true;
		}

		if (message instanceof StatusHolder) {
			CommandResponse response = (StatusHolder) message;
			if (!response.isSuccess()) {
				error = new ServerError(response.code, response.desc);
			}
			if (this.listener3 != null) {
				new Handler(Looper.getMainLooper()).post(new CLResultRunnable(this, error, 4));
				return true;
			}
			Logger2.verbose("CLModule", "onCommandReceived:MonitorStartRS: WARN: no listener attached");
			return true;
		}

		if (message instanceof EventHolder) {
			CommandResponse response = (EventHolder) message;
			if (!response.isSuccess()) {
				error = new ServerError(response.code, response.desc);
			}
			if (this.listener3 != null) {
				new Handler(Looper.getMainLooper()).post(new CLResultRunnable(this, error, 5));
				return true;
			}
			Logger2.verbose("CLModule", "onCommandReceived:MonitorStopRS: WARN: no listener attached");
			return true;
		}

		if (message instanceof CollectStatusHolder) {
			CollectStatusHolder statusHolder = (CollectStatusHolder) message;
			RecordingStatus previousStatus;
			ServerError statusError;
			if (statusHolder.isSuccess()) {
				ArrayList patientList = this.patients;
				// previousStatus keeps the replaced status so the activity can compare old and
				// new; it is null when no entry matched or the reply failed.
				GalteRel byPatient = GalteRel.findByPatientId(String.valueOf(statusHolder.status.counters.startCount), patientList);
				if (byPatient != null) {
					previousStatus = byPatient.timer;
					byPatient.timer = statusHolder.status;
				} else {
					GalteRel byBed = GalteRel.findBedById(String.valueOf(statusHolder.status.counters.stopCount), patientList);
					if (byBed != null) {
						previousStatus = byBed.timer;
						byBed.timer = statusHolder.status;
					} else {
						previousStatus = null;
					}
				}

				UserModule userModule = (UserModule) this.serviceHolder.getModule("User");
				if (userModule != null) {
					if (!userModule.isStartTimePending()) {
						this.setStatus(0);
						this.setLabel(((DGMService) this.serviceHolder.holder).getString(2131951906));
						((DGMService) this.serviceHolder.holder).notifyModuleBadgesUpdated();
					} else {
						this.updateCollectCount();
					}
				} else {
					this.updateCollectCount();
				}
				statusError = null;
			} else {
				statusError = new ServerError(statusHolder.code, statusHolder.desc);
				previousStatus = null;
			}
			if (this.listener3 != null) {
				RecordingStatus status = statusHolder.status;
				// Code 2 is given to ActionRunner along with the old and new statuses; the status
				// is passed even when the reply failed.
				new Handler(Looper.getMainLooper()).post(new ActionRunner(this, previousStatus, status, statusError, 2));
				return true;
			}
			Logger2.verbose("CLModule", "onCommandReceived:UpdateCollectStatusRQ: WARN: no listener attached");
			return true;
		}

		if (message instanceof CollectHolder) {
			CollectHolder collectHolder = (CollectHolder) message;
			if (!collectHolder.isSuccess()) {
				error = new ServerError(collectHolder.code, collectHolder.desc);
			}
			if (this.listener3 != null) {
				RecordingStatus collect = collectHolder.collect;
				// CollectHolder and MessageBuffer replies go through DispatchTask with codes 11
				// and 12 instead of the result runnables.
				new Handler(Looper.getMainLooper()).post(new DispatchTask(this, collect, 11, error));
				return true;
			}
			Logger2.verbose("CLModule", "onCommandReceived:GetPatientCollectStatusRS: WARN: no listener attached");
			return true;
		}

		if (message instanceof MessageBuffer) {
			MessageBuffer messageBuffer = (MessageBuffer) message;
			if (!messageBuffer.isSuccess()) {
				error = new ServerError(messageBuffer.code, messageBuffer.desc);
			}
			if (this.listener3 != null) {
				new Handler(Looper.getMainLooper()).post(new DispatchTask(this, messageBuffer.buffer, 12, error));
				return true;
			}
			Logger2.verbose("CLModule", "onCommandReceived:AcquisitionRQ: WARN: no listener attached");
			return true;
		}

		return handled;
	}

	public final void initPatientsList() {
		Logger2.verbose("CLModule", "initPatientsList");
		// The list is cleared in place and rebuilt from the Domain module's items, which must
		// exist. Items without a patient are skipped, as in isVisibleFor.
		this.patients.clear();
		for (DomainItem item : (ArrayList<DomainItem>) ((DomainModule) this.serviceHolder.getModule("Domain")).buildDomainItems(false)) {
			if(item.hasPatient()) {
				// Each entry is created fresh from its item, so nothing from the previous list
				// survives the rebuild.
				GalteRel galteRel = new GalteRel(item);
				this.patients.add(galteRel);
			}
		}
	}
}
