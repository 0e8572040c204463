/*
 * Hosts the collect module's screen and acts as that module's listener. When the service binds, it
 * gets the COLLECT module, builds the bottom navigation menu, registers itself with the module and
 * picks what to show: the patient list, or a device detail fragment for a patient or bed named by
 * the launching intent. Module events that arrive through the CLCallbacks methods are forwarded to
 * the attached fragments, and anonymize, format and connection changes go to CollectPresenter
 * fragments. collectModule is set on bind and cleared in onPause, so most calls need a bind since
 * the last pause. startMonitor marks the module as collecting and sends a start request, and
 * onPause stops that monitor again.
 */
package com.dorsaza.app.digistatmobile.modules.collect;

import app.backpress.ActivityBackHandler;
import app.backpress.BottomNavMenuController;

import app.reflect.model.BitmapSaver;

import app.fennelia.ui.DispatchListener;

import app.collect.CLCallbacks;

import app.modules2.KeyValuePair;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.collect.ui.CLDevicesFragment;
import app.collect.ui.CLPatientsFragment;
import app.collect.ui.CollectPresenter;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity;
import com.dorsaza.app.digistatmobile.modules.fennelia.fragment.DGMBottomNavBar;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.ui.UMSBarView;

import app.error.ErrorInfo;
import app.error.ServerError;

import app.archive.Logger2;

import app.common.CallbackHandler;
import app.common.Bed;

import galterel.GalteRel;

import core.BedInfo;

import recordingstatus.RecordingStatus;

import app.analytics.recorder.EventRecorder;

import app.lifecycle.ActivityLifecycleTracker;

import utils.FileTypeResolver;
import utils.ToastUtils;

import app.motion.MotionUtils;

import evvetia.EvveTia;

import settings.QuareriaSettings;

import app.vitals.row.CallbackDispatcher;

import java.util.ArrayList;
import java.util.Iterator;

public class CLActivity extends DGMBaseModuleActivity implements CLCallbacks {
   /**
    * Set in onServiceBound from the service's module registry under the key COLLECT, and set back
    * to null in onPause. startDetailFragment does nothing while it is null.
    */
   public CLModule collectModule = null;
   /**
    * Rebuilt in onServiceBound and onReconnecting. Before each rebuild the old instance has its
    * popup dismissed and its menu cleared, so the old entries are gone before the new menu is
    * built.
    */
   public BottomNavMenuController collectAdapter;
   public CallbackHandler collectController;
   public DGMBottomNavBar bottomNavBar;
   /**
    * Patient or bed request parsed from the launching intent. onServiceBound compares its value,
    * ignoring case, with each patient id and clears it after that first use, whether or not a
    * match was found.
    */
   public KeyValuePair pendingItem = null;
   public ActivityBackHandler backPressedCallback;

   /**
    * Replaced by a new instance on every startPatientsFragment call; a previous instance is
    * removed first.
    */
   public CLPatientsFragment patientsFragment = null;
   /**
    * Newest detail fragment. Its pendingRefresh flag and model let onServiceBound restart
    * monitoring after a rebind.
    */
   public CLDevicesFragment devicesFragment = null;
   public boolean monitoring = false;

   /**
    * Starts empty, but becomes null when the intent extras lack ModuleCommand, so later code
    * checks for null before calling length or isEmpty. It holds either a bed name to open or "-1",
    * and it is emptied once handled.
    */
   public String moduleCommand = "";

   /**
    * Forwards the call to each attached fragment that is non-null, implements CLCallbacks and is
    * visible. The nested do-while loops only skip fragments that fail one of these checks, and the
    * method returns once the iterator is exhausted.
    */
   @Override
   public final void onComplete() {
      Logger2.verbose("CLActivity", "onDomainRefresh");
      Iterator iterator = this.getFragments2().iterator();

      while (true) {
         Fragment frag;
         do {
            do {
               do {
                  if (!iterator.hasNext()) {
                     return;
                  }

                  frag = (Fragment)iterator.next();
               } while (frag == null);
            } while (!(frag instanceof CLCallbacks));
         } while (!frag.isVisible());

         ((CLCallbacks)frag).onComplete();
      }
   }

