/*
 * Turns a user's flip of a bed row's switch into a request to add that bed to, or remove it from,
 * the user's beds. The adapter creates one listener per bind, holding the row position and item.
 * The listener reads the adapter's controller and ignoreCheckEvents flag and reaches the bed list
 * fragment through the controller's target. It then sends an XML message through the fragment's
 * service, refreshes the fragment and records an analytics event. Changes made during a bind, or
 * not from touch, are dropped.
 */
package app.diary.adapter;

import android.widget.CompoundButton;

import app.analytics.events.AnalyticsEvent;
import app.analytics.recorder.EventRecorder;
import app.archive.Logger2;
import app.message.XmlMessage;
import app.mypatients.BedListFragment;
import app.vitals.datasets.DelegatingCallback;

import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import core.DomainItem;

import java.util.ArrayList;
import java.util.Iterator;

    public final class BedCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        public final DiaryBedListAdapter adapter;
        public final DomainItem item;
        public final int position;

        public BedCheckedChangeListener(DiaryBedListAdapter adapter, int position, DomainItem item) {
            this.adapter = adapter;
            this.position = position;
            this.item = item;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each of these guards drops the change silently: no controller yet, a bind in
            // progress setting the switch from code, a view not in touch mode, or a position past
            // the current list size.
            if (adapter.controller != null) {
                if (!adapter.ignoreCheckEvents) {
                    if (buttonView.isInTouchMode())
                        if (adapter.items.size() > position) {

                            DelegatingCallback ae = adapter.controller;
                            String bedId = item.getBedId();
                            // The cast assumes the controller's target is a BedListFragment; any
                            // other target type throws ClassCastException.
                            BedListFragment fragment = (BedListFragment) ae.target;

                            // Only act on beds that are still listed
                            Iterator iterator = fragment.visibleBeds.iterator();
                            // Matching ignores case, and an empty visibleBeds list returns before
                            // anything is sent.
                            do {
                                if (!iterator.hasNext()) {
                                    return;
                                }
                            } while (!((DomainItem) iterator.next()).getBedId().equalsIgnoreCase(bedId));

                            DGMService service = fragment.activity.serviceHelper.service;
                            Logger2.verbose("DGMService", "doChangeMyBedStatus: add=" + isChecked + ", bedId=" + bedId);
                            ((DomainModule) service.moduleRegistry.getModule("Domain")).getClass();
                            XmlMessage message;
                            // Message type 1 goes with a checked switch and 2 with an unchecked
                            // one; both carry just the one bed id.
                            if (isChecked) {
                                message = new XmlMessage(1);
                                message.items = new ArrayList<>();
                                message.items.add(bedId);
                            } else {
                                message = new XmlMessage(2);
                                message.items = new ArrayList<>();
                                message.items.add(bedId);
                            }
                            service.sendMessage(message.toXml());
                            fragment.refreshData();
                            // Event code 3 records a check and 4 an uncheck.
                            EventRecorder.recordEvent(new AnalyticsEvent(isChecked ? 3 : 4, 3));
                        }
                }
            }
        }
    }
