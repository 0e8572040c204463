/*
 * Keeps the client's copy of the ward domain, a list of beds and a list of patients, and updates
 * it from messages parsed off the server connection. receive picks a branch by the message's
 * runtime class. List responses replace beds or patients wholesale. Single-entity messages merge
 * into existing entries by case-insensitive id. Move, admit and discharge messages rewrite each
 * bed's patientId link, and most branches then notify the listener as DomainCallbacks and each
 * subscription as DomainActions. buildDomainItems joins beds to patients through those links, and
 * isDomainItemInvalidated checks an item against that join; search and code-resolution results are
 * posted to the main looper instead of being dispatched on the calling thread.
 */
package com.dorsaza.app.digistatmobile.modules.domain;

import app.widget.DGMWidgetManager;

import core.BedInfo;
import core.DomainActions;
import core.DomainCallbacks;
import core.DomainItem;
import core.PatientData;

import app.xml.BedsRequest;
import app.xml.CloseRequest;
import app.xml.CommandRequest;
import app.xml.DeviceListRequest;
import app.xml.DualTextHolder;
import app.xml.FlagRequest;
import xml.IdHostView;
import app.xml.ItemListHolder;
import app.xml.ItemsRequest;
import app.xml.ParamsHolder;
import app.xml.PatientSearchDetails;
import app.xml.PatientSearchParams;
import app.xml.PayloadHolder;
import app.xml.PingRequest;
import app.xml.PlainRequest;
import app.xml.QueryHolder;
import app.xml.ResultListRequest;
import app.xml.TextHolder;
import app.xml.TextRequest;
import app.xml.HeartbeatRequest;
import app.xml.ValueRequest;

import helpers.LogHelper;

import app.archive.Logger2;

import app.modules2.ModuleBase;

import xml.ParsedMessage;

import app.error.ErrorInfo;
import app.error.ServerError;

import app.vitalsigns.dataset.DispatchTask;

import utils.ToastUtils;

import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import android.os.Handler;
import android.os.Looper;

/**
 * Domain module
 */
public class DomainModule extends ModuleBase {

    public static final int DEFAULT_STATE = 0;


    /*
     * Service module status
     */
    public ArrayList beds = null;
    /**
     * Raw lists: beds holds only BedInfo and patients only PatientData, as every loop here casts them
     * so.
     */
    public ArrayList patients = null;
    /**
     * Set from DeviceListRequest.deviceId through ToastUtils.parseFlag, and from a successful
     * ValueRequest, which makes it true only for the value "true" in any letter case.
     */
    public boolean pendingFlag = false;
    /**
     * Held until flushPendingItem hands it to every subscription; hasPendingItem tests it for
     * null.
     */
    public DomainItem pendingItem = null;
    /**
     * Reported by hasCommand. Starts true and is changed only by a successful FlagRequest; a
     * failed one leaves it as it was.
     */
    public boolean available = true;
    /**
     * Emptied in onLogout; beds and patients are emptied separately in reset.
     */
    public LinkedHashMap cache = new LinkedHashMap();


    /**
     * Class constructor
     */
    public DomainModule() {
        super();

        // init status:
        this.beds = new ArrayList();
        // Both lists start empty rather than null, so the loops in receive and buildDomainItems
        // can run before any server response arrives.
        this.patients = new ArrayList();
        this.available = true;
    }


    // -----------------------------------------------------------------------------------------------------------------
    //
    // Life cycle
    //
    // -----------------------------------------------------------------------------------------------------------------


    /**
     * Logout: clear the cache
     */
    @Override
    public final void onLogout(ErrorInfo error) {
        // Base logout handling runs first; only the cache is cleared here, while beds and patients
        // stay until reset.
        super.onLogout(error);

        // clear the cache:
        this.cache.clear();
    }

    /**
     * Reset the module status...
     */
    @Override
    public final void reset() {
        super.reset();

        // Only the two lists are cleared; the cache, pendingItem, pendingFlag and available keep
        // their values.
        this.beds.clear();
        this.patients.clear();
    }