   /**
    * Opens the device detail screen for one patient or bed. It makes a new CLDevicesFragment on
    * every call, so no earlier fragment's state is reused.
    */
   public final void startDetailFragment(GalteRel item) {
      if (this.collectModule != null) {
         this.syncDrawerToggle();
         FragmentManager fragmentManager = this.getSupportFragmentManager();
         this.devicesFragment = new CLDevicesFragment();
         Logger2.verbose("a", "setCLDomainItem: item=" + item);
         this.devicesFragment.model = item;
         // Filters go on the current bottom menu: the bed filter only when the item has a bed, the
         // patient filter only when it has a patient. Both can be set.
         if (this.collectAdapter != null) {
            if (item.hasBed()) {
               this.collectAdapter.setBedFilter(item.item.getBedName());
            }
            if (item.hasPatient()) {
               this.collectAdapter.setPatientFilter(item.getPatientId());
            }
         }

         // commit throws IllegalStateException once the activity's state has been saved. The retry
         // with commitAllowingStateLoss still shows the fragment, but that change can be lost if
         // the activity is then recreated.
         try {
            fragmentManager.beginTransaction().replace(R.id.dgmFragmentContainerView, this.devicesFragment, "CLDevices").addToBackStack((String)null).commit();
         } catch (IllegalStateException e) {
            fragmentManager.beginTransaction().replace(R.id.dgmFragmentContainerView, this.devicesFragment, "CLDevices").addToBackStack((String)null).commitAllowingStateLoss();
            Logger2.warn("CLActivity", "startDetailFragment: WARN: Main fragment my patients: state loss!");
         }

      }
   }

   /**
    * Base handling runs first, then the action_more item closes this screen. Returning true
    * reports every item as handled, whatever its id.
    */
   @Override
   public final boolean onNavigationItemSelected(MenuItem item) {
      super.onNavigationItemSelected(item);
      int id = item.getItemId();
      if (id == R.id.action_more) {
         this.finish();
      }

      return true;
   }

   /**
    * Same visible-CLCallbacks fan-out as onComplete, passing on onResetView.
    */
   @Override
   public final void onResetView() {
      Logger2.verbose("CLActivity", "onCLIntervalsChanged");
      Iterator iterator = this.getFragments2().iterator();

      while (true) {
         Fragment frag;
         do {
            do {
               do {
                  if (!iterator.hasNext()) {
                     return;
                  }

                  frag = (Fragment)iterator.next();
               } while (frag == null);
            } while (!(frag instanceof CLCallbacks));
         } while (!frag.isVisible());

         ((CLCallbacks)frag).onResetView();
      }
   }

   /**
    * Shows a fresh patient list. If one already exists, it is removed and the back stack is
    * emptied first, so the list ends up as the only back-stack entry.
    */
   public final void startPatientsFragment() {
      if (this.patientsFragment != null) {
         FragmentManager fragmentManager = this.getSupportFragmentManager();

         try {
            fragmentManager.beginTransaction().remove(this.patientsFragment).commit();
         } catch (IllegalStateException e) {
            fragmentManager.beginTransaction().remove(this.patientsFragment).commitAllowingStateLoss();
            Logger2.info("CLActivity", "State loss removing my patients fragment!");
         }

         // Flag 1 is POP_BACK_STACK_INCLUSIVE. Popping to the id of entry 0 therefore removes that
         // bottom entry and every entry above it. For example, a stack of [patients, devices] is
         // popped entirely.
         FragmentManager stackmanager = this.getSupportFragmentManager();
         if (stackmanager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry topStack = stackmanager.getBackStackEntryAt(0);
            stackmanager.popBackStack(topStack.getId(), 1);
         }

         this.patientsFragment = null;
      }

      // The new fragment replaces whatever is in the container and is added to the back stack. The
      // same commit fallback as in startDetailFragment applies.
      FragmentManager fragmentManager2 = this.getSupportFragmentManager();
      this.patientsFragment = new CLPatientsFragment();

      try {
         fragmentManager2.beginTransaction().replace(R.id.dgmFragmentContainerView, this.patientsFragment, "CLPatients").addToBackStack((String)null).commit();
      } catch (IllegalStateException e) {
         fragmentManager2.beginTransaction().replace(R.id.dgmFragmentContainerView, this.patientsFragment, "CLPatients").addToBackStack((String)null).commitAllowingStateLoss();
         Logger2.warn("CLActivity", "startPatientsFragment: WARN: Main fragment my patients: state loss!");
      }

   }

