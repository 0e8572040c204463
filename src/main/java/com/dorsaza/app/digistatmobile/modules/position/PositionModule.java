/*
 * Keeps the device's current position in step with the backend. Settings arriving through
 * onDataUpdated set the tracking bit mask, the renewal window and the hint options. When the mask
 * and the device allow, registerProvider adds an IR location source, and that source's codes reach
 * the backend as presence requests through reportPosition. Presence replies come back through
 * receive. There they update lastPresence, play a sound or vibrate, and mark the beds of
 * subscribed SCMModule listeners active or inactive. The active flag, set in onBootstrapCompleted
 * and cleared in reset and onDestroy, decides whether a settings change may add or remove
 * providers.
 */
package com.dorsaza.app.digistatmobile.modules.position;

import app.archive.Logger2;
import app.collections.ViewUtils;
import message.PresenceRequest;
import app.modules2.ModuleBase;
import app.position.ir.IrLocationForwarder;
import app.position.ir.IrPositionSource;
import app.position.ir.LocationSubscriptionSource;
import app.position.ir.LocationUpdateListener;
import app.position.ir.PositionSource;
import app.record.RecordEntry;
import app.record.Session;
import session.UserSessionListener;
import sound.SoundHolder;
import app.settings2.PropertyEntry;
import app.ui.util2.FileUtils;
import device.Bed;
import app.error.ErrorInfo;
import xml.ParsedMessage;
import app.tasks.FenneLiaView;
import vibration.VibrationHelper;
import app.device.DeviceUtils;
import core.BedInfo;
import core.DomainActions;
import core.DomainItem;
import model.data.EntryList;
import model.data.ItemConfig;
import model.data.ItemList;
import model.data.SettingsState;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

import com.ralvenex.myco.ir.IrLocationManager;
import com.ralvenex.myco.location.LocationSubscriptionManager;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.ArrayList;

public class PositionModule extends ModuleBase implements DomainActions{
	
	public SoundHolder sound = null;
	/**
	 * When true, receive only gives a hint if the set of reported beds changed since lastPresence;
	 * when false, every successful presence reply gives a hint.
	 */
	public boolean hintWhenDiff = false;
	/**
	 * Bit mask read in receive: bit 1 plays the loaded sound and bit 2 vibrates, so 3 does both
	 * and 0 does neither.
	 */
	public int hintType = 1;
	public int positionFlags = 0;			//	See PROVIDER_ constants
	/**
	 * Converted to seconds in onBootstrapCompleted and compared with the age of lastPresence,
	 * which decides whether a renewal request is sent.
	 */
	public int durationMinutes = 0;		//	Local position is valid for
	/**
	 * Only the value "1" of the PresenceUpdate setting sets this; while false, reportPosition logs
	 * and sends nothing, and bootstrap skips the renewal.
	 */
	public boolean presenceUpdates = false;

	/**
	 * Last successful presence reply: settleCallback holds the position code, targetState the
	 * provider type, sheet the bed ids. It is null until the first reply, and again after a forced
	 * report or onDestroy.
	 */
	public RecordEntry lastPresence = null;

	/**
	 * registerProvider returns early if a source with sourceId PROVIDER_IR is already listed, so
	 * the list holds at most one IR source.
	 */
	public final ArrayList<PositionSource> providers = new ArrayList<>();

	public boolean active = false;

	public PositionModule() {

	}