    /**
     * Reattach the given service as listener
     */
    @Override
    public final void onServiceUnbound(DGMService svc) {
        // receive casts listener to DomainCallbacks, so the service set here must implement that
        // interface for the callbacks to work.
        this.listener = svc;
    }


    /**
     * Update the widget presentation
     */
    @Override
    public final void updateWidget() {
        super.updateWidget();

        // notify the widget manager
        Logger2.verbose("DomainModule", "updateWidget");
        // The module itself is passed to the widget manager, so the widget reads its state from
        // this instance.
        DGMWidgetManager mgr = DGMWidgetManager.getInstance(this.getContext());
        mgr.sendModuleUpdate(this);
    }


    // -----------------------------------------------------------------------------------------------------------------
    //
    // Module commands
    //
    // -----------------------------------------------------------------------------------------------------------------


    /**
     * Verify the mismatch between an item and the current domain
     */
    public final boolean isDomainItemInvalidated(DomainItem item) {

        // Answers true when the item no longer matches the current join of beds and patients.
        // Items that have a bed are looked up by bed id; items without one are looked up by
        // patient id.
        DomainItem found = null;
        boolean result = false;

        Logger2.verbose("DomainModule", String.format("checkDomainItem: item: %s", item));

        // An item with neither bed nor patient falls into the patient branch below; nothing is
        // searched, found stays null, and the result is true.
        if(!item.hasBed() && !item.hasPatient())
            Logger2.warn("DomainModule", "checkDomainItem: WARN: current no patient and no bed.. something strange??");

        // build and retrieve local db:
        ArrayList<DomainItem> items = this.buildDomainItems(false);

        // search for an item with the 'bed'
        Logger2.debug("DomainModule", "checkDomainItem: hasBed()=" + item.hasBed());
        Logger2.debug("DomainModule", "checkDomainItem: hasPatient()=" + item.hasPatient());
        // The bed id is compared with equals, which is case-sensitive, unlike the equalsIgnoreCase
        // lookups in receive.
        if(item.hasBed()) {

            // search by the bed:
            if(item.hasBed())
                for(DomainItem curr : items)
                    if(curr.hasBed() && curr.getBedId().equals(item.getBedId())) {
                        found = curr;
                        break;
                    }

            // if we have a match we check if it is identical
            if(found != null) {

                // check the potential mismatch:
                if(found.hasPatient() && item.hasPatient()) {
                    LogHelper.logValue("checkDomainItem: a.Patient id=", item.patient.id, "DomainModule");
                    LogHelper.logValue("checkDomainItem: b.Patient id=", found.patient.id, "DomainModule");
                    // Two patients count as the same when their display strings are equal; the ids
                    // above are only logged. When neither side has a patient, none of these
                    // branches runs and the result stays false.
                    result = !found.patient.toDisplayString().equals(item.patient.toDisplayString());
                } else if(!found.hasPatient() && item.hasPatient()) {
                    // The domain bed is empty but the item still shows a patient on it.
                    result = true;
                    Logger2.debug("DomainModule", "checkDomainItem: no patient-1");
                } else if(found.hasPatient() && !item.hasPatient()) {
                    // The domain now has a patient on this bed, but the item has none.
                    result = true;
                    Logger2.debug("DomainModule", "checkDomainItem: no patient-2");
                }

            } else {
                // The bed is no longer among the known beds, so the item is treated as
                // invalidated.
                result = true;
                Logger2.verbose("DomainModule", "checkDomainItem: item not found in the domain");
            }

        } else {

            // search by the patient id (bed was null)
            if(item.hasPatient())
                for(DomainItem curr : items)
                    if(curr.hasPatient() && curr.patient.id.equals(item.patient.id)) {
                        // The item has no bed, so a matched patient is still invalid when the
                        // domain entry reports a bed (result = found.hasBed()). It is valid only
                        // when that entry has no bed either.
                        found = curr;
                        break;
                    }

            // if found we compare the bed
            if(found != null)
                result = found.hasBed();
            else {
                result = true;
                Logger2.verbose("DomainModule", "checkDomainItem: item not found in the domain");
            }
        }

        return result;
    }


