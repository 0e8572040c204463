/*
 * Main activity that hosts a ViewPager opened on its second page and a right-side navigation
 * drawer whose items start a status request, dialogs or other activities. Callbacks inherited from
 * BaseMainActivity feed it state. Network reliability, cellular signal and progress callbacks
 * update badgeCount, sensorProgress and pageProgress, and each then calls updateMenuTitle to
 * rewrite one drawer item's title. Connection callbacks post BottomNavVisibilityRunnable to the UI
 * thread, with mode 1 on connecting or disconnect and mode 0 after bootstrap. refreshModules and
 * refreshUserInfo extend the base versions: one adds extra modules, the other sets the header's
 * user name and icons.
 */
package com.dorsaza.app.digistatmobile;

import app.backpress.ActivityBackHandler;
import app.backpress.BottomNavVisibilityRunnable;
import app.backpress.MainPagerAdapter;
import app.backpress.ThirdPageChangeListener;

import app.archive.Logger2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import network.BatteryStatus;
import app.dataset.details.CallbackHolder;
import app.clicks.DispatchRunnable;
import app.device.DeviceUtils;
import app.error.ErrorInfo;
import helpers.ConcatHelpers;
import app.ui.util2.FileUtils;

import com.ralvenex.myco.NavigationBar;
import com.google.android.material.navigation.NavigationView;
import com.dorsaza.app.digistatmobile.modules.fake.cdas.FakeCDASModule;
import com.dorsaza.app.digistatmobile.modules.fake.position.FakePositionModule;
import com.dorsaza.app.digistatmobile.modules.fake.update.FakeUpdateModule;
import com.dorsaza.app.digistatmobile.modules.installer.InstallerModule;
import com.dorsaza.app.digistatmobile.modules.systemstatus.SystemStatusModule;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;

import java.util.ArrayList;
import java.util.Locale;

import app.util.ToastUtils;