	/**
	 * Sets active before the error check, so later setting changes can add or remove providers
	 * even after a failed bootstrap. The sound is created once until onDestroy releases it. On error, nothing is
	 * requested and no provider is registered.
	 */
	@Override
	public void onBootstrapCompleted(ErrorInfo error) {
		super.onBootstrapCompleted(error);
		this.active = true;

		if(sound == null) {
			sound = new SoundHolder();
			// The id returned by load is kept so that receive can play the sound and onDestroy can
			// stop it.
			sound.soundId = sound.soundPool.load(getContext(), 2131886084, 0);
		}

		if(error != null) {
			return;
		}

		// Asks for the full presence list; the reply is parsed into an ItemList and handled in
		// receive, which refreshes the subscribers' beds.
		if(serviceHolder != null) {
			DGMService service = (DGMService) serviceHolder.holder;
			if(service != null) {
				service.sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Position</SourceModule><DestinationModule>PositionManager</DestinationModule><Command>GetPresences_RQ</Command><Body/></MobileMessage>");
			}
		}

		/*	send a single renew request if auto renewal is enabled	*/
		if(this.lastPresence != null && this.presenceUpdates) {
			if (((DGMService) serviceHolder.holder).isConnected()) {
				// Example: durationMinutes 30 gives 1800; a presence whose age is 1000 is renewed,
				// one aged 2000 is not. With 0, only an age of 0 or less qualifies.
				long seconds = durationMinutes * 60L;
				long diff = FileUtils.currentTime() - lastPresence.timestamp;
				if(diff <= seconds) {
					((DGMService) serviceHolder.holder).sendMessageAsync(new PresenceRequest((String) lastPresence.settleCallback, lastPresence.targetState, false, 1).build());
				}
			}
		}

		// Subscribing registers this module's DomainActions callbacks with the Domain module;
		// onBack is the only callback here that does anything.
		DomainModule dm = (DomainModule) serviceHolder.getModule("Domain");
		if(dm != null) {
			boolean subscribed = dm.subscribe(this);
			if(!subscribed) {
				Logger2.warn("PositionModule", "subscribeToDomain: subscribe failed!");
			}
		}

		// positionFlags may already be set by onDataUpdated, which can run before bootstrap; only
		// the IR bit leads to a provider.
		if ((this.positionFlags & PROVIDER_IR) != 0) {
			registerProvider();
		}
	}

	@Override
	public void onDataUpdated(PropertyEntry property) {

		if(property.name.equalsIgnoreCase("PositionTracking")) {

			if(property.value != null && !property.value.isEmpty()) {
				try {
					// PositionTracking is a bit mask of PROVIDER_ values; a non-numeric value
					// resets it to 0, which turns every provider off.
					this.positionFlags = Integer.valueOf(property.value);
				} catch (Exception ex) {
					this.positionFlags = 0;
				}
			}
			else {
				this.positionFlags = 0;
				ViewUtils.logMessage("Empty sysopt: ", property.name, "PositionModule");
			}

			// Before bootstrap only the flags are stored; onBootstrapCompleted then registers the
			// provider from them.
			if(active) {
				if ((this.positionFlags & PROVIDER_IR) != 0) {
					if(findProvider(PROVIDER_IR) == null) {
						registerProvider();
					}
				}
				else {
					PositionSource ips = findProvider(PROVIDER_IR);
					if(ips != null) {
						// The source is stopped, released and then removed, so enabling the bit
						// again makes registerProvider build a new source rather than reuse it.
						ips.stop();
						ips.release();
						this.providers.remove(ips);
					}
				}
				if ((this.positionFlags & PROVIDER_NFC) != 0) {
					findProvider(PROVIDER_NFC);
				} else {
					findProvider(PROVIDER_NFC);
				}
			}
		}
		else if(property.name.equalsIgnoreCase("PresenceUpdate")) {

			if(property.value != null && !property.value.isEmpty()) {
				try {
					this.presenceUpdates = Integer.parseInt(property.value) == 1;
				} catch (Exception ex) {
					this.presenceUpdates = false;
				}
			}
			else {
				this.presenceUpdates = false;
				Logger2.verbose("PositionModule", "Empty sysopt: " + property.name);
			}

		}
		else if(property.name.equalsIgnoreCase("PositionDuration")) {

			if(property.value != null && !property.value.isEmpty()) {
				try {
					this.durationMinutes = Integer.valueOf(property.value);
				} catch (Exception ex) {
					this.durationMinutes = 0;
				}
			}
			else {
				this.durationMinutes = 0;
				Logger2.verbose("PositionModule", "Empty sysopt: " + property.name);
			}

		}
		else if(property.name.equalsIgnoreCase("PositionHintType")) {

			if(property.value != null && !property.value.isEmpty()) {
				try {
					// An invalid or empty value falls back to 1, which is sound only.
					this.hintType = Integer.valueOf(property.value);
				} catch (Exception ex) {
					this.hintType = 1;
				}
			}
			else {
				this.hintType = 1;
				Logger2.verbose("PositionModule", "Empty sysopt: " + property.name);
			}

		}
		else if(property.name.equalsIgnoreCase("PositionHintWhenDiff")) {

			if(property.value != null && !property.value.isEmpty()) {
				try {
					this.hintWhenDiff = Integer.parseInt(property.value) == 1;
				} catch (Exception ex) {
					this.hintWhenDiff = false;
				}
			}
			else {
				this.hintWhenDiff = false;
				Logger2.verbose("PositionModule", "Empty sysopt: " + property.name);
			}

		}

	}
	