    /**
     * Join beds and patients into domain items
     */
    public final ArrayList<DomainItem> buildDomainItems(boolean filtered) {
        // Each bed yields at most one item. Patients that no bed points to never appear in the
        // result.
        ArrayList<DomainItem> result = new ArrayList<DomainItem>();

        DomainItem item;
        // The casts rely on beds holding only BedInfo and patients only PatientData.
        for(BedInfo b : (ArrayList<BedInfo>) this.beds) {
            item = new DomainItem();
            item.bed = b;
            for(PatientData p : (ArrayList<PatientData>) this.patients) {
                // Matching is case-insensitive on bed.patientId against patient id; the first
                // match wins.
                if(b.patientId.equalsIgnoreCase(p.id)) {
                    item.patient = p;
                    break;
                }
            }

            // always add it, or only if assigned when filtered
            if(!filtered)
                result.add(item);
            else if(item.patient != null)
                result.add(item);
        }

        // Example: beds A (patientId p1) and B (patientId p9) with patients {p1}. Unfiltered, the
        // result has two items, B without a patient; filtered, it has only A with p1.
        return result;
    }


    /**
     * Whether an item is waiting to be shown
     */
    public final boolean hasPendingItem() {
        return (this.pendingItem != null);
    }


    /**
     * Send the pending item to the subscriptions and clear it
     */
    public final void flushPendingItem() {

        // The field is cleared before the broadcast, so a showItem callback that sets a new
        // pending item is not wiped out afterwards.
        DomainItem item = this.pendingItem;
        this.pendingItem = null;

        // broadcast the domain item to anyone interested...
        synchronized(subscriptions) {
            // The loop holds the subscriptions lock and skips null entries; every entry is cast to
            // DomainActions, which subscribe guarantees.
            for(Object i : subscriptions)
                if(i != null)
                    ((DomainActions) i).showItem(item);
        }

        // update the widget
        updateWidget();
    }


    /**
     * Register a subscription
     */
    public final boolean subscribe(Object lstr) {

        // register only if supporting the base class
        if(subscriptions.contains(lstr)) {
            // A duplicate is refused before the type check and returns false.
            Logger2.info("DomainModule", "subscribe: WARN: already subscribed!");
            return false;
        } else if(lstr instanceof DomainActions) {
            // Only DomainActions implementations are stored. This is what lets the receive and
            // flush loops cast each entry without checking.
            subscriptions.add(lstr);
            return true;
        } else
            return false;
    }


    // ---------------------------------------------------------------------------------------------------------------------
    //
    // Module messages
    //
    // ---------------------------------------------------------------------------------------------------------------------


    /**
     * Current availability
     */
    @Override
    public final boolean hasCommand() {
        // Reflects the availability last confirmed by a successful FlagRequest; it is true
        // initially.
        return this.available;
    }