   @Override
   public final boolean onOptionsItemSelected(MenuItem item) {
      Logger2.verbose("CLActivity", "onOptionsItemSelected");
      return super.onOptionsItemSelected(item);
   }

   /**
    * Sets up the layout, drawer, action bar and status bar view. All module work waits for
    * onServiceBound.
    */
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      EventRecorder.trackEntry(new ActivityLifecycleTracker(this, 6));
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.dgm_activity_collect);
      this.setupNavigationDrawer();
      this.setupModuleActionBar();
      this.setupDrawerToggle();
      // Kept so that each BottomNavMenuController built in onServiceBound and onReconnecting
      // attaches to this bar.
      this.bottomNavBar = (DGMBottomNavBar)this.findViewById(R.id.dgmBottomNavBar);
      if (this.getIntent() != null) {
         this.pendingItem = DGMBaseModuleActivity.parsePatientBedBundle(this.getIntent());
      }

      this.backPressedCallback = new ActivityBackHandler(this, 9);
      // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
      // when the activity is destroyed.
      this.getOnBackPressedDispatcher().addCallback(this, this.backPressedCallback);
      // ModuleName and ModuleCommand are read only when the intent carried no patient/bed bundle,
      // so a pending item takes precedence over a command.
      if (this.pendingItem == null && this.getIntent() != null && this.getIntent().getExtras() != null) {
         this.setModuleActivityName(this.getIntent().getExtras().getString("ModuleName"));
         this.moduleCommand = this.getIntent().getExtras().getString("ModuleCommand");
      }

      this.barView = new UMSBarView(this.findViewById(android.R.id.content), 0, new FileTypeResolver(17));
      this.barView.applyMargin(MotionUtils.isWideScreen(this));
      // Notch adaptation runs only when the helper exists and its configuration is available. The
      // helper's holder is then cast to EvveTia, which supplies the cutout rectangle and list.
      if (this.deviceNotchHelper != null && this.deviceNotchHelper.isConfigurationAvailable()) {
         EvveTia evveTia = (EvveTia)this.deviceNotchHelper.holder;
         this.barView.adaptToNotch((Rect)evveTia.cutOutRect, (ArrayList)evveTia.delegate);
      }

      QuareriaSettings ds = QuareriaSettings.getInstance(this.getApplicationContext());
      // duhTheme set hides the bar's container view, otherwise it is shown.
      if (ds.duhTheme) {
         this.barView.hideContainerView();
      } else {
         this.barView.showContainerView();
      }

      this.barView.resetAlarms();
      this.barView.setMode(1);
      this.barView.setAlarmImageViewListener(new CallbackDispatcher(24, this));
   }

   /**
    * The error argument is ignored and null is passed to the base class. The outer while(true)
    * runs its body only once, because every path after the fragment scan ends in return.
    */
   @Override
   public final void onServiceBound(ErrorInfo error) {
      super.onServiceBound((ErrorInfo)null);
      // Current anonymize state and patient format are pushed to fragments that already exist, for
      // example ones restored after recreation.
      this.onAnonymizeStatusChange(this.serviceHelper.service.isAnonymized());
      this.onPatientFormatChange();
      // The module and its navigation configuration are fetched before the menu below is built
      // from them.
      this.collectModule = (CLModule)this.serviceHelper.service.moduleRegistry.getModule("COLLECT");
      this.collectController = this.collectModule.loadNavigationConfiguration();
      Iterator fragmentIterator = this.getFragments2().iterator();

      Fragment frag2;
      while(true) {
         // Only a visible CLDevicesFragment is told to open its indications module; hidden or
         // other fragments are skipped.
         while(fragmentIterator.hasNext()) {
            frag2 = (Fragment)fragmentIterator.next();
            if (frag2 != null) {
               CLDevicesFragment cdFrag;
               if (frag2 instanceof CLDevicesFragment) {
                  if (frag2.isVisible()) {
                     cdFrag = (CLDevicesFragment)frag2;
                     cdFrag.openIndicationsModule();
                  }
               }
            }
         }

         if (this.collectAdapter != null) {
            this.collectAdapter.dismissPopupMenu();
            this.collectAdapter.clearMenu();
         }

         this.collectAdapter = new BottomNavMenuController(this, R.id.dgm_bottom_nav_menu_collect, this.bottomNavBar, this.serviceHelper, this.collectController).buildMenu();
         if (this.moduleCommand != null) {
            boolean nonEmpty = false;
            int length = this.moduleCommand.length();

            // Walks the command by code point, so a surrogate pair counts as one step. The command
            // counts as non-empty once any code point is not whitespace. Example: "  " leaves
            // nonEmpty false and sets no filter, while " B12" sets the bed filter to " B12"
            // unchanged, spaces included.
            for(int i = 0; i < length; i += Character.charCount(this.moduleCommand.codePointAt(i))) {
               if (!Character.isWhitespace(this.moduleCommand.codePointAt(i))) {
                  nonEmpty = true;
                  break;
               }
            }

            if (nonEmpty && this.collectAdapter != null) {
               this.collectAdapter.setBedFilter(this.moduleCommand);
            }
         }

         // A user who is not logged in gets the unknown-user name on the bar and a message, and
         // the screen closes before listeners are registered or any fragment is shown.
         if (!this.serviceHelper.getUserModule().isLoggedIn()) {
            this.barView.setUser(this.getString(R.string.globalUnknownUserName));
            ToastUtils.show(this, this.getString(R.string.MobileShellUserMessage));
            this.finish();
            return;
         }

         // listener3 and listener both point at this activity until onPause clears them.
         if (this.collectModule != null) {
            Logger2.verbose("CLModule", "registerCLListener");
            this.collectModule.listener3 = this;
            Logger2.verbose("CLModule", "registerDomainModuleListener");
            this.collectModule.listener3 = this;
            this.collectModule.listener = this;
         }

         // Runs only when there is neither a pending item nor a command. A devices fragment
         // flagged pendingRefresh has the flag cleared and its model monitored again; otherwise
         // the patient list is rebuilt.
         if (this.pendingItem == null && (this.moduleCommand == null || this.moduleCommand.isEmpty())) {
            if (this.devicesFragment != null && this.devicesFragment.pendingRefresh) {
               this.devicesFragment.pendingRefresh = false;
               this.startMonitor(this.devicesFragment.model);
            } else {
               this.startPatientsFragment();
            }
         }

         // When disconnected, fragments are told through onDisconnected. Views refresh only when
         // connected and systemUnreliable is false.
         if (!this.serviceHelper.service.isConnected()) {
            this.onDisconnected((ErrorInfo)null);
         } else if (!this.systemUnreliable) {
            this.refreshViews();
         }

         // The first patient whose id equals the pending value, ignoring case, opens in the detail
         // fragment. Example: value "p007" matches a patient with id "P007". With no match the
         // patient list is shown. Both paths clear pendingItem and return, so the command branch
         // below is skipped.
         if (this.pendingItem != null) {
            Iterator itemIterator = ((ArrayList<GalteRel>)this.collectModule.patients).iterator();

            while(itemIterator.hasNext()) {
               GalteRel item = (GalteRel)itemIterator.next();
               if (item.item.getPatientId().equalsIgnoreCase(this.pendingItem.value)) {
                  this.startDetailFragment(item);
                  this.pendingItem = null;
                  return;
               }
            }

            this.startPatientsFragment();
            this.pendingItem = null;
            return;
         }

         if (this.moduleCommand != null && !this.moduleCommand.isEmpty()) {
            Logger2.verbose("CLActivity", "onServiceBound: command=" + this.moduleCommand);
            // The command "-1" empties the command and closes the screen with the patient-pending
            // message instead of opening anything.
            if (this.moduleCommand.equalsIgnoreCase("-1")) {
               this.moduleCommand = "";
               ToastUtils.show(this, this.getString(R.string.MobileShellPatientPending));
               this.finish();
               return;
            }

            GalteRel selectedBed = null;
            // Beds are matched by the name of the item's bed, ignoring case; the first match wins.
            Iterator bedIterator = ((ArrayList<GalteRel>)this.collectModule.patients).iterator();

            while(bedIterator.hasNext()) {
               GalteRel bed = (GalteRel)bedIterator.next();
               String bedLabel = bed.item.bed.name;
               if (this.moduleCommand.equalsIgnoreCase(bedLabel)) {
                  selectedBed = bed;
                  break;
               }
            }

            // A matched bed opens its detail and the command is emptied, so a later rebind does
            // not process it again.
            if (selectedBed != null) {
               this.startDetailFragment(selectedBed);
               this.moduleCommand = "";
               return;
            }

            Logger2.warn("CLActivity", "onServiceBound: WARN: bed not found! command=" + this.moduleCommand);
            // When no bed matches, the module's selected item is used instead, if it has one.
            // findSelectedPatient returning null means the selected domain item is wrapped in a
            // new GalteRel. With no selection at all, the screen closes with the unknown-patient
            // message.
            if (this.collectModule.hasSelectedItem()) {
               GalteRel namedBed = this.collectModule.findSelectedPatient();
               if (namedBed == null) {
                  this.startDetailFragment(new GalteRel(this.collectModule.getSelectedDomainItem()));
                  this.moduleCommand = "";
                  return;
               }

               this.startDetailFragment(namedBed);
               this.moduleCommand = "";
            } else {
               this.moduleCommand = "";
               ToastUtils.show(this, this.getString(R.string.MobileShellPatientUnknown));
               this.finish();
            }

            return;
         }

         return;
      }
   }

   /**
    * Reloads the navigation configuration and rebuilds the bottom menu the same way onServiceBound
    * does, including the bed filter from a command with any non-whitespace character. Fragments
    * and listeners are left as they are. This needs collectModule to be set, i.e. a bind since the
    * last pause.
    */
   @Override
   public final void onReconnecting() {
      this.collectController = this.collectModule.loadNavigationConfiguration();
      if (this.collectAdapter != null) {
         this.collectAdapter.dismissPopupMenu();
         this.collectAdapter.clearMenu();
      }

      this.collectAdapter = new BottomNavMenuController(this, R.id.dgm_bottom_nav_menu_collect, this.bottomNavBar, this.serviceHelper, this.collectController).buildMenu();
      if (this.moduleCommand != null) {
         boolean nonEmpty = false;
         int length = this.moduleCommand.length();

         for(int i = 0; i < length; i += Character.charCount(this.moduleCommand.codePointAt(i))) {
            if (!Character.isWhitespace(this.moduleCommand.codePointAt(i))) {
               nonEmpty = true;
               break;
            }
         }

         if (nonEmpty && this.collectAdapter != null) {
            this.collectAdapter.setBedFilter(this.moduleCommand);
         }
      }

   }

   /**
    * Closes any open popup of the bottom menu before the base class tears the activity down.
    */
   @Override
   public final void onDestroy() {
      if (this.collectAdapter != null) {
         this.collectAdapter.dismissPopupMenu();
      }

      super.onDestroy();
   }

   /**
    * While the module is collecting and the service is still bound, its active monitor is stopped.
    * A collecting state with a null activeMonitor is left as it is. The listeners are then
    * unregistered and the module reference dropped; the next onServiceBound sets them again.
    */
   @Override
   public final void onPause() {
      if (this.collectModule != null) {
         // The logged value is true only when the service is bound and the module is collecting.
         Logger2.verbose("CLActivity", "onPause: isAcquiring=" + (this.serviceHelper.serviceBound && this.collectModule.collecting));
         if (this.collectModule.collecting && this.serviceHelper.serviceBound) {
            GalteRel item = this.collectModule.activeMonitor;
            if (item != null) {
               this.collectModule.stopMonitor(item);
            }
         }

         Logger2.verbose("CLModule", "unregisterCLListener");
         this.collectModule.listener3 = null;
         Logger2.verbose("CLModule", "unregisterDomainModuleListener");
         this.collectModule.listener3 = null;
         this.collectModule.listener = null;
         this.collectModule = null;
      }

      super.onPause();
   }

   /**
    * Inflates menu_batch and tints its icons. Returning true lets the menu be displayed.
    */
   @Override
   public final boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.menu_batch, menu);
      this.tintMenuIcons(menu);
      return true;
   }

   /**
    * Returns true only when a start request was sent. It returns false when the service is not
    * bound, when item is null, or when the module is already collecting but has no activeMonitor
    * to stop. Example: collecting on bed A, called with bed B: A is stopped, activeMonitor becomes
    * B, the request is sent and true is returned.
    */
   public final boolean startMonitor(GalteRel item) {
      boolean ready = this.serviceHelper.serviceBound;
      boolean started = false;
      if (ready) {
         CLModule module = this.collectModule;
         Logger2.verbose("CLModule", "startMonitor: bed=" + item);
         if (item == null) {
            Logger2.warn("CLModule", "startMonitor: WARN: item is null!");
            return false;
         }

         // A monitor that is already running is stopped first, so only one item is monitored at a
         // time.
         if (module.collecting) {
            Logger2.warn("CLModule", "startMonitor: WARN: already acquiring!");
            GalteRel lastItem = module.activeMonitor;
            if (lastItem == null) {
               Logger2.warn("CLModule", "startMonitor: WARN: already acquiring an unknown item!");
               return false;
            }

            module.stopMonitor(lastItem);
         }

         // collecting and activeMonitor are set before the request goes out, and onPause later
         // reads them to stop this monitor. The request body is the item's XML, wrapped in a
         // MobileMessage envelope from COLLECT to CollectManager with the MonitorStart_RQ command.
         started = true;
         module.collecting = true;
         module.activeMonitor = item;
         ((DGMService)module.serviceHolder.holder).sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>COLLECT</SourceModule><DestinationModule>CollectManager</DestinationModule><Command>MonitorStart_RQ</Command><Body>"
               + item.item.toXml() + "</Body></MobileMessage>");
      }

      return started;
   }

   /**
    * After base handling, an enabled module brings up a confirmation dialog with the
    * HL7KeepWorklist text. This reads collectModule without a null check, so it needs a bind since
    * the last pause.
    */
   @Override
   public final void onLogout(ErrorInfo error) {
      super.onLogout(error);
      Logger2.verbose("CLActivity", "onLogout");
      if (this.collectModule.enabled) {
         this.connectionHelper.showConfirmDialog(this.getString(R.string.HL7KeepWorklist), new CallbackDispatcher(24, this));
      }

   }

   /**
    * Same visible-CLCallbacks fan-out as onComplete, passing the patient id on unchanged.
    */
   @Override
   public final void onError(String patientID) {
      Logger2.verbose("CLActivity", "onPatientEdited: patientID=" + patientID);
      Iterator iterator = this.getFragments2().iterator();

      while (true) {
         Fragment frag;
         do {
            do {
               do {
                  if (!iterator.hasNext()) {
                     return;
                  }

                  frag = (Fragment)iterator.next();
               } while (frag == null);
            } while (!(frag instanceof CLCallbacks));
         } while (!frag.isVisible());

         ((CLCallbacks)frag).onError(patientID);
      }
   }

   /**
    * Sends the activity's patientFormat to visible CollectPresenter fragments. The last loop
    * condition tests the activity's anonymized flag, not the fragment's, so while anonymized every
    * fragment is skipped and no format is applied.
    */
   @Override
   public final void onPatientFormatChange() {
      super.onPatientFormatChange();
      Iterator iterator = this.getFragments2().iterator();

      while(true) {
         Fragment frag;
         do {
            do {
               do {
                  do {
                     if (!iterator.hasNext()) {
                        return;
                     }

                     frag = (Fragment)iterator.next();
                  } while (frag == null);
               } while (!(frag instanceof CollectPresenter));
            } while (!frag.isVisible());
         } while (this.anonymized);

         ((CollectPresenter)frag).setPatientFormat(this.patientFormat);
      }
   }

   /**
    * Same visible-CLCallbacks fan-out, passing bedInfo on as received.
    */
   @Override
   public final void onModuleLoaded(BedInfo bedInfo) {
      Logger2.verbose("CLActivity", "onBedInfoUpdate: bed=" + bedInfo);
      Iterator iterator = this.getFragments2().iterator();

      while (true) {
         Fragment frag;
         do {
            do {
               do {
                  if (!iterator.hasNext()) {
                     return;
                  }

                  frag = (Fragment)iterator.next();
               } while (frag == null);
            } while (!(frag instanceof CLCallbacks));
         } while (!frag.isVisible());

         ((CLCallbacks)frag).onModuleLoaded(bedInfo);
      }
   }

   /**
    * Unlike the format change, the new flag reaches every visible CollectPresenter fragment
    * whether it is true or false.
    */
   @Override
   public final void onAnonymizeStatusChange(boolean anonymized) {
      super.onAnonymizeStatusChange(anonymized);
      Iterator iterator = this.getFragments2().iterator();

      while(true) {
         Fragment frag;
         do {
            do {
               do {
                  if (!iterator.hasNext()) {
                     return;
                  }

                  frag = (Fragment)iterator.next();
               } while (frag == null);
            } while (!(frag instanceof CollectPresenter));
         } while (!frag.isVisible());

         ((CollectPresenter)frag).setAnonymized(anonymized);
      }
   }

   /**
    * Same visible-CLCallbacks fan-out as onComplete, passing on onRefreshView.
    */
   @Override
   public final void onRefreshView() {
      Logger2.verbose("CLActivity", "onCLDurationsChanged");
      Iterator iterator = this.getFragments2().iterator();

      while (true) {
         Fragment frag;
         do {
            do {
               do {
                  if (!iterator.hasNext()) {
                     return;
                  }

                  frag = (Fragment)iterator.next();
               } while (frag == null);
            } while (!(frag instanceof CLCallbacks));
         } while (!frag.isVisible());

         ((CLCallbacks)frag).onRefreshView();
      }
   }

   /**
    * Unlike the earlier forwarders, this status method and the ones below reach every non-null
    * CLCallbacks fragment in the list, visible or not, so hidden fragments also receive the
    * update.
    */
   @Override
   public final void showPair(RecordingStatus oldstatus, RecordingStatus newstatus, ServerError res) {
      Logger2.verbose("CLActivity", "onCLUpdateCollectStatus: oldstatus=" + oldstatus + ", newstatus=" + newstatus + ", error=" + res);
      Iterator iterator = this.getFragments2().iterator();

      while (true) {
         Fragment frag;
         do {
            if (!iterator.hasNext()) {
               return;
            }

            frag = (Fragment)iterator.next();
         } while (frag == null);

         if (frag instanceof CLCallbacks) {
            ((CLCallbacks)frag).showPair(oldstatus, newstatus, res);
         }
      }
   }

   /**
    * Base handling runs first, then the bottom menu's popup is dismissed. Each visible
    * CollectPresenter whose host is set shows the no-connection error dialog, with a
    * DispatchListener bound to that presenter as its callback. A presenter without a host gets no
    * dialog.
    */
   @Override
   public final void onDisconnected(ErrorInfo error) {
      super.onDisconnected(error);
      if (this.collectAdapter != null) {
         this.collectAdapter.dismissPopupMenu();
      }

      Iterator iterator = this.getFragments2().iterator();

      while(true) {
         Fragment frag;
         do {
            do {
               do {
                  if (!iterator.hasNext()) {
                     return;
                  }

                  frag = (Fragment)iterator.next();
               } while (frag == null);
            } while (!(frag instanceof CollectPresenter));
         } while (!frag.isVisible());

         CollectPresenter collectPresenter = (CollectPresenter)frag;
         if (collectPresenter.host != null) {
            collectPresenter.host.connectionHelper.showErrorDialog(collectPresenter.getString(R.string.NoConnectionServerMessage), new DispatchListener(25, collectPresenter));
         }
      }
   }

   /**
    * Forwards the error to every non-null CLCallbacks fragment, without the visibility check.
    */
   @Override
   public final void showDetail(ServerError res) {
      Logger2.verbose("CLActivity", "onCLCollectStopped: error=" + res);
      Iterator iterator = this.getFragments2().iterator();

      while (true) {
         Fragment frag;
         do {
            if (!iterator.hasNext()) {
               return;
            }

            frag = (Fragment)iterator.next();
         } while (frag == null);

         if (frag instanceof CLCallbacks) {
            ((CLCallbacks)frag).showDetail(res);
         }
      }
   }

   /**
    * Same unfiltered forwarding as showDetail; res may carry a server error or be whatever the
    * caller passed.
    */
   @Override
   public final void showRecord(ServerError res) {
      Logger2.verbose("CLActivity", "onCLRefreshCollectStatus: error=" + res);
      Iterator iterator = this.getFragments2().iterator();

      while (true) {
         Fragment frag;
         do {
            if (!iterator.hasNext()) {
               return;
            }

            frag = (Fragment)iterator.next();
         } while (frag == null);

         if (frag instanceof CLCallbacks) {
            ((CLCallbacks)frag).showRecord(res);
         }
      }
   }

   /**
    * Same unfiltered forwarding as showDetail.
    */
   @Override
   public final void showError(ServerError res) {
      Logger2.verbose("CLActivity", "onCLCollectStarted: error=" + res);
      Iterator iterator = this.getFragments2().iterator();

      while (true) {
         Fragment frag;
         do {
            if (!iterator.hasNext()) {
               return;
            }

            frag = (Fragment)iterator.next();
         } while (frag == null);

         if (frag instanceof CLCallbacks) {
            ((CLCallbacks)frag).showError(res);
         }
      }
   }

   /**
    * Same unfiltered forwarding as showDetail.
    */
   @Override
   public final void showInfo(ServerError res) {
      Logger2.verbose("CLActivity", "onCLMonitorStopped: error=" + res);
      Iterator iterator = this.getFragments2().iterator();

      while (true) {
         Fragment frag;
         do {
            if (!iterator.hasNext()) {
               return;
            }

            frag = (Fragment)iterator.next();
         } while (frag == null);

         if (frag instanceof CLCallbacks) {
            ((CLCallbacks)frag).showInfo(res);
         }
      }
   }

   /**
    * Forwards the status together with the error, to visible and hidden CLCallbacks fragments
    * alike.
    */
   @Override
   public final void showTarget(RecordingStatus status, ServerError res) {
      Logger2.verbose("CLActivity", "onCLPatientCollectStatus: status=" + status + ", error=" + res);
      Iterator iterator = this.getFragments2().iterator();

      while (true) {
         Fragment frag;
         do {
            if (!iterator.hasNext()) {
               return;
            }

            frag = (Fragment)iterator.next();
         } while (frag == null);

         if (frag instanceof CLCallbacks) {
            ((CLCallbacks)frag).showTarget(status, res);
         }
      }
   }

   /**
    * Forwards the Bed and the error unchanged to every non-null CLCallbacks fragment.
    */
   @Override
   public final void showChoice(Bed collect, ServerError res) {
      Logger2.verbose("CLActivity", "onCLAcquisition: acquisition=" + collect + ", error=" + res);
      Iterator iterator = this.getFragments2().iterator();

      while (true) {
         Fragment frag;
         do {
            if (!iterator.hasNext()) {
               return;
            }

            frag = (Fragment)iterator.next();
         } while (frag == null);

         if (frag instanceof CLCallbacks) {
            ((CLCallbacks)frag).showChoice(collect, res);
         }
      }
   }

   /**
    * Same unfiltered forwarding as showDetail.
    */
   @Override
   public final void showSummary(ServerError res) {
      Logger2.verbose("CLActivity", "onCLCollectStatus: error=" + res);
      Iterator iterator = this.getFragments2().iterator();

      while (true) {
         Fragment frag;
         do {
            if (!iterator.hasNext()) {
               return;
            }

            frag = (Fragment)iterator.next();
         } while (frag == null);

         if (frag instanceof CLCallbacks) {
            ((CLCallbacks)frag).showSummary(res);
         }
      }
   }

   /**
    * Same unfiltered forwarding as showDetail; the loop ends when the fragment list is exhausted.
    */
   @Override
   public final void showWarning(ServerError res) {
      Logger2.verbose("CLActivity", "onCLMonitorStarted: error=" + res);
      Iterator iterator = this.getFragments2().iterator();

      while (true) {
         Fragment frag;
         do {
            if (!iterator.hasNext()) {
               return;
            }

            frag = (Fragment)iterator.next();
         } while (frag == null);

         if (frag instanceof CLCallbacks) {
            ((CLCallbacks)frag).showWarning(res);
         }
      }
   }
}
