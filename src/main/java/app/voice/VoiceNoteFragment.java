/*
 * Base fragment for the voice-note activity. It keeps its host activity between attach and detach,
 * tracks the current item, and supplies mostly empty callbacks for subclasses to override. When
 * the service is bound or a domain refresh completes, it asks the Domain module whether the
 * current item was invalidated and, if so, shows an alert. It also rewrites an alarm counter label
 * inside a tab strip and shows the current item through an optional dialog helper. It limits one
 * menu action to the patients fragment under settings conditions.
 */
package app.voice;

import app.collections.ViewUtils;

import app.archive.Logger2;

import app.error.ServerError;

import app.prefs.AppPreferences;

import app.fennelia.ui.CallbackDispatcher;
import app.fennelia.ui.DispatchListener;

import tags.TagSet;
import app.voice.listeners.VNActivityCallbacks;

import app.voice.model.NoteItem;

import core.BedInfo;
import core.DomainItemContainer;

import com.google.android.material.tabs.TabLayout.Tab;

import settings.QuareriaSettings;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.voice.VNActivity;

import java.util.List;
import java.util.Locale;

/**
 * This fragment defines special lifecycle methods used by fragments in VNActivity activity..
 * Subclasses override these methods.
 *
 */

public class VoiceNoteFragment extends Fragment implements VNActivityCallbacks {
    /** Main Voice Activity */
    public VNActivity activity = null;

    /**
     * Needs the activity set in onAttach, and checks nothing without it. When the current item is
     * invalidated, the alert is shown with a callback dispatcher carrying code 19 and this
     * fragment.
     */
    public void onServiceBound() {
        Logger2.debug("a", "onServiceBound");

        if(activity == null) {
            Logger2.warn("a", "onServiceBound: WARN: activity is null!");
            return;
        } else {
            // Logs null when there is no current item rather than dereferencing it.
            final Object logString = currentItem != null ? currentItem.item : currentItem;
            Logger2.verbose("a", String.format("checkAndNotifyCurrentInvalidDomainItem: current domain item: %s", logString));
            if(currentItem != null && ((DomainModule) activity.voiceModule.serviceHolder.getModule("Domain"))
                    .isDomainItemInvalidated(currentItem.item)) {
                if (activity != null) {
                    final String message = getString(R.string.SYS_ALERT_MISSING_ALARMS_MESSAGE);
                    Logger2.verbose("a", "checkAndNotifyCurrentInvalidDomainItem_callback");
                    activity.connectionHelper.showOkDialog(
                            message,
                            new CallbackDispatcher(19, this)
                    );
                }
            }
        }
    }

    /** the current domain item (can be null) */
    public TagSet currentItem = null;

    /* ---------------------------------------------------------------------------
     *
     *      counter label
     *
     * ---------------------------------------------------------------------------
     */

    /**
     * Updates the given TAB header counter label, provided the activity has already been initialised
     * @param tabContainer  tab container
     * @param tab           tab instance
     * @param counter       new value set in
     * @return  true provided fragment is attached with a valid activity and <tt>tab</tt> is not null
     */
    public final boolean updateAlarmCounterTabLabel(final TabLayout tabContainer, final Tab tab, int counter) {
        // activity needed for getString()
        if(getActivity() != null && tab != null) {
            // The tab argument is only null-checked; the label itself is reached through
            // tabContainer.
            Logger2.debug("a", String.format(Locale.getDefault(),"updateAlarmCounterTabLabel: set %d", counter));
            // updates label
            final String defaultTitle = getString(R.string.SCM_ALARMS_ALARMS_LIST_DEFAULT);
            // A counter of -1 shows the default title with no number. Every other value, 0
            // included, is formatted into the titled string.
            final String title = counter == -1 ? defaultTitle : String.format(getString(R.string.SCM_ALARMS_ALARMS_LIST_TITLE_FORMATTED), counter);

            // this is the counter label (ouch, ugly one!)
            final LinearLayout layout = (LinearLayout) tabContainer.getChildAt(0);
            // Relies on this tab strip layout: its first child is a LinearLayout, whose second
            // child is a LinearLayout holding the TextView as its own second child. Any other
            // structure makes these casts fail.
            final LinearLayout counterNode = (LinearLayout) layout.getChildAt(1);
            final TextView counterView = (TextView) counterNode.getChildAt(1);

            counterView.setText(title);

            // Zero and nonzero counts use different fixed color resources, and each pair is chosen
            // again by the theme flag from QuareriaSettings.
            if(counter == 0) {
                if(QuareriaSettings.getInstance(getContext()).duhTheme) {
                    counterView.setTextColor(getResources().getColor(2131099809));
                    // selected color
                    if(tabContainer.getSelectedTabPosition() == 1) {
                        // When the tab at position 1 is selected, this color replaces the one just
                        // set.
                        counterView.setTextColor(getResources().getColor(2131100016));
                    }
                } else {
                    counterView.setTextColor(getResources().getColor(2131099931));
                }
            } else {
                if(QuareriaSettings.getInstance(getContext()).duhTheme) {
                    counterView.setTextColor(getResources().getColor(2131099921));
                } else {
                    counterView.setTextColor(getResources().getColor(2131099920));
                }
            }

            // True only means the label was updated; false is returned without touching any view.
            return true;
        } else {
            Logger2.warn("a", "updateAlarmCounterTabLabel: WARN: activity or tab null!");
            return false;
        }
    }

    /* ---------------------------------------------------------------------------
     *
     * Fragment lifecycle
     *
     * ---------------------------------------------------------------------------
     */