public class ThirdPageSwipeable extends BaseMainActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Shared zero constant: as a transitionMode value it turns transitions off, and in onPause it
	 * also serves as the "no animation" resource id.
	 */
	public static final int ZERO = 0;
	public TextView titleView = null;

					

	public ThirdPageSwipeable() {

	}

	public DrawerLayout drawerLayout = null;
	/**
	 * Any value other than ZERO lets onPause play the slide-back animation; ZERO suppresses
	 * animations entirely.
	 */
	public int transitionMode = 1;
	public View anchorView = null;

	@Override
	public void onNetworkReliabilityChange(long count, boolean isEnabled) {

		super.onNetworkReliabilityChange(count, isEnabled);
		// The count is kept for updateMenuTitle, which treats -1, the initial value, as "no
		// value".
		badgeCount = count;
		updateMenuTitle();
	}

	@Override
	public void refreshModules() {
		super.refreshModules();

		// Extra modules are appended only once anonymousRequestStarted is set; in both branches
		// the nav adapter, when present, is told the data changed so the drawer list redraws.
		if ( serviceHelper.service.anonymousRequestStarted ) {
			InstallerModule module = (InstallerModule) serviceHelper.service.moduleRegistry.getModule("Installer");
			// The registry may lack an Installer module, so a missing module counts as "no update
			// pending".
			boolean updateAvailable = module!= null && module.updatePending;
			if (  updateAvailable ) {
				final FakeUpdateModule updateModule = new FakeUpdateModule();
				// Strings are loaded before the module is added, so it is complete by the time the
				// adapter is notified.
				updateModule.loadStrings(getApplicationContext());
				modules.add(updateModule);
			}
			// A debuggable build also offers the simulation screens.
			if (FileUtils.isDebuggable(getApplicationContext())) {
				modules.add(new FakeCDASModule());
				modules.add(new FakePositionModule());
			}

			// The cache is cleared on every refresh that reaches this branch, whether or not any
			// module was added.
			FileUtils.clearCache(getApplicationContext());

			if ( navHelper != null)
				navHelper.notifyDataSetChanged();

		} else
			if ( navHelper != null)
				navHelper.notifyDataSetChanged();
	}


	@Override
	public void refreshUserInfo() {
		super.refreshUserInfo();

		// Before the anonymous request starts, the title shows the no-user text and both the
		// placeholder and the indicator are hidden.
		if ( ! serviceHelper.service.anonymousRequestStarted ) {
			titleView.setText(getString(R.string.network_status_text_no_user));

			placeholderView.setVisibility(View.GONE);

			indicatorImage.setVisibility(View.GONE);


		} else {
			final UserModule module = serviceHelper.getUserModule();

			// When the service is not idle, the placeholder is hidden and the title shows the
			// session display name only if isStartTimePending is true.
			boolean isServiceConnectedToSession = !serviceHelper.service.isIdle();

			if ( isServiceConnectedToSession ) {
				ConcatHelpers.logFlag("refreshUserInfo: is logged on unite or zenvovo? ", "ThirdPageSwipeable", module.isStartTimePending());
				placeholderView.setVisibility(View.GONE);
				titleView.setText(module.isStartTimePending() ? module.session.displayName : getString(R.string.network_status_text_no_user));
			} else
			if ( module.isStartTimePending() ) {
				// For an idle service the placeholder stays visible: it shows the staff drawable
				// when a start time is pending and the user drawable otherwise.
				placeholderView.setVisibility(View.VISIBLE);

				titleView.setText(module.session.displayName);
				((ImageView) placeholderView).setImageDrawable(ResourcesCompat.getDrawable(
						getResources(),R.drawable.staff,null));
			} else {
				placeholderView.setVisibility(View.VISIBLE);

				titleView.setText(getString(R.string.network_status_text_no_user));
				((ImageView) placeholderView).setImageDrawable(ResourcesCompat.getDrawable(
						getResources(),R.drawable.user,null));
			}

			// The indicator appears in every started case; its image depends only on
			// isDomainAvailable.
			indicatorImage.setVisibility(View.VISIBLE);
			if ( serviceHelper.service.isDomainAvailable() )
				indicatorImage.setImageResource(R.drawable.robot);
			else
				indicatorImage.setImageResource(R.drawable.robot_broken);
		}
	}

	/**
	 * State read by updateMenuTitle; -1 means "no value" for each of these three fields.
	 */
	public long badgeCount = -1;
	public int sensorProgress = -1;
	public int pageProgress = -1;

	@Override
	public void onProgress(int percent) {
		super.onProgress(percent);

		pageProgress = percent;
		updateMenuTitle();
	}

	/**
	 * Builds "<progress> <badge>" as the title of drawer item cpbz. A positive pageProgress wins
	 * over sensorProgress, and 0 or -1 in both falls back to the no-value text. Example:
	 * pageProgress -1, sensorProgress 75 and badgeCount 3 give "%75 3" followed by the text_unread
	 * string. Nothing happens when the navigation view or the item is missing.
	 */
	public void updateMenuTitle() {
		String progress = getString(R.string.text_no_value);
		if ( pageProgress > 0 )
			progress = "%" + pageProgress;
		else
		if ( sensorProgress > 0 )
			progress = "%" + sensorProgress;

		String badge = getString(R.string.text_no_value);
		if ( badgeCount != -1 )
			badge = String.format(Locale.getDefault(),"%d%s",badgeCount,getString(R.string.text_unread));

		String designatedSeparator = " ";
		String designatedText = progress + designatedSeparator+ badge;

		if ( navigationView != null ) {
			MenuItem alarmItem = navigationView.getMenu().findItem(R.id.cpbz);
			if ( alarmItem != null)
				alarmItem.setTitle(designatedText);
		}
	}

	/**
	 * Each branch handles one drawer item. Whatever the item, the drawer is closed to the right
	 * and true is returned, so the selection is consumed.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.cpbo) {
			SystemStatusModule statusModule = ((SystemStatusModule) serviceHelper.service.moduleRegistry.getModule("SystemStatus"));
			if (statusModule != null) {
				// The request runs only when the SystemStatus module is registered, and it runs on
				// a new thread through DispatchRunnable instead of on the UI thread.
				CallbackHolder callback = new CallbackHolder(8, this);
				new Thread(new DispatchRunnable(25, statusModule, callback)).start();
			}
		} else if (id == R.id.cpbs) {
			showDeviceAssignmentCheck();
		} else if (id == R.id.cpbc) {
			// The flag makes the next onPause skip the slide-back animation, and onPause then
			// resets it.
			pendingLogin = true;
			startActivity(new Intent(this, AboutActivity.class));
		} else if (id == R.id.cpbk) {
			// Settings open directly when this resource string is empty; otherwise a login dialog
			// is shown first.
			if ( ToastUtils.isEmpty( getString(2131952557) ) )
				startSettingsActivity();
			else
				showSettingsLoginDialog();
		} else if (id == R.id.cpby) {
			serviceHelper.service.alarmNotifier.clearAlertNotification();
		} else if (id == R.id.cpbm) {
			showConfigurationLoginDialog();
		}

		((DrawerLayout) findViewById(2131296845)).closeDrawer(Gravity.RIGHT);
		return true;
	}

	@Override
	public void onConnecting() {
		super.onConnecting();

		Logger2.verbose("ThirdPageSwipeable","hideBottomNavigationBar");
		// runOnUiThread posts the runnable to the UI thread when this callback arrives on another
		// thread, and runs it at once when already on it.
		runOnUiThread(new BottomNavVisibilityRunnable(this, 1));

	}

	@Override
	public void onDisconnected(ErrorInfo error) {
		super.onDisconnected(error);

		Logger2.verbose("ThirdPageSwipeable","hideBottomNavigationBar");
		runOnUiThread(new BottomNavVisibilityRunnable(this, 1));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final ViewPager viewPager = (ViewPager) findViewById(R.id.activity_main_view_pager);

		final MainPagerAdapter adapter = new MainPagerAdapter(this, this);
		viewPager.setAdapter(adapter);

		int defaultScreenPosition = 1;
		viewPager.setCurrentItem(defaultScreenPosition);

		// The listener keeps this activity so it can react to page changes.
		viewPager.setOnPageChangeListener(new ThirdPageChangeListener(this));

		// refreshModules later appends to this list, so it must exist before any refresh runs.
		modules = new ArrayList<>();

		// On Sh1 devices the system navigation bar is hidden.
		if ( DeviceUtils.isSh1() )
			NavigationBar.hide(this);

		// Because the handler is registered with this activity as lifecycle owner, the dispatcher
		// removes it when the activity is destroyed.
		backCallback = new ActivityBackHandler(this, 1);
		getOnBackPressedDispatcher().addCallback(this, backCallback);
	}

	public ActivityBackHandler backCallback;

	@Override
	public void onPause() {
		super.onPause();

		// The slide-back animation plays only when no drawer launch is pending and transitions are
		// on. pendingLogin is then reset, so it affects a single pause, and ZERO mode replaces any
		// animation with none.
		if ( ! pendingLogin && transitionMode != ZERO )
			overridePendingTransition(R.anim.back_slide_t_in, R.anim.back_slide_t_out);

		pendingLogin = false;

		if ( transitionMode == ZERO )
			overridePendingTransition(ZERO, ZERO);
	}

	@Override
	public void onBootstrapCompleted() {
		super.onBootstrapCompleted();

		Logger2.verbose("ThirdPageSwipeable","showBottomNavigationBar");
		runOnUiThread(new BottomNavVisibilityRunnable(this, 0));
	}

	@Override
	public void updateCellularStatus(BatteryStatus status) {
		super.updateCellularStatus(status);

		if ( !status.unavailable && status.connected ) {
			// Worked example: level 3 gives 75. While the cellular link is up, pageProgress is
			// cleared so the signal value is shown; otherwise only sensorProgress is cleared.
			sensorProgress = status.signalLevel * 25;
			pageProgress = -1;
		} else
			sensorProgress = -1;
		updateMenuTitle();
	}
}