    /**
     * Override to process messages from the desktop
     */
    @Override
    public final boolean receive(ParsedMessage message) {
        // The base class sees every message first. This method then returns true for each domain
        // type it handles, even when it does nothing, and false for all others.
        super.receive(message);

        ArrayList brlist;
        BedInfo b;
        boolean changed = false;

        Logger2.verbose("DomainModule", String.format("onCommandReceived: command=%s", message));

        // managed request/responses
        if(message instanceof DeviceListRequest) {

            // On success the beds are replaced wholesale and patients are left untouched; on
            // failure the beds keep their old contents and onStart3 gets the server error.
            DeviceListRequest rs = (DeviceListRequest) message;

            // manage the result:
            if(rs.isSuccess()) { // success
                // build the entries:
                this.beds.clear();
                // Each IdHostView is converted with toBed; the patient links come from those
                // views.
                for(IdHostView item : (ArrayList<IdHostView>) rs.items)
                    this.beds.add(item.toBed());

                // check the flag:
                this.pendingFlag = ToastUtils.parseFlag(rs.deviceId);

                // invoke the flag event:
                if(this.hasListener())
                    ((DomainCallbacks) listener).onStart3(null);

            } else  // failure
            if(this.hasListener()) {
                ((DomainCallbacks) this.listener).onStart3(new ServerError(rs.errorCode, rs.errorMessage));
            }

        } else if(message instanceof PayloadHolder) {

            // map the object:
            BedInfo e = ((PayloadHolder) message).payload.toBed();

            // check for a match otherwise add:
            boolean found = false;
            // The matching bed is updated field by field rather than replaced, so references
            // already held elsewhere, such as DomainItem.bed from buildDomainItems, see the new
            // values. assignedToMe, assignedToOthers and inChargeDisconnected are not copied and
            // keep the values set by ItemListHolder.
            for(BedInfo check : (ArrayList<BedInfo>) this.beds)
                if(check.id.equalsIgnoreCase(e.id)) {

                    // update everything:
                    check.id = e.id;
                    check.name = e.name;
                    check.type = e.type;
                    check.ward = e.ward;
                    check.section = e.section;
                    check.room = e.room;
                    check.patientId = e.patientId;
                    check.status = e.status;
                    check.location = e.location;
                    check.isAlarmed = e.isAlarmed;
                    check.isOnline = e.isOnline;
                    check.isActive = e.isActive;

                    // done:
                    found = true;
                    break;
                }
            // A bed with an unknown id is appended. The listener and subscriptions receive e, the
            // freshly mapped bed, not the stored instance.
            if(!found)
                this.beds.add(e);

            // fire the event:
            if(this.hasListener())
                ((DomainCallbacks) this.listener).onBedSelected(e);

            // update subscriptions:
            for(Object action : subscriptions)
                ((DomainActions) action).setBed(e);

        } else if(message instanceof ResultListRequest) {

            // map the patients:
            ResultListRequest rs = (ResultListRequest) message;

            // manage the result:
            if(rs.isSuccess()) { // success

                // Patients are replaced wholesale. Beds keep their patientId links, which
                // buildDomainItems resolves against the new list.
                this.patients.clear();
                for(PatientSearchParams item : (ArrayList<PatientSearchParams>) rs.entries)
                    this.patients.add(item.toDetails());

                if(this.hasListener())
                    ((DomainCallbacks) listener).onDomainPatientsCompleted(null);

            } else  // failure
            if(this.hasListener()) {
                ((DomainCallbacks) this.listener).onDomainPatientsCompleted(new ServerError(rs.errorCode, rs.errorMessage));
            }

        } else if(message instanceof ParamsHolder) {

            // map the object:
            PatientData p = ((ParamsHolder) message).params.toDetails();

            // check for a match:
            boolean found = false;
            // An existing patient is updated in place through copyTo, so the stored instance keeps
            // its identity; the listener gets the new object p.
            for(PatientData check : (ArrayList<PatientData>) this.patients)
                if(check.id.equalsIgnoreCase(p.id)) {
                    p.copyTo(check);
                    found = true;
                    break;
                }
            // An unknown patient is appended; subscriptions then get the patient id as their
            // title.
            if(!found)
                this.patients.add(p);

            // propagate to the domain events:
            if(this.hasListener())
                ((DomainCallbacks) this.listener).onPatientSelected(p);

            // update subscriptions:
            for(Object action : subscriptions)
                ((DomainActions) action).setTitle2(p.id);

        } else if(message instanceof DualTextHolder) {

            // first names the source bed and second the destination bed. Finding both moves the
            // patient, finding only the source discharges, and finding only the destination admits
            // the patient in params.
            DualTextHolder rq = (DualTextHolder) message;

            // find the source and the destination
            BedInfo bsource = null;
            BedInfo bdest = null;
            // The scan does not break early, so when several beds match the same id, the last one
            // wins.
            for(Object co : this.beds) {
                b = (BedInfo) co;
                if(b.id.equalsIgnoreCase(rq.first)) {
                    bsource = b;
                }
                if(b.id.equalsIgnoreCase(rq.second)) {
                    bdest = b;
                }
            }

            // no bed matched:
            if(bsource == null && bdest == null) {
                // With neither bed known, the listener gets a "WRONG BEDS" error with code 100.
                // The message is still reported as handled, and subscriptions are not touched.
                if(this.hasListener()) {
                    Logger2.warn("DomainModule", "onCommandReceived::PatientMovedRQ: WARN: both source and destination beds are null");
                    ((DomainCallbacks) this.listener).onAssignmentChanged(null, null, null, new ErrorInfo("WRONG BEDS", 100));
                } else {
                    Logger2.warn("DomainModule", "onCommandReceived::PatientMovedRQ: no listener attached");
                }
                return true;
            }

            // psource is set only on discharge and pdest only when admission adds a new patient;
            // they choose the extra callback after onAssignmentChanged.
            PatientData psource = null;
            PatientData pdest = null;
            // The single-bed cases always set changed, even if the data already matched.
            if(bsource == null || bdest == null) {

                // only the source bed: the patient leaves it
                if(bsource != null) {

                    // save the patient ID:
                    String pid = bsource.patientId;
                    // The id is saved before the bed's link is cleared, because the patient is
                    // looked up by it afterwards.
                    bsource.patientId = "";

                    // find and remove the patient:
                    for(PatientData p : (ArrayList<PatientData>) this.patients) {
                        if(p.id.equalsIgnoreCase(pid)) {
                            psource = p;
                            break;
                        }
                    }
                    // The removal happens after the loop, so the list is not modified while it is
                    // being iterated.
                    if(psource != null)
                        this.patients.remove(psource);

                } else {

                    // only the destination bed: the patient is assigned to it
                    bdest.patientId = rq.params.facility;

                    // analyze the patients and find if already present:
                    boolean found = false;
                    // The admitted patient's id comes from params.facility, and the bed link is
                    // set to it before the lookup.
                    for(PatientData p : (ArrayList<PatientData>) this.patients) {
                        if(p.id.equalsIgnoreCase(rq.params.facility)) {
                            // A patient already in the list is refreshed in place; pdest stays
                            // null, so onBedPatientChanged is not fired for it.
                            rq.params.toDetails().copyTo(p);
                            found = true;
                            break;
                        }
                    }

                    // add the mapped patient data:
                    if(!found) {
                        // Only a newly added patient is reported through onBedPatientChanged
                        // below.
                        pdest = rq.params.toDetails();
                        this.patients.add(pdest);
                    }
                }
                // Both single-bed paths share this, so subscriptions are always told to move on.
                changed = true;

            } else {

                // nothing to change when both beds already hold the same patient
                if(!bdest.patientId.equals(bsource.patientId)) {

                    // copy the patient id to destination and clear it in source:
                    bdest.patientId = bsource.patientId;
                    // Example: the source holds X and the destination holds Y. Afterwards the
                    // destination holds X and the source link is cleared; Y stays in patients but
                    // no bed points to it.
                    bsource.patientId = "";
                    changed = true;
                }
            }

            // finally fire the event:
            if(this.hasListener())
                ((DomainCallbacks) this.listener).onAssignmentChanged(bsource, bdest, rq.params.toDetails(), null);
            else
                Logger2.warn("DomainModule", "onCommandReceived::onDomainPatientMoved: no listener attached");

            // report the removed or added patient:
            if(psource != null) {
                // A discharge is reported with the source bed and the patient removed from the
                // list.
                if(this.hasListener())
                    ((DomainCallbacks) this.listener).onBedPatientSelected(bsource, psource);
            } else if(pdest != null) {
                // An admission of a new patient is reported with the destination bed and the added
                // patient.
                if(this.hasListener())
                    ((DomainCallbacks) this.listener).onBedPatientChanged(bdest, pdest, null);
            }

            // update and dispatch all boundings:
            if(changed) {
                // onNext runs only when a link was actually rewritten; a move between beds that
                // already share the patient skips it.
                for(Object action : subscriptions)
                    ((DomainActions) action).onNext();
            }

        } else if(message instanceof TextHolder) {

            // Discharges by patient id, given in rq.text, rather than by bed.
            PatientData psource = null;
            TextHolder rq = (TextHolder) message;

            // b is reset to null on each miss, so after the loop it is the first bed that held the
            // patient, or null.
            brlist = this.beds;
            b = null;
            for(Object co : brlist) {

                // check by bed too:
                b = (BedInfo) co;
                // Only the first bed holding the patient is unlinked; the loop stops there.
                if(b.patientId.equalsIgnoreCase(rq.text)) {
                    b.patientId = "";
                    break;
                } else
                    b = null;
            }

            // find and remove the patient:
            for(PatientData p : (ArrayList<PatientData>) this.patients)
                if(p.id.equalsIgnoreCase(rq.text)) {
                    // The break right after remove is required, because continuing the for-each
                    // over a modified ArrayList throws ConcurrentModificationException.
                    psource = p;
                    // onBedPatientSelected below may receive a null bed, a null patient or both,
                    // and subscriptions get onNext in every case.
                    this.patients.remove(psource);
                    break;
                }

            // finally fire the event:
            if(this.hasListener())
                ((DomainCallbacks) this.listener).onBedPatientSelected(b, psource);

            // update all the boundings...
            for(Object action : subscriptions)
                ((DomainActions) action).onNext();

        } else if(message instanceof QueryHolder) {

            // text is the bed id and params.facility the patient to assign to that bed.
            QueryHolder m = (QueryHolder) message;

            // find the bed:
            b = null;
            for(Object co : this.beds) {
                b = (BedInfo) co;
                // The bed link is rewritten before the patient list is checked; b ends up null
                // when no bed matches.
                if(b.id.equalsIgnoreCase(m.text)) {
                    b.patientId = m.params.facility;
                    break;
                } else
                    b = null;
            }
            // Without a matching bed, the listener gets a "MISSING BED" error with code 100 and
            // nothing is changed.
            if(b != null) {

                // analyze the patients and find if already present:
                boolean found = false;
                PatientData p = null;
                for(PatientData check : (ArrayList<PatientData>) this.patients)
                    if(check.id.equalsIgnoreCase(m.params.facility)) {
                        // The stored patient is refreshed through copyTo, while the fresh object p
                        // is what the listener receives.
                        p = m.params.toDetails();
                        p.copyTo(check);
                        found = true;
                        break;
                    }

                // add the mapped patient data:
                if(!found) {
                    // A patient not yet known is added, so the new bed link resolves in
                    // buildDomainItems.
                    p = m.params.toDetails();
                    this.patients.add(p);
                }

                // finally fire the event:
                if(this.hasListener())
                    ((DomainCallbacks) this.listener).onBedPatientChanged(b, p, null);

                // update any bounding...
                for(Object action : subscriptions)
                    ((DomainActions) action).onNext();

            } else if(this.hasListener()) {
                ((DomainCallbacks) this.listener).onBedPatientChanged(null, null, new ErrorInfo("MISSING BED", 100));
            }

        } else if(message instanceof PlainRequest) {

            // Only forwards a refresh request; no state changes.
            if(this.hasListener()) {
                ((DomainCallbacks) this.listener).onRefresh();
            }

        } else if(message instanceof ValueRequest) {

            ValueRequest rs = (ValueRequest) message;
            // On success the flag is recomputed from scratch. Example: "TRUE" gives true, while
            // "yes" or a null value gives false.
            if(rs.isSuccess()) { // success: update the pending flag
                this.pendingFlag = false;
                if(rs.value != null && rs.value.equalsIgnoreCase("true"))
                    this.pendingFlag = true;
                if(this.hasListener()) {
                    ((DomainCallbacks) this.listener).onLoaded(null);
                }
            } else {
                // On failure the flag keeps its old value and onLoaded gets the server error.
                if(this.hasListener()) {
                    ((DomainCallbacks) this.listener).onLoaded(new ServerError(rs.errorCode, rs.errorMessage));
                }
            }

        } else if(message instanceof PingRequest) {

            PingRequest rs = (PingRequest) message;
            // The ping result only goes to the listener: null on success, a ServerError otherwise.
            if(!rs.isSuccess()) {
                if(this.hasListener())
                    ((DomainCallbacks) this.listener).onPing(new ServerError(rs.errorCode, rs.errorMessage));
            } else if(this.hasListener()) {
                ((DomainCallbacks) this.listener).onPing(null);
            }

        } else if(message instanceof FlagRequest) {

            // rs.enabled is the availability that was requested, and it is reported whether or not
            // the request succeeded.
            FlagRequest rs = (FlagRequest) message;

            // manage the result:
            if(!rs.isSuccess()) { // failure.. log it
                if(rs.enabled) {
                    // The clinical event type follows the requested state, on or off, and is sent
                    // only on failure.
                    DGMClinicalLogHelper.sendClinicalEvent(this, DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_SWITCHING_AVAILABILITY_ON, "");
                } else {
                    DGMClinicalLogHelper.sendClinicalEvent(this, DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_SWITCHING_AVAILABILITY_OFF, "");
                }
                // available is not touched, so the listener is told the unchanged current value
                // along with the error, and each subscription shows the server message.
                Logger2.error("DomainModule", "Error setting device availability: " + rs.errorCode);
                if(this.hasListener()) {
                    ((DomainCallbacks) this.listener).onFlagChanged(this.available, new ServerError(rs.errorCode, rs.errorMessage));
                }

                // dispatch notice to the subscribed listener:
                for(Object action : subscriptions) {
                    ((DomainActions) action).showMessage(rs.errorMessage);
                }
            } else {

                // report the success..
                Logger2.verbose("DomainModule", "Availability correctly set");
                // Success adopts the requested state; subscriptions get it through setBusy.
                this.available = rs.enabled;
                if(this.hasListener()) {
                    ((DomainCallbacks) this.listener).onFlagChanged(rs.enabled, null);
                }

                // update the subscriptions:
                for(Object action : subscriptions) {
                    ((DomainActions) action).setBusy(rs.enabled);
                }
            }

        } else if(message instanceof CommandRequest) {

            // CommandRequest, CloseRequest, BedsRequest and HeartbeatRequest are handled the same
            // way: success calls onClear and then onBack on each subscription. Failure is consumed
            // silently and still returns true.
            CommandRequest rs = (CommandRequest) message;
            if(rs.isSuccess()) { // success
                if(this.hasListener())
                    ((DomainCallbacks) this.listener).onClear();

                // update all the boundings...
                for(Object action : subscriptions)
                    ((DomainActions) action).onBack();
            }

        } else if(message instanceof CloseRequest) {

            // Same success handling as CommandRequest.
            CloseRequest rs = (CloseRequest) message;
            if(rs.isSuccess()) { // success
                if(this.hasListener())
                    ((DomainCallbacks) this.listener).onClear();

                // update all the boundings...
                for(Object action : subscriptions)
                    ((DomainActions) action).onBack();
            }

        } else if(message instanceof BedsRequest) {

            // Same success handling as CommandRequest.
            BedsRequest rs = (BedsRequest) message;
            if(rs.isSuccess()) { // success
                if(this.hasListener())
                    ((DomainCallbacks) this.listener).onClear();

                // update all the boundings...
                for(Object action : subscriptions)
                    ((DomainActions) action).onBack();
            }

        } else if(message instanceof HeartbeatRequest) {

            // Same success handling as CommandRequest.
            HeartbeatRequest rs = (HeartbeatRequest) message;
            if(rs.isSuccess()) { // success
                if(this.hasListener())
                    ((DomainCallbacks) this.listener).onClear();

                // update all the boundings...
                for(Object action : subscriptions)
                    ((DomainActions) action).onBack();
            }

        } else if(message instanceof ItemListHolder) {

            // map and verify by looping all in case of differences...
            ItemListHolder rq = (ItemListHolder) message;

            // changes collects only the beds whose assignment flags actually differ; views with no
            // matching bed are ignored.
            ArrayList<BedInfo> changes = new ArrayList<BedInfo>();
            changed = false;
            for(IdHostView m : (ArrayList<IdHostView>) rq.items) {

                for(BedInfo curr : (ArrayList<BedInfo>) this.beds) {

                    // update the state if there are differences...
                    if(curr.id.equalsIgnoreCase(m.bedId)) {
                        // The three flags arrive as text and are parsed with ToastUtils.parseFlag
                        // before being compared with the stored booleans.
                        boolean mine = ToastUtils.parseFlag(m.isMine);
                        boolean inCharge = ToastUtils.parseFlag(m.isInCharge);
                        boolean disconnected = ToastUtils.parseFlag(m.isInChargeDisconnected);
                        if(curr.assignedToMe != mine
                                || curr.assignedToOthers != inCharge
                                || curr.inChargeDisconnected != disconnected) {

                            // save for the event:
                            changed = true;

                            curr.assignedToMe = mine;
                            curr.assignedToOthers = inCharge;
                            curr.inChargeDisconnected = disconnected;
                            changes.add(curr);
                        }
                        // Only the first bed with the matching id is considered for each view.
                        break;
                    }
                }
            }

            // dispatch the clear and the changed beds:
            if(changed) {
                // fire the event if required:
                if(this.hasListener()) {
                    ((DomainCallbacks) this.listener).onClear();
                    ((DomainCallbacks) this.listener).onBedDataChanged(changes);
                }

                // update all the boundings..
                for(Object action : subscriptions)
                    ((DomainActions) action).onBack();
            } else if(this.hasListener()) {
                ((DomainCallbacks) this.listener).onResult(null);
            }

        } else if(message instanceof ItemsRequest) {

            // Each search result becomes a DomainItem pairing a bed with the patient details. On
            // failure, items stays empty and err carries the server error.
            ItemsRequest rs = (ItemsRequest) message;

            // map the search results:
            ArrayList<DomainItem> items = new ArrayList<DomainItem>();
            ServerError err = null;
            if(rs.isSuccess()) {
                for(PatientSearchDetails details : (ArrayList<PatientSearchDetails>) rs.items) {
                    DomainItem domain = new DomainItem();
                    IdHostView bedParams = details.details;
                    // A result without a bed gets an empty BedInfo, so domain.bed is never null for
                    // the receiver.
                    domain.bed = bedParams == null ? new BedInfo() : bedParams.toBed();
                    domain.patient = details.toDetails();
                    items.add(domain);
                }
            } else
                err = new ServerError(rs.errorCode, rs.errorMessage);

            // fire the event on the main thread:
            if(this.hasListener()) {
                // hasListener is checked now, but delivery happens later on the main thread
                // through DispatchTask. The two posting branches pass different integer codes, 1
                // here and 2 below.
                new Handler(Looper.getMainLooper()).post(new DispatchTask(this, items, 1, err));
            } else
                Logger2.warn("DomainModule", "onCommandReceived:SearchRS: WARN: no listener attached (2)");

        } else if(message instanceof TextRequest) {

            TextRequest rs = (TextRequest) message;

            ServerError err = null;
            if(!rs.isSuccess()) {
                err = new ServerError(rs.errorCode, rs.errorMessage);
            }

            // fire the event on the main thread:
            if(this.hasListener()) {
                // The whole response object is posted, with err null when the request succeeded.
                new Handler(Looper.getMainLooper()).post(new DispatchTask(this, rs, 2, err));
            } else
                Logger2.warn("DomainModule", "onCommandReceived::ResolvePatientCodeRS: WARN: no listener attached (2)");

        } else {
            // not a domain message
            return false;
        }

        // Reached by every handled branch except the early return for unknown beds, which also
        // returns true.
        return true;
    }


}
