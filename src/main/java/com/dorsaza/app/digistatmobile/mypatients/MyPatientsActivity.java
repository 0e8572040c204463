/*
 * Hosts the patient screens in one container view and decides which fragment fills it. onCreate
 * puts in a blank placeholder, or the search or bed-setup fragment when the launching intent asks
 * for one. onServiceBound then swaps in either the personal list or the all-patients list,
 * depending on the access state. Domain events from the service reach the DomainCallbacks methods:
 * list and message results go on to every fragment that also implements DomainCallbacks, and
 * change events call reloadDomain. NFC foreground dispatch and the barcode receiver are set up in
 * onResume and released in onPause, and the service listener is attached in onServiceBound and
 * cleared in onPause.
 */
package com.dorsaza.app.digistatmobile.mypatients;

import app.collections.ViewUtils;

import app.archive.Logger2;

import app.backpress.ActivityBackHandler;

import identity.ui.TaskRunner;

import core.DomainCallbacks;

import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;

import core.BedInfo;

import core.DomainItem;

import core.PatientData;

import app.backpress.GridItemClickListener;

import app.clicks.ClickDispatcher;

import app.clicks.DispatchingCallback;

import app.dgm.util.DgmDispatcher;

import app.error.ErrorInfo;

import app.error.ServerError;

import app.access.AccessState;

import settings.QuareriaSettings;

import app.prefs.AppPreferences;

import app.analytics.recorder.EventRecorder;

import app.analytics.events.AnalyticsEvent;

import app.tracking.EventType;

import app.lifecycle.ActivityLifecycleTracker;

import app.vitals.datasets.CallbackHandler;

import app.motion.MotionUtils;

import app.device.DeviceUtils;

import online.soldanex.OnlineDtoMapper;

import evvetia.EvveTia;

import nfc.NfcHelper;

import utils.FileTypeResolver;

import app.util.ToastUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.BaseMainActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity;
import com.dorsaza.app.digistatmobile.modules.collect.CLActivity;
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.modules.online.OLActivity;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity;
import com.dorsaza.app.digistatmobile.modules.voice.VNActivity;
import com.dorsaza.commonlib.analytics.model.Event;
import com.dorsaza.commonlib.analytics.schema.Measure;
import com.dorsaza.commonlib.analytics.schema.Tag;
import com.dorsaza.commonlib.ui.UMSBarView;

import java.util.ArrayList;
import java.util.Locale;

import app.mypatients.PatientListFragment;
import app.mypatients.PatientsBaseFragment;
import app.mypatients.MyPatientsFragment;
import app.mypatients.BedListFragment;
import app.mypatients.PatientSearchFragment;
import app.mypatients.BlankListFragment;

/**
 * Registers itself both as the service's domain listener and as the drawer's item listener, so
 * drawer taps and service events end up in the same fragment bookkeeping below.
 */
public class MyPatientsActivity extends BaseActivity implements DomainCallbacks, NavigationView.OnNavigationItemSelectedListener {
	@Override
	public void onStart() {
		super.onStart();
	}

	public NavigationView navigationView = null;
	public ActionBarDrawerToggle drawerToggle = null;
	/**
	 * Tab index used when search opens from the options menu or the drawer; it equals the fallback
	 * of getTabIndexToDisplay.
	 */
	public static final int defaultTab = 0;

	/**
	 * At most one of these two list references is set by onServiceBound; removeFragments nulls
	 * them, and onServiceBound only builds a list while both are null.
	 */
	public MyPatientsFragment myPatientsFragment = null;
	public PatientListFragment allPatientsFragment = null;
	public BedListFragment bedListFragment = null;
	/**
	 * Set by startPatientSearchFragment; onServiceBound checks it for null so a rebind does not
	 * open a second search screen.
	 */
	public PatientSearchFragment searchFragment = null;

	public NfcHelper nfcHelper = null;
	/**
	 * Non-null only between onResume and onPause on scanner devices; a new dispatcher is made on
	 * each resume.
	 */
	public DgmDispatcher dgmDispatcher = null;
	public ActivityBackHandler backHandler;
	public DomainItem pendingItem = null;
	public boolean showAllPatients = false;
	public BedInfo pendingBed = null;

