package com.dorsaza.app.digistatmobile.modules.domainstatus;

import core.BedInfo;

import core.DomainActions;

import core.DomainItem;

import app.error.ErrorInfo;

import app.archive.Logger2;

import app.counters.CounterEntry;

import app.counters.CounterMap;

import app.modules2.ModuleBase;

import app.ui.listener.ItemActionListener;

import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps one CounterMap per bed id for domain items that have a bed, and pushes changes to
 * ItemActionListener subscribers.
 */
public class DomainStatusModule extends ModuleBase implements DomainActions {
	// - - F I E L D S
	public HashMap statusByDomain = new HashMap();
	/** The DomainStatusEntry of each domain, by domain name. */
	public final HashMap domainStatuses = new HashMap();

	// - - E V E N T S
	
	@Override
	public final void onBootstrapCompleted(ErrorInfo ex) {
		// Subscription happens after bootstrap, once the Domain module can be looked up. A failed
		// subscribe is only logged, and statuses are still built.
		super.onBootstrapCompleted(ex);
		DomainModule src = (DomainModule)serviceHolder.getModule("Domain");
		if (src != null) if (!src.subscribe(this)) Logger2.warn("DomainStatusModule", "subscribeToDomain: subscribe failed!");
		rebuildStatuses();
	}
	
	@Override
	public final void reset() {
		super.reset();
		DomainModule src = (DomainModule)serviceHolder.getModule("Domain");
		if (src != null) src.unsubscribe(this);
		// The map is replaced rather than cleared, so a reference taken earlier keeps the old
		// contents.
		statusByDomain = new HashMap();
	}

	// - - core.DomainActions implementation
	
	@Override
	public final void onNext() {
		// Navigating the domain rebuilds all statuses and pushes every one of them to listeners.
		notifySubscribers();
	}

	@Override 
	public final void onBack() {
		notifySubscribers();
	}

	@Override
	public final void setBusy(boolean b) { 
	}

	@Override
	public final void setTitle2(String title) {
	}

	@Override
	public final void showMessage(String message) { 
	}

	@Override
	public final void clear2() { 
	}

	@Override
	public final void setBed(BedInfo info) {
	}

	@Override
	public final void showItem(DomainItem item) {
	}

	@Override
	public final void updateItem(DomainItem item) {
	}

	// - - R E B U I L D S T A T U S E S, N O T I F Y S U B S C R I B E R S
	
	public final void rebuildStatuses() {
		// A bed that stays in the domain keeps the entries gathered through updateBed.
		HashMap previous = statusByDomain;
		statusByDomain = new HashMap();
		DomainModule mod = (DomainModule)serviceHolder.getModule("Domain");
		ArrayList devices = mod != null ? (ArrayList)mod.buildDomainItems(false) : new ArrayList();
		int count = devices.size();
		for (int i = 0; i < count; i++) {
			DomainItem item = (DomainItem)devices.get(i);
			// Items without a bed get no status, so updateBed ignores their ids.
			if (!item.hasBed()) continue;
			CounterMap status = new CounterMap(item);
			status.entries = previous.containsKey(item.getBedId()) ? ((CounterMap)previous.get(item.getBedId())).entries : new HashMap();
			statusByDomain.put(item.getBedId(), status);
		}
	}
	
	public final void notifySubscribers() {
		rebuildStatuses();
		ArrayList statuses = new ArrayList(statusByDomain.values());
		int count = statuses.size();
		for (int i = 0; i < count; i++) {
			CounterMap status = (CounterMap)statuses.get(i);
			int count2 = subscriptions.size();
			for (int j = 0; j < count2; j++) {
				Object obj = subscriptions.get(j);
				if (obj instanceof ItemActionListener) {
					ItemActionListener listener = (ItemActionListener)obj;
					// Listeners are asked with a null key here, and one that rejects it is
					// skipped.
					if (!listener.validate(null)) continue;

					// pick max. entry slot in our map:
					int maxSlot = 0;
					Iterator entries = status.entries.values().iterator();
					while (entries.hasNext()) {
						CounterEntry entry = (CounterEntry)entries.next();
						if (entry.slot > maxSlot) maxSlot = entry.slot; 
					}
					listener.onItemAction(status, maxSlot);
				}
			}
		}
	}

	// - - U P D A T E B E D

	public final void updateBed(CounterEntry entry, String bedId) {
		// Unknown bed ids are ignored.
		if (!statusByDomain.containsKey(bedId)) return;
		CounterMap status = (CounterMap)statusByDomain.get(bedId);
		if (status == null) return;
		int oldStatus = status.maxCount(entry.key);
		status.entries.put(entry.key, entry);
		int newStatus = status.maxCount(entry.key);
		// Listeners hear only when the max count for this key changes, so an equal value is not
		// re-sent.
		if (oldStatus == newStatus) return;
		// notify subscribers:
		int count = subscriptions.size();
		for (int j = 0; j < count; j++) {
			Object obj = subscriptions.get(j);
			if (obj instanceof ItemActionListener) {
				ItemActionListener listener = (ItemActionListener)obj;
				if (!listener.validate(entry.key)) continue;
				listener.onItemAction(status, newStatus);
			}
		}
	}
		
	// - - S U B S C R I B E:

	public final boolean subscribe(Object obj) {
		// A duplicate is refused and logged, and an object that is not an ItemActionListener is
		// refused silently.
		if (subscriptions.contains(obj)) {
			Logger2.info("DomainStatusModule", "subscribe: WARN: already subscribed!");
			return false;
		}
		if (obj instanceof ItemActionListener) {
			subscriptions.add(obj);
			return true;
		}
		return false;
	}
}