    @Override
    public final void onAttach(Activity main) {
        super.onAttach(main);
        // The host must be a VNActivity, or this cast throws.
        this.activity = (VNActivity) main;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // enable menu integration in host
        setHasOptionsMenu(true);
    }

    /* ---------------------------------------------------------------------------
     *
     *       notifications
     *
     * ---------------------------------------------------------------------------
     */

    public void notifyCurrentItem(final boolean percent) {
        // Local copy of the field, used for the null check and the calls below.
        com.google.android.material.datepicker.PatientHeader dialogHelper = this.dialogHelper;

        if (dialogHelper != null && currentItem != null) {
            // False shows the patient view built from a DomainItemContainer that wraps the item;
            // true passes the item and the flag straight to showItem.
            if (!percent)
                dialogHelper.showPatient(
                        getContext(),
                        activity.patientFormat,
                        new DomainItemContainer(currentItem.item)
                        );
            else {
                dialogHelper.showItem(currentItem.item, percent);
            }

        }
    }

    public void showCurrentItemDialog() {
        if (dialogHelper != null && currentItem != null) {
            // Dereferences activity without a check, so this must only run while attached. The
            // service's connection state picks the patient view when disconnected and the item
            // view when connected.
            if (!activity.serviceHelper.service.isConnected())
                dialogHelper.showPatient(
                        getContext(),
                        activity.patientFormat,
                        new DomainItemContainer(currentItem.item)
                );
            else {
                // Reached only after isConnected returned true; it is queried again for the flag.
                dialogHelper.showItem(currentItem.item, activity.serviceHelper.service.isConnected());
            }
        }
    }

    /* ---------------------------------------------------------------------------
     *
     * Options menu
     *
     * ---------------------------------------------------------------------------
     */

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Logger2.verbose("a", String.format("onCreateOptionsMenu: menu=%s", menu));

        // the action is shown only in the patients fragment
        boolean showMenu = this instanceof PatientsFragment;

        // Even in the patients fragment, the action is hidden when getAutoEnableMyPatients()
        // returns "1" or userRightsMode is 1.
        AppPreferences appPreferences = AppPreferences.getInstance(activity);

        if(appPreferences != null && (appPreferences.getAutoEnableMyPatients().equals("1")
                || QuareriaSettings.getInstance(activity).userRightsMode == 1)) {
            showMenu = false;
        }

        // Only menu_idbyname is changed; other items keep their visibility.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem menuItem = menu.getItem(i);

            switch (menuItem.getItemId()) {
                case R.id.menu_idbyname: {
                    menuItem.setVisible(showMenu);
                    break;
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After detach, onServiceBound and onComplete see a null activity and only log a warning.
        this.activity = null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Cleared again on destroy as well.
        this.activity = null;
    }


    /* ---------------------------------------------------------------------------
     *
     *       Callbacks, overridden locally if necessary
     *
     * ---------------------------------------------------------------------------
     */

    @Override
    public void onError(String vNotesEnabledAtMinimum) {
        // do nothing
    }

    /**
     * This and the following empty callbacks are no-ops here; subclasses override the ones they
     * need.
     */
    @Override
    public void refresh() {
    }

    @Override
    public void setUnlistenedCount(int unlistenedCount) {
        // do nothing
    }

    @Override
    public void setRecording(boolean isRecording) {
        // do nothing
    }

    /* -------------------------------------------------------------------------------
     *
     *    Handle Bed selection & Domain refresh
     *
     * -------------------------------------------------------------------------------
     */

    @Override
    public void onModuleLoaded(final BedInfo bed) {
        // do nothing
    }

    @Override
    public void setPhysicalDelete(final boolean enabled) {
        // do nothing
    }

    public void onSubjectsLoaded(final ServerError error, final List responseData) {
        // do nothing
    }

    public void onVoiceMessagesLoaded(final ServerError error, final List responseData) {
        // do nothing
    }

    public void onMessageAdded(NoteItem item) {
        // do nothing
    }

    public void onMessageDeleted(final ServerError error) {
        // do nothing
    }

    public void onMessageDeleted(NoteItem item) {

    }

    public void updateTabBadge() {

    }

    /**
     * Optional helper used by notifyCurrentItem and showCurrentItemDialog; both do nothing while
     * it is null.
     */
    public com.google.android.material.datepicker.PatientHeader dialogHelper = null;

    @Override
    public void setValidity(int validityMins) {

    }

    /** Checks the current item after a domain refresh and shows a popup if needed */
    @Override
    public void onComplete() {
        // Uses the same invalidation check as onServiceBound, but the alert callback here is a
        // DispatchListener with code 20 rather than the code 19 dispatcher.
        if(activity != null && currentItem != null) {
            Logger2.verbose("a", String.format("onVNDomainRefresh: current bed: %s", currentItem.item));
            final boolean bolNeedToNotify = ((DomainModule) activity.voiceModule.serviceHolder.getModule("Domain"))
                    .isDomainItemInvalidated(currentItem.item);
            ViewUtils.logFlag("onVNDomainRefresh: bolNeedToNotify=", "a", bolNeedToNotify);
            if (bolNeedToNotify) {
                if(activity != null) {
                    activity.connectionHelper.showOkDialog(
                            getString(R.string.SYS_ALERT_MISSING_ALARMS_MESSAGE),
                            new DispatchListener(20, this)
                    );
                }
            }
        } else {
            // Logged only, with no dialog, when either the activity or the current item is
            // missing.
            Logger2.warn("a", "onVNDomainRefresh: WARN: activity or patient is null!");
        }
    }
}