	/**
	 * Handles the drawer's three entries, then closes the drawer for every item, including the
	 * close entry that has already called finish.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		Logger2.verbose("MyPatientsActivity", "onNavigationItemSelected: " + menuItem);


		int itemId = menuItem.getItemId();

		if (itemId == R.id.mypatients_close) {
			finish();
		} else if (itemId == R.id.mypatients_enable) {
			// The switch takes the state it names at once and tells the server; the list is built
			// again for it.
			DomainModule domain = serviceHelper.getDomainModule();
			// The flag is flipped before the message is built, so the XML carries the new value,
			// which Java string concatenation renders as true or false.
			domain.pendingFlag = !domain.pendingFlag;
			serviceHelper.service.sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Domain</SourceModule><DestinationModule>DomainManager</DestinationModule><Command>SetMyBedsStatus_RQ</Command><Body><SetMyBedsStatus><DeviceID><![CDATA["
					+ serviceHelper.service.deviceId + "]]></DeviceID><IsMyBedsEnabled>" + domain.pendingFlag + "</IsMyBedsEnabled></SetMyBedsStatus></Body></MobileMessage>");
			// Clearing both list references lets the null check in onServiceBound pass, so the
			// rebuild can show the list that matches the new state; null stands for no error.
			removeFragments();
			onServiceBound(null);
		} else if (itemId ==  R.id.mypatients_search) {
			// An anonymized service blocks search, and the user gets a no-permission toast
			// instead.
			if (!serviceHelper.service.isAnonymized()) {
				startPatientSearchFragment(defaultTab);
			} else {
				Logger2.debug("MyPatientsActivity", "onNavigationItemSelected: no permission to use this function");
				ToastUtils.showToast(this, getString(R.string.MD_ERR_NO_PERMISSION));
			}
		}

		((DrawerLayout) findViewById(R.id.main_DrawerLayout)).closeDrawer(GravityCompat.START);
		return true;
	}

	/**
	 * Picks the theme, wires the toolbar, drawer and bottom bar, and chooses the first fragment
	 * from the intent extras; the list itself waits for onServiceBound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The lifecycle entry is recorded before super.onCreate runs.
		EventRecorder.trackEntry(new ActivityLifecycleTracker(this, 14));
		super.onCreate(savedInstanceState);
		Logger2.verbose("MyPatientsActivity", "onCreate");


		QuareriaSettings prefManager = QuareriaSettings.getInstance(getApplicationContext());
		// The theme has to be set before setContentView so the inflated layout picks it up.
		if (prefManager.duhTheme) {
			setTheme (R.style.MyPatients_DUH);
		}


		OnlineDtoMapper.applyDisplayPolicy(this);
		setContentView((int) R.layout.activity_mypatients);

		backHandler = new ActivityBackHandler(this, 14);
		// Passing this as the lifecycle owner ties the back callback to the activity, so the
		// dispatcher drops it when the activity is destroyed.
		getOnBackPressedDispatcher().addCallback(this, backHandler);

		Toolbar toolbar = (Toolbar) findViewById(R.id.mypatients_toolbar);
		setSupportActionBar(toolbar);



		// From API 35 on, an insets listener is put on the root container, or on the toolbar when
		// the layout has no main view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			View rootContainer = findViewById(R.id.main);
			if (rootContainer == null) {
				ViewCompat.setOnApplyWindowInsetsListener(toolbar, new GridItemClickListener(25));
			} else {
				ViewCompat.setOnApplyWindowInsetsListener(rootContainer, new GridItemClickListener(26));
			}
			// Navigation bar icons are drawn dark (light bar appearance), while status bar icons
			// stay light.
			WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(true);
			WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
		}


		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.main_DrawerLayout);
		this.drawerToggle = new ActionBarDrawerToggle(
				this,
				drawer,
				toolbar,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close
		);
		drawer.setDrawerListener(this.drawerToggle);
		this.drawerToggle.setToolbarNavigationClickListener(new ClickDispatcher(22, this));
		// syncState makes the indicator match the drawer's current open or closed state.
		this.drawerToggle.syncState();

		this.navigationView = (NavigationView) findViewById(R.id.main_NavigationView);
		this.navigationView.setNavigationItemSelectedListener(this);

		// When the intent asks for search or setup, the drawer is locked closed and the up arrow
		// replaces the drawer icon. If both extras are set, search is committed first and setup
		// then replaces it, so setup is shown with search under it on the back stack.
		if (hasSearchExtra() || hasSetupExtra()) {
			Logger2.verbose("MyPatientsActivity", String.format(Locale.getDefault(), "onCreate: tab to display: #%d", getTabIndexToDisplay() ));

			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			this.drawerToggle.setDrawerIndicatorEnabled(false);
			if (getSupportActionBar() != null)
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.drawerToggle.syncState();

			if (hasSearchExtra())
				startPatientSearchFragment(getTabIndexToDisplay());
			if (hasSetupExtra())
				showSettingsFragment();
		} else {
			// Without those extras, a placeholder fills the container. It is not added to the back
			// stack, so the list committed later can replace it.
			FragmentManager fm = getSupportFragmentManager();
			Fragment newFragment = new BlankListFragment();
			// commit throws IllegalStateException once state has been saved; the retry uses
			// commitAllowingStateLoss, which accepts that the change may be lost if the activity
			// is restored.
			try {
				fm.beginTransaction().replace(R.id.container, newFragment, "MYPHomeFrag").commit();
			} catch (IllegalStateException e) {
				fm.beginTransaction().replace(R.id.container, newFragment, "MYPHomeFrag").commitAllowingStateLoss();
				Logger2.info("MyPatientsActivity","State loss in MYP home fragment!");
			}
		}

		barView  = new UMSBarView(
				findViewById(android.R.id.content),
				0,
				new FileTypeResolver(17)
		);

		// The bar margin depends on whether MotionUtils reports a wide screen.
		barView.applyMargin(MotionUtils.isWideScreen(this));

		// The bar adapts to the display cutout only when the notch helper exists and reports its
		// configuration as available.
		if (deviceNotchHelper != null && deviceNotchHelper.isConfigurationAvailable()) {
			EvveTia evveTia = (EvveTia) deviceNotchHelper.holder;
			barView.adaptToNotch(
					(Rect) evveTia.cutOutRect,
					(ArrayList) evveTia.delegate);
		}


		// Under the duh theme the bar's container is hidden, the same theme test as before
		// setContentView.
		if (QuareriaSettings.getInstance(getApplicationContext()).duhTheme) {
			barView.hideContainerView();
		} else {
			barView.showContainerView();
		}
		barView.resetAlarms();
		barView.setMode(1);

		// onPause and onResume use nfcHelper without a null check, so it has to be created here,
		// before the first resume.
		nfcHelper = new NfcHelper(this);
	}

	/**
	 * Switches the toolbar to the up arrow and replaces the container with a new search fragment.
	 * The change is added to the back stack, so back returns to the screen that was shown before.
	 */
	public void startPatientSearchFragment(int intTabId) {
		Logger2.verbose("MyPatientsActivity", String.format(Locale.getDefault(), "startPatientSearchFragment: tabIndex: #%d", intTabId));

		this.drawerToggle.setDrawerIndicatorEnabled(false);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.drawerToggle.syncState();

		FragmentManager fm = getSupportFragmentManager();
		PatientSearchFragment localSearchFragment = new PatientSearchFragment();
		Logger2.verbose("l", String.format("setTabToDisplayOncreate: intTabId: #%d", intTabId));
		// The tab is set on the fragment before the transaction is committed, so the fragment
		// already has it when it is created.
		localSearchFragment.selectedTab = intTabId;
		try {
			fm.beginTransaction().replace(R.id.container, localSearchFragment, "MYPSearch").addToBackStack(null).commit();
		} catch (IllegalStateException e) {
			fm.beginTransaction().replace(R.id.container, localSearchFragment, "MYPSearch").addToBackStack(null).commitAllowingStateLoss();
			Logger2.info("MyPatientsActivity","State loss in MYP search fragment");
		}
		// The reference is kept even when the commit allowed state loss, which also stops
		// onServiceBound from opening search again.
		searchFragment = localSearchFragment;
	}