	@Override
	public void reset() {
		super.reset();
		// reset unsubscribes and clears active but keeps the providers; only onDestroy releases
		// them.
		DomainModule dm = (DomainModule) serviceHolder.getModule("Domain");
		if(dm != null) {
			dm.unsubscribe(this);
		}
		this.active = false;
	}
	
	/*	Service events	*/
	@Override
	public void onNext() {
		// Each onNext sends the same GetPresences_RQ request as bootstrap, so the bed states are
		// refreshed.
		if(serviceHolder != null) {
			DGMService service = (DGMService) serviceHolder.holder;
			if(service != null) {
				service.sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Position</SourceModule><DestinationModule>PositionManager</DestinationModule><Command>GetPresences_RQ</Command><Body/></MobileMessage>");
			}
		}
	}

	@Override
	public void onDestroy() {

		// Every provider is released before the list is cleared; unlike the settings path, stop is
		// not called first.
		for (PositionSource ps : this.providers) {
			ps.release();
		}
		this.providers.clear();

		this.lastPresence = null;

		if(sound != null) {
			if(sound.soundPool != null) {
				try {
					// Exceptions are only logged, so the rest of the teardown still runs and the
					// holder is still set to null.
					sound.soundPool.stop(sound.soundId);
					sound.soundPool.release();
				}
				catch (Exception ex) {
					Logger2.warn("h", ex.getMessage());
				}
			}
			sound.soundPool = null;
			// With the holder set to null, the next onBootstrapCompleted builds a new SoundHolder
			// and loads the sound again.
			sound = null;
		}

		this.active = false;
	}

	/**
	 * Linear search returning the first provider whose sourceId equals type, or null when none
	 * matches.
	 */
	public PositionSource findProvider(int type) {
		PositionSource target = null;

		for (PositionSource ps : this.providers) {
			if(ps.sourceId == type) {
				target = ps;
				break;
			}
		}

		return target;
	}

	/**
	 * Sends the given position code to the backend
	 * @param code String
	 * @param type int
	 * @param force boolean
	 * @param smartCheck if true, only sends request if know position is different than current one
     */
	public void reportPosition(String code, int type, boolean force, boolean smartCheck) {

		// The type check applies only when that type's bit is set in positionFlags. Example: flags
		// 3 with type 2 returns here; flags 1 with type 2 falls through and is still sent.
		if((positionFlags & type) != 0) {
			if (type == PositionModule.PROVIDER_IR) {
				ViewUtils.logMessage("Ascom IR location code: ", code, "PositionModule");
			} else {
				Logger2.info("PositionModule", "Unsupported position type: " + type);
				return;
			}
		}

		// Clearing lastPresence means the smartCheck below cannot skip this report.
		if (force) {
			this.lastPresence = null;
		}

		if (smartCheck) {
			// Skips sending when the last known code matches this one (ignoring case) and the last
			// presence was not marked lost.
			if (lastPresence != null && !lastPresence.settlePosted && ((String) lastPresence.settleCallback).equalsIgnoreCase(code)) {
				return;
			}
		}

		if (this.presenceUpdates) {
			// When disconnected the request is dropped, not queued, though the log line below
			// still runs.
			if (((DGMService) serviceHolder.holder).isConnected()) {
				((DGMService) serviceHolder.holder).sendMessageAsync(new PresenceRequest(code, type, force, 1).build());
			}
			ViewUtils.logMessage("Updating presence with code: ", code, "PositionModule");
		}

		for (UserSessionListener l : (ArrayList<UserSessionListener>) (ArrayList) subscriptions)
		{
		}

	}
	/**
	 * Bit values for positionFlags: IR is 1 and NFC is 2.
	 */
	private static final int PROVIDER_IR = 0x01;
	private static final int PROVIDER_NFC = 0x02;

