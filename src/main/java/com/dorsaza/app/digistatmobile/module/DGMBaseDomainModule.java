/*
 * Base for domain modules that implements DomainActions. setTitle2, setBed, onBack and onNext
 * repost their work to the main thread as dispatch objects, while most other callbacks are empty
 * hooks for subclasses. isVisibleFor decides from moduleType which items a module can show, and
 * isUserLoggedIn checks for a User module session.
 */
package com.dorsaza.app.digistatmobile.module;

import core.BedInfo;
import core.DomainActions;
import core.DomainItem;
import core.DomainItemContainer;

import app.archive.Logger2;

import app.clicks.DispatchRunnable;

import app.modules2.DispatchTask;
import app.modules2.DomainChangeNotifier;
import app.modules2.ModuleBase;
import app.modules2.ModuleEventListener;

import android.os.Handler;
import android.os.Looper;

import com.dorsaza.app.digistatmobile.modules.user.UserModule;

import java.util.ArrayList;

public abstract class DGMBaseDomainModule extends ModuleBase implements DomainActions {

    public static final int MODE_ALL = 0;

    public abstract String getDomainItemIdentifier(DomainItem domainItem);

    public ModuleEventListener domainInfo = null;
    public DomainItemContainer selectedItem = null;

    @Override
    public void setTitle2(final String patientID) {
        Logger2.verbose("DGMBaseDomainModule", "onPatientEdited: patient id=" + patientID);

        // Posting through a main-looper Handler runs the dispatch on the UI thread whatever thread
        // calls in, and always after this method returns.
        new Handler(Looper.getMainLooper()).post(
                new DispatchRunnable(29, this, patientID));
    }

    public void onActivated() { }

    @Override
    public final void setBed(final BedInfo bedInfo) {
        Logger2.verbose("DGMBaseDomainModule", "onBedInfoUpdate: bed=" + bedInfo);

        new Handler(Looper.getMainLooper()).post(
                new DispatchTask(0, this, bedInfo));
    }

    public void onRefreshed() { }

    public void onDeactivated() { }

    public void onModuleResumed() { }

    public void onItemsLoaded(ArrayList items) { }

    @Override
    public void clear2() { }

    @Override
    public final void setBusy(final boolean busy) { }

    @Override
    public final void showMessage(String s) { }

    @Override
    public void onBack() {
        Logger2.verbose("DGMBaseDomainModule", "onDomainChanged");

        // onBack posts a DomainChangeNotifier with code 0 and onNext posts one with code 1; both
        // go to the main thread.
        new Handler(Looper.getMainLooper()).post(new DomainChangeNotifier(this, 0));
    }

    @Override
    public void showItem(final DomainItem domainItem) {
        Logger2.verbose("DGMBaseDomainModule", "onDomainItemDeselected");

        // This only clears the selection and ignores the item, so hasSelectedItem is false
        // afterwards.
        selectedItem = null;
    }

    @Override
    public void onNext() {
        Logger2.verbose("DGMBaseDomainModule", "onDomainInvalidated");

        new Handler(Looper.getMainLooper()).post(new DomainChangeNotifier(this, 1));
    }

    @Override
    public void updateItem(final DomainItem domainItem) { }

    public final boolean hasSelectedItem() { return selectedItem != null; }

    public final boolean isUserLoggedIn() {

        // serviceHolder must be set; a missing User module or a module without a session both give
        // false.
        final UserModule user = (UserModule) serviceHolder.getModule("User");

        return (user != null) && (user.hasSession());
    }

    public boolean isVisibleFor(final DomainItem item) {

        if (item == null) {
            return false;
        }

        // moduleType 0 accepts any non-null item, 1 needs a bed, 2 a patient, and 3 both. Any
        // other type shows nothing. For example, type 3 with a patient but no bed gives false.
        switch (this.moduleType) {
            case MODE_ALL: {
                return true;
            }

            case 3: {
                return item.hasBed() && item.hasPatient();
            }

            case 2: {
                return item.hasPatient();
            }

            case 1: {
                return item.hasBed();
            }

            default: {
                return false;
            }
        }
    }
}