	/**
	 * Same pattern as search, but shows the bed-setup fragment under the tag MYPSettings and
	 * records it in bedListFragment.
	 */
	public void showSettingsFragment() {
		this.drawerToggle.setDrawerIndicatorEnabled(false);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.drawerToggle.syncState();

		FragmentManager fm = getSupportFragmentManager();
		BedListFragment localBedListFragment = new BedListFragment();
		try {
			fm.beginTransaction().replace(R.id.container, localBedListFragment, "MYPSettings").addToBackStack(null).commit();
		} catch (IllegalStateException e) {
			fm.beginTransaction().replace(R.id.container, localBedListFragment, "MYPSettings").addToBackStack(null).commitAllowingStateLoss();
			Logger2.info("MyPatientsActivity","State loss in MYP my patients fragment");
		}
		bedListFragment = localBedListFragment;
	}

	@Override
	public void onPause() {
		ViewUtils.logMessage("onPause {", getClass().getSimpleName(), "}", "MyPatientsActivity");

		// Clearing the listener keeps domain callbacks away from a paused activity; the catch
		// covers a pause that happens before serviceHelper or its service exists.
		try {
			serviceHelper.service.setDomainListener((DomainCallbacks) null);
		} catch (NullPointerException e) {
			Logger2.error("MyPatientsActivity", "onPause: Service instance not available");
		}

		super.onPause();
		// Foreground dispatch is only disabled when the helper has an adapter, which is the same
		// test enableForeground would depend on.
		if (nfcHelper.adapter != null) {
			nfcHelper.adapter.disableForegroundDispatch(this);
		}
		// Same device test as in onResume, so the barcode receiver is only unregistered on devices
		// where it was registered.
		if (DeviceUtils.isSh4ProductDevice() || DeviceUtils.isScannerDevice(this.getApplicationContext())) {
			if (dgmDispatcher != null) {
				dgmDispatcher.unregisterBarcodeReceiver(this.getApplicationContext());
				dgmDispatcher.first = null;
				dgmDispatcher = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The NFC scheme comes from preferences under the key NFCSchema; onNewIntent reads the
		// same key, so the dispatch and the tag check agree on the scheme.
		nfcHelper.enableForeground(this, ((SharedPreferences) AppPreferences.getInstance(this.getBaseContext()).holder).getString("NFCSchema", "examplescheme"));
		final boolean shouldOpenDgmPort = DeviceUtils.isSh4ProductDevice() || DeviceUtils.isScannerDevice(this.getApplicationContext());
		if (shouldOpenDgmPort) {
			dgmDispatcher = new DgmDispatcher(new DispatchingCallback(27, this));
			dgmDispatcher.registerBarcodeReceiver(this.getApplicationContext());
		}
	}

	@Override
	public void onNewIntent(Intent intent) {

		android.nfc.Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// Only intents that carry an NFC tag are handled; any other new intent is ignored.
		if (tag != null) {
			String text = NfcHelper.parseNFCResult(intent);
			Logger2.verbose("MyPatientsActivity", "parseNFCResult: result=" + text);
			// An empty result shows a toast but is not returned; splitting an empty string yields
			// one element, so the length check below forwards nothing.
			if (text.isEmpty()) {
				ToastUtils.showToast(this, getString(R.string.PATSEARCH_NFC_INVALIDDATA));
			}

			String[] res = text.split("://");
			String schemaName = ((SharedPreferences) AppPreferences.getInstance(this.getBaseContext()).holder).getString("NFCSchema", "examplescheme");
			if (res.length >= 2 && res[0].equalsIgnoreCase(schemaName)) {
				// Only PatientsBaseFragment instances that are currently visible receive the
				// scanned code.
				for (Fragment fragment : getFragments2()) {
					if ((fragment != null) && (fragment instanceof PatientsBaseFragment) && fragment.isVisible()) {
						PatientsBaseFragment fragmentsBaseFragment = (PatientsBaseFragment) fragment;
						fragmentsBaseFragment.showMessage(text.replace(res[0] + "://", ""));
					}
				}
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Icons are tinted right after inflation, before every entry is hidden.
		getMenuInflater().inflate(R.menu.mypatients,menu);
		tintMenuIcons(menu);
		// every menu entry starts hidden
		for (int index = 0; index < menu.size(); index++) {
			menu.getItem(index).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The search action opens search on the default tab; any other item goes to the
		// superclass.
		if (menuItem.getItemId() == R.id.action_search) {
			startPatientSearchFragment(MyPatientsActivity.defaultTab);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * runOnUiThread runs the task at once when already on the UI thread and posts it otherwise, so
	 * domain callbacks can call this from any thread.
	 */
	public void reloadDomain() {
		Logger2.verbose("MyPatientsActivity", "onReloadDomain");
		runOnUiThread(new TaskRunner(11, this));
	}

	// interfaces


	@Override
	public void onRefresh() {

	}


	@Override
	public void onWindowFocusChanged(boolean isHasFocus) {
		super.onWindowFocusChanged(isHasFocus);

		// On focus gain on an Sh1 device outside the duh theme, the system UI is hidden and the
		// method returns before the navigation bar step.
		if (isHasFocus) {
			if (!QuareriaSettings.getInstance(getApplicationContext()).duhTheme) {
				if (DeviceUtils.isSh1()) {
					ToastUtils.hideSystemUi(this);
					return;
				}
			}
			// WindowInsetsController exists only from API 30, so older devices skip showing the
			// navigation bars.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				WindowInsetsController windowInsetsController = getWindow().getInsetsController();
				if (windowInsetsController != null) {
					windowInsetsController.show(WindowInsets.Type.navigationBars());
				}
			}
		}
	}



	/**
	 * Removes whichever list fragment exists and pops the back stack back to its first entry. For
	 * each list fragment present, the pop is repeated and its reference is nulled.
	 */
	public void removeFragments() {

		if (myPatientsFragment != null) {

			FragmentManager fm = getSupportFragmentManager();
			try {
				fm.beginTransaction().remove(myPatientsFragment).commit();
			} catch (IllegalStateException e) {
				fm.beginTransaction().remove(myPatientsFragment).commitAllowingStateLoss();
				Logger2.info("MyPatientsActivity","State loss in removing my patients fragment!");

			}

			FragmentManager fragManager = getSupportFragmentManager();
			int numFragBackStack = fragManager.getBackStackEntryCount();
			if (numFragBackStack > 0) {

				FragmentManager.BackStackEntry bse = fragManager.getBackStackEntryAt(0);
				// Flag 1 is POP_BACK_STACK_INCLUDE, so the first entry is popped as well. For
				// example, a stack holding MyPatients and then MYPSearch, count 2, is emptied.
				fragManager.popBackStack(bse.getId(), 1);
			}
			myPatientsFragment = null;
		}

		if (allPatientsFragment != null) {

			FragmentManager fm = getSupportFragmentManager();

			try {
				fm.beginTransaction().remove(allPatientsFragment).commit();
			} catch (IllegalStateException e) {
				fm.beginTransaction().remove(allPatientsFragment).commitAllowingStateLoss();
				Logger2.info("MyPatientsActivity","State loss in removing all patients fragment!");

			}

			FragmentManager fragManager = getSupportFragmentManager();
			int numFragBackStack = fragManager.getBackStackEntryCount();
			if (numFragBackStack > 0) {
				FragmentManager.BackStackEntry bse = fragManager.getBackStackEntryAt(0);
				fragManager.popBackStack(bse.getId(), 1);
			}
			allPatientsFragment = null;
		}
	}

	/**
	 * Reattaches the listener, refreshes the drawer switch, builds the list fragment if none
	 * exists, and then tells every added patient fragment that the service is bound.
	 */
	@Override
	public void onServiceBound(ErrorInfo err) {
		super.onServiceBound(null);
		Logger2.verbose("MyPatientsActivity", "onServiceBound");

		serviceHelper.service.setDomainListener((DomainCallbacks) this);
		// Visible patient fragments get onServiceUnbound here and onServiceBound at the end of
		// this method, so each bind takes them through unbound and then bound.
		onPatientFormatChange();

		AccessState accessState = getMyPatientOptionStatus();
		Logger2.verbose("MyPatientsActivity", "updateNavDrawer: MyPatientsOption=" + accessState);
		// The first drawer item is shown only when the option is allowed, and its icon and title
		// reflect whether it is enabled.
		if (accessState.allowed) {
			navigationView.getMenu().getItem(0).setVisible(true);
			if (accessState.enabled) {
				navigationView.getMenu().getItem(0).setIcon(R.drawable.ic_buttonbar_1);
				navigationView.getMenu().getItem(0).setTitle(getString(R.string.APP_DISABLEMYPATIENTS_TITLE));
			} else {
				navigationView.getMenu().getItem(0).setIcon(R.drawable.ic_no_pin_white);
				navigationView.getMenu().getItem(0).setTitle(getString(R.string.APP_ENABLEMYPATIENTS_TITLE));
			}
		} else {
			navigationView.getMenu().getItem(0).setVisible(false);
		}

		// Repeated binds keep the list already shown; only a state with neither list present
		// builds a new one.
		if (myPatientsFragment == null && allPatientsFragment == null) {

			if (!hasSearchExtra() && !hasSetupExtra()) {
				// isActive picks the personal list; otherwise the all-patients list is shown. Both
				// are added to the back stack.
				if (getMyPatientOptionStatus().isActive()) {


					removeFragments();

					FragmentManager fragmentManager = this.getSupportFragmentManager();
					myPatientsFragment = new MyPatientsFragment();
					try {
						fragmentManager.
								beginTransaction().
								replace(R.id.container, myPatientsFragment, "MyPatients").
								addToBackStack(null).
								commit();
					} catch (IllegalStateException e) {
						fragmentManager.beginTransaction().replace(R.id.container, myPatientsFragment, "MyPatients").addToBackStack(null).commitAllowingStateLoss();
						Logger2.info("MyPatientsActivity","State loss in MYP my patients fragment!");
					}
				} else {

					removeFragments();

					FragmentManager fragmentManager = this.getSupportFragmentManager();
					allPatientsFragment = new PatientListFragment();
					try {
						fragmentManager.
								beginTransaction().
								replace(R.id.container, allPatientsFragment, "AllPatients").
								addToBackStack(null).
								commit();
					} catch (IllegalStateException e) {
						fragmentManager.beginTransaction().replace(R.id.container, allPatientsFragment, "AllPatients").addToBackStack(null).commitAllowingStateLoss();
						Logger2.info("MyPatientsActivity","State loss in MYP all patients fragment");
					}
				}
			} else {
				// Opens the requested search or setup screen only if it has not been created yet,
				// for example when onCreate's commit did not set the reference.
				if (hasSearchExtra() && (searchFragment == null)) {
					startPatientSearchFragment(getTabIndexToDisplay());
				}
				if (hasSetupExtra() && (bedListFragment == null)) {
					showSettingsFragment();
				}
			}

		}

		// A disconnected service goes to onDisconnected for the connection alerts; a connected one
		// refreshes views unless systemUnreliable is set.
		if (!serviceHelper.service.isConnected()) {

			onDisconnected(null);
		} else if (!systemUnreliable) {
			refreshViews();
		}

		// Here isAdded is used rather than isVisible, so hidden fragments are also told about the
		// bind.
		for (Fragment fragment : getFragments2()){

			if ((fragment instanceof PatientsBaseFragment) && fragment.isAdded()) {

				((PatientsBaseFragment) fragment).onServiceBound();
			}
		}
	}

	@Override
	public void onServiceUnbound(ErrorInfo error) {


	}

	@Override
	public void onPatientFormatChange() {
		// The superclass runs first, then visible patient fragments are sent onServiceUnbound.
		super.onPatientFormatChange();


		for (Fragment fragment : getFragments2()){

			if ((fragment instanceof PatientsBaseFragment) && fragment != null && fragment.isVisible()) {

				((PatientsBaseFragment) fragment).onServiceUnbound();
			}
		}
	}

	/**
	 * After the superclass handling, each visible patient fragment shows the connection alert
	 * through its own activity's connectionHelper, with a callback bound to that fragment;
	 * fragments with no activity set are skipped.
	 */
	@Override
	public void onDisconnected(ErrorInfo err) {
		super.onDisconnected(err);


		for (Fragment fragment : getFragments2()){

			if ((fragment instanceof PatientsBaseFragment) && fragment != null && fragment.isVisible()) {
				PatientsBaseFragment patientsBaseFragment = (PatientsBaseFragment) fragment;
				BaseActivity activity = patientsBaseFragment.activity;
				if (activity != null) {
					activity.connectionHelper.showAlert(patientsBaseFragment.getString(R.string.CONNECTION_UNAVAILABLE), new CallbackHandler(4, patientsBaseFragment));
				}
			}
		}
	}


	@Override
	public void onAnonymizeStatusChange (boolean anagUpdateFlag) {
		// Visible patient fragments receive the anonymization flag as their show-all-patients
		// setting.
		super.onAnonymizeStatusChange(anagUpdateFlag);

		for (Fragment fragment : getFragments2()){
			if ((fragment instanceof PatientsBaseFragment) && fragment != null && fragment.isVisible()) {
				((PatientsBaseFragment) fragment).setShowAllPatients(anagUpdateFlag);
			}
		}
	}

	/*******************************************
	 *
	 *	Domain callbacks
	 *
	 ********************************************/
	@Override
	public void onListLoaded(ArrayList list) {
		// Results are forwarded to every fragment that implements DomainCallbacks, whether or not
		// it is visible.
		Logger2.verbose("MyPatientsActivity", "onBedDataChanged: error=null");
		for (Fragment fragment : getFragments2()) {
			if (fragment instanceof DomainCallbacks) {
				((DomainCallbacks) fragment).onListLoaded(list);
			}
		}
	}

	@Override
	public void onPatientSelected(PatientData patientData) {
		// Change events do not update fragments directly; they go through reloadDomain on the UI
		// thread.
		reloadDomain();
	}

	@Override
	public void onFlagChanged(boolean flag, ServerError err) {
	}

	@Override
	public void onError(ServerError error) {
		reloadDomain();
	}

	@Override
	public void onSaved(ServerError error) {
		reloadDomain();
	}

	@Override
	public void onMessage(String tagId, ServerError error) {
		// Messages carrying a tag id and error are forwarded to the same set of DomainCallbacks
		// fragments as list results.
		Logger2.verbose("MyPatientsActivity", "onResolvePatientCode: error=" + error + ", code=" + tagId);
		for (Fragment fragment : getFragments2()) {
			if (fragment instanceof DomainCallbacks) {
				((DomainCallbacks) fragment).onMessage(tagId, error);
			}
		}
	}

	@Override
	public void onBedSelected(BedInfo bedInfo) {
		// The selected bed is forwarded unchanged to each DomainCallbacks fragment.
		Logger2.verbose("MyPatientsActivity", "onDomainBedUpdated: error=null");
		for (Fragment fragment : getFragments2()) {
			if (fragment instanceof DomainCallbacks) {
				((DomainCallbacks) fragment).onBedSelected(bedInfo);
			}
		}
	}

	@Override
	public void onClear() {
		// Clear events reach every DomainCallbacks fragment, visible or not.
		Logger2.verbose("MyPatientsActivity", "onMyBedsUpdated: error=null");
		for (Fragment fragment : getFragments2()) {
			if (fragment instanceof DomainCallbacks) {
				((DomainCallbacks) fragment).onClear();
			}
		}
	}

	@Override
	public void onResult(ServerError error) {
	}

	@Override
	public void onLoaded(ServerError error) {
	}

	@Override
	public void onBedPatientSelected(BedInfo bedInfo, PatientData p) {
		reloadDomain();
	}

	@Override
	public void onBedPatientChanged(BedInfo bedInfo, PatientData p, ErrorInfo err) {
		reloadDomain();
	}

	@Override
	public void onFilteredList(ArrayList list, ServerError error) {
		// Filtered search results and their error go to each DomainCallbacks fragment.
		Logger2.verbose("MyPatientsActivity", "onPatientSearchResult: error=" + error);
		for (Fragment fragment : getFragments2()) {
			if (fragment instanceof DomainCallbacks) {
				((DomainCallbacks) fragment).onFilteredList(list, error);
			}
		}
	}

	@Override
	public void onAssignmentChanged(BedInfo bedInfo, BedInfo bedInfo1, PatientData data, ErrorInfo error) {
		// An assignment change also triggers reloadDomain.
		reloadDomain();
	}


	/**
	 * Get the tab index to display when <code>MyPatientsActivity</code> starts.
	 *
	 * @return the index of the tab to display.
	 */
	public int getTabIndexToDisplay() {
		// A null intent or a missing extra gives 0, the same value as defaultTab.
		if (this.getIntent() == null)
			Logger2.warn("MyPatientsActivity", "getTabIndexToDisplay: WARN: intent is null");
		return this.getIntent() == null ? 0 : this.getIntent().getIntExtra(".display_tab_index_fragment", 0);
	}

	/*
	 *	Helpers
	 */

	/**
	 * Check if <code>MyPatientsActivity</code> start has to display
	 * patient search fragment.
	 *
	 * @return <code>true</code> if patient search fragment has to be
	 *         displayed, <code>false</code> otherwise.
	 */
	public boolean hasSearchExtra() {
		// Read both in onCreate and in onServiceBound, so the intent keeps deciding the screen
		// after a rebind.
		return this.getIntent() == null ? false : this.getIntent().getBooleanExtra(".display_search_fragment", false);
	}

	/**
	 * Check if <code>MyPatientsActivity</code> start has to display
	 * patient setup fragment.
	 *
	 * @return <code>true</code> if patient setup fragment has to be
	 *         displayed, <code>false</code> otherwise.
	 */
	public boolean hasSetupExtra() {
		return this.getIntent() == null ? false : this.getIntent().getBooleanExtra(".display_setup_fragment", false);
	}

	/**
	 * The extras set here are read back by hasSearchExtra and getTabIndexToDisplay;
	 * FLAG_ACTIVITY_NEW_TASK lets the caller be a non-activity context.
	 */
	public static void openSearchPatient(Context context, int intPositionToDisplay) {

		Logger2.verbose("MyPatientsActivity", String.format("openSearchPatient: switch to tab #%d", intPositionToDisplay));
		Intent i = new Intent(context, MyPatientsActivity.class);
		i.putExtra(".display_search_fragment", true);
		i.putExtra(".display_tab_index_fragment", intPositionToDisplay);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}


	/**
	 * Opens the patients overview on its default tab.
	 */
	public static void launch(Context context) {
		// With no extras, onCreate shows the placeholder and onServiceBound then picks the list.
		Intent i = new Intent(context, MyPatientsActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * Open the bed setup.
	 *
	 * @param context the Activity context to present setup fragment.
	 */
	public static void openSetupScreen (Context context) {
		Intent i = new Intent(context, MyPatientsActivity.class);
		i.putExtra(".display_setup_fragment", true);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);

		// The checks run in order and the first matching activity class wins; any other context is
		// reported as UNKNOWN.
		String origin = "UNKNOWN";
		if (context instanceof VNActivity)
			origin = "VOICE";
		else if (context instanceof IDActivity)
			origin = "IDENTITY";
		else if (context instanceof SCMActivity)
			origin = "FENNELIA";
		else if (context instanceof BMActivity)
			origin = "BCMA";
		else if (context instanceof OLActivity)
			origin = "ONLINE";
		else if (context instanceof CLActivity)
			origin = "COLLECT";
		else if (context instanceof VTActivity)
			origin = "VITALSMOBILE";
		else if (context instanceof BaseMainActivity)
			origin = "LAUNCHER";

		// One analytics event is recorded per call, after the activity start has been requested.
		Event event = new AnalyticsEvent(EventType.MYPATIENTS);
		event.addTag(Tag.ORIGIN, origin);
		event.addTag(Tag.TARGET, "MYPatients");
		event.addMeasure(Measure.IN, 1);
		EventRecorder.recordEvent(event);
	}



}