	public void registerProvider() {

		// Continues only on a device that passes the first DeviceUtils check, or on one of the
		// second family running Android 9 (P) or later.
		if(!DeviceUtils.isSh1() && (!DeviceUtils.isMycoFamily() || Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) {
			return;
		}

		/*	Check if provider is already added	*/
		for (PositionSource ps : this.providers) {
			if(ps.sourceId == PROVIDER_IR) {
				Logger2.verbose("PositionModule", "Provider already registered1");
				return;
			}
		}

		if(DeviceUtils.isSh1()) {
			IrPositionSource irSource = new IrPositionSource();
			irSource.ilm = null;
			IrLocationForwarder forwarder = irSource.listener = new IrLocationForwarder(irSource);
			// Both branches tag their source with PROVIDER_IR, so findProvider(PROVIDER_IR) finds
			// either kind.
			irSource.sourceId = PROVIDER_IR;
			irSource.positionModule = this;
			Context ac = ((DGMService) serviceHolder.holder).getApplicationContext();
			if(irSource.ilm != null) {
				irSource.stop();
			}
			irSource.ilm = IrLocationManager.createInstance(ac);
			// The forwarder is registered only when the manager reports IR capability, but the
			// source is added to the list either way.
			if(irSource.ilm.hasIrCapabilities()) {
				irSource.ilm.register(forwarder);
			}
			this.providers.add(irSource);
		}
		else if(DeviceUtils.isMycoFamily() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			LocationSubscriptionSource locationSource = new LocationSubscriptionSource();
			locationSource.subscriptionManager = null;
			LocationUpdateListener updateListener = locationSource.listener = new LocationUpdateListener(locationSource);
			locationSource.sourceId = PROVIDER_IR;
			locationSource.positionModule = this;
			Context ac = ((DGMService) serviceHolder.holder).getApplicationContext();
			if(locationSource.subscriptionManager == null) {
				locationSource.subscriptionManager = LocationSubscriptionManager.createInstance(ac);
			}
			locationSource.subscriptionManager.register(updateListener);
			this.providers.add(locationSource);
		}

	}

	/**
	 * Handles the four message types PositionParser produces and returns true for them; any other
	 * type returns false.
	 */
	@Override
	public boolean receive(ParsedMessage cmd) {
		Logger2.verbose("PositionModule", "onCommandReceived: " + cmd.getClass().getSimpleName());

		boolean notify = false;
		ErrorInfo error = null;

		if(cmd instanceof ItemConfig) {
			ItemConfig mbc = (ItemConfig) cmd;
			Session s = mbc.settings;

			if(mbc.isSuccess()) {

				// The first successful reply creates lastPresence with timestamp -1 and always
				// gives a hint.
				if(this.lastPresence == null) {
					this.lastPresence = new RecordEntry();
					this.lastPresence.timestamp = -1;
					notify = true;
				}

				// no hint only when changes are hinted and every known bed is still reported
				if(this.hintWhenDiff && ((ArrayList) this.lastPresence.sheet).size() == ((ArrayList) s.details.sheet).size()) {
					// Example: old [A,B] and new [b,a] give no hint; old [A,B] and new [A,C] give
					// a hint. Duplicates can hide a change: old [A,A] and new [A,B] give no hint.
					for (String oldItem : (ArrayList<String>) lastPresence.sheet) {	//oldArray
						boolean found = false;
						for (String newItem : (ArrayList<String>) s.details.sheet) {		//newArray
							if (newItem.equalsIgnoreCase(oldItem)) {
								found = true;
								break;
							}
						}
						if (!found) {	//oldItem not found
							notify = true;
							break;
						}
					}
				}
				else {
					notify = true;
				}

			// update lastPresence values
				((ArrayList) this.lastPresence.sheet).clear();
				((ArrayList) this.lastPresence.sheet).addAll((ArrayList) s.details.sheet);
				this.lastPresence.targetState = s.details.targetState;
				this.lastPresence.settleCallback = (String) s.details.settleCallback;
				// This timestamp is what onBootstrapCompleted measures against durationMinutes to
				// decide on a renewal.
				this.lastPresence.timestamp = FileUtils.currentTime();
				System.currentTimeMillis();
				this.lastPresence.settlePosted = s.details.settlePosted;

				if(notify){
					if((hintType & 1) != 0) {
						if (sound != null){
							sound.soundPool.play(sound.soundId, 1, 1, 0, 0, 1);
						}
					}
					// Vibration needs hintType bit 2 and a vibrator service. Android 8 (API 26)
					// and later use a 250 ms one-shot effect; older versions call the duration
					// method.
					Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
					if(vibrator != null) {
						if((hintType & 2) != 0) {
							Context context = getContext();
							if(context != null) {
								Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
								if(vib != null) {
									if (android.os.Build.VERSION.SDK_INT >= 26) {
										vib.vibrate(VibrationHelper.createOneShot(250));
									}
									else {
										vib.vibrate(250);
									}
								}
							}
						}
					}
				}

				PositionSource ps = findProvider(s.details.targetState);
				if(ps != null) {
					Object code = s.details.settleCallback;
				}

			}
			else {
				error = new ErrorInfo(mbc);
			}

			// Every subscriber is cast to SCMModule, so any other listener type would throw;
			// listeners whose view is null are skipped.
			for (UserSessionListener l : (ArrayList<UserSessionListener>) (ArrayList) subscriptions) {
				FenneLiaView sc = (FenneLiaView)((SCMModule)l).listener4;
				if(sc != null) {
					sc.showPatientVitals(s, error);
				}
			}

		}
		else if(cmd instanceof EntryList) {
			// Bed ids are matched ignoring case. A matched bed is active when its presence count
			// is above 0, and beds with no match keep their previous state.
			EntryList it = (EntryList) cmd;
			ArrayList<Session> items = it.entries;

			for (UserSessionListener l : (ArrayList<UserSessionListener>) (ArrayList) subscriptions) {
				for (Bed bedBean : ((SCMModule)l).bedList) {
					boolean exists = false;
					for (Session sd : items) {
						for (String pt : (ArrayList<String>) sd.details.sheet) {
							if(bedBean.getBedId().equalsIgnoreCase(pt)) {
								exists = true;
								if(sd.count > 0) {
									bedBean.active = true;
								}
								else {
									bedBean.active = false;
								}
								break;
							}
						}
						if(exists) {
							break;
						}
					}
				}
				FenneLiaView sc = (FenneLiaView)((SCMModule)l).listener4;
				if(sc != null) {
					sc.addDevices(null, items);
				}
			}

		}
		else if(cmd instanceof ItemList) {
			ItemList it = (ItemList) cmd;
			ArrayList<Session> items = it.items;

			if(!it.isSuccess()) {
				error = new ErrorInfo(it);
			}

			for (UserSessionListener l : (ArrayList<UserSessionListener>) (ArrayList) subscriptions) {
				for (Bed bedBean : ((SCMModule)l).bedList) {
					boolean exists = false;
					for (Session sd : items) {
						for (String pt : (ArrayList<String>) sd.details.sheet) {
							if(bedBean.getBedId().equalsIgnoreCase(pt)) {
								exists = true;
								if(sd.count > 0) {
									bedBean.active = true;
								}
								else {
									bedBean.active = false;
								}
								break;
							}
						}
						if(exists) {
							break;
						}
					}
					// Unlike the EntryList case, a bed missing from the full list is set inactive,
					// and any error is passed on to addDevices.
					if(!exists) {
						bedBean.active = false;
					}
				}
				FenneLiaView sc = (FenneLiaView)((SCMModule)l).listener4;
				if(sc != null) {
					sc.addDevices(error, items);
				}
			}

		}
		else if(cmd instanceof SettingsState) {

			// SettingsState is accepted and reported as handled, but it changes nothing here.
			for (UserSessionListener l : (ArrayList<UserSessionListener>) (ArrayList) subscriptions) {
			}

		}
		else {
			return false;
		}

		return true;
	}

	/*	DM events	*/
	@Override
	public void setTitle2(String title) {
	}

	@Override
	public void showMessage(String message) {
	}

	@Override
	public void setBed(BedInfo bed) {
	}

	/**
	 * Going back in the Domain module asks for the presence list again, like onNext.
	 */
	@Override
	public void onBack() {
		if(serviceHolder != null) {
			DGMService service = (DGMService) serviceHolder.holder;
			if(service != null) {
				service.sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Position</SourceModule><DestinationModule>PositionManager</DestinationModule><Command>GetPresences_RQ</Command><Body/></MobileMessage>");
			}
		}
	}

	@Override
	public void setBusy(boolean busy) {
	}

	@Override
	public void clear2() {
	}

	@Override
	public void showItem(DomainItem item) {
	}

	@Override
	public void updateItem(DomainItem item) {
	}
	
}
