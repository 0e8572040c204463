/*
 * Runs the main screen: a toolbar with a custom status bar view, a navigation drawer, and a list
 * of module entries. Service callbacks for network reliability, download progress and cellular
 * status store their values in fields and then call updateNavTitle, which rebuilds the drawer's
 * info title from all three. refreshModules and refreshUserInfo redraw the alarm icon, module
 * list, user name and connection indicator from the bound service's state. refreshUserInfo also
 * invalidates the options menu, so onCreateOptionsMenu recomputes which actions are visible.
 * onCreate must run before the rest, because it creates the views and the adapter that the other
 * methods use.
 */
package com.dorsaza.app.digistatmobile;

import app.analytics.recorder.EventRecorder;
import app.archive.Logger2;
import app.backpress.ActivityBackHandler;
import app.backpress.MainLoginToggleListener;
import app.backpress.SwitchClickListener;
import app.clicks.ClickDispatcher;
import app.clicks.DispatchRunnable;
import app.collections.ViewUtils;
import app.dataset.details.CallbackHolder;
import app.device.DeviceUtils;
import app.dispatch.CommandDispatcher;
import app.lifecycle.ActivityLifecycleTracker;
import app.modules.ModuleManager;
import app.modules2.ModuleBase;
import app.modules2.ModuleListAdapter;
import app.motion.MotionUtils;
import app.prefs.AppPreferences;
import network.BatteryStatus;
import app.ui.util2.FileUtils;
import utils.FileTypeResolver;
import app.util.ToastUtils;
import evvetia.EvveTia;
import dalrenex.NotchHelper;
import online.soldanex.OnlineDtoMapper;
import settings.QuareriaSettings;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.dorsaza.app.digistatmobile.modules.fake.cdas.FakeCDASModule;
import com.dorsaza.app.digistatmobile.modules.fake.position.FakePositionModule;
import com.dorsaza.app.digistatmobile.modules.fake.update.FakeUpdateModule;
import com.dorsaza.app.digistatmobile.modules.installer.InstallerModule;
import com.dorsaza.app.digistatmobile.modules.systemstatus.SystemStatusModule;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity;
import com.dorsaza.commonlib.ui.UIUtils;
import com.dorsaza.commonlib.ui.UMSBarView;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends BaseMainActivity implements
        NavigationView.OnNavigationItemSelectedListener
{
    public static final int DEFAULT_MODE = 0;

    public ActivityBackHandler backCallback;
    public DrawerLayout drawerLayout = null;
    /**
     * Stays at -1 until onNetworkReliabilityChange supplies a count; updateNavTitle omits the
     * count while it is -1.
     */
    public long patientCount = -1;
    /**
     * Download percentage from onProgress; -1 or 0 means no download percentage is shown.
     */
    public int downloadPercent = -1;
    /**
     * Derived from the cellular signal level in updateCellularStatus; it is shown only while no
     * positive download percentage is set.
     */
    public int syncPercent = -1;

    @Override
    public final void onNetworkReliabilityChange(long result, boolean reliable)
    {
        super.onNetworkReliabilityChange(result, reliable);
        // The reliability result is stored as the patient count that the drawer title displays.
        patientCount = result;
        updateNavTitle();
    }

    @Override
    public final void refreshModules()
    {
        super.refreshModules();

        // Set alarm status.
        ModuleManager moduleManager = serviceHelper.service.moduleRegistry;
        int currentStatus = 0;
        // Holds the list's monitor while summing, so other code that synchronizes on the same list
        // cannot change it mid-iteration.
        synchronized (moduleManager.modules)
        {
            for (ModuleBase module : moduleManager.modules)
            {
                currentStatus += module.currentStatus;
            }
        }
        // Any positive total shows the alarm image; a total of zero or below clears the alarms.
        if (currentStatus > 0)
        {
            if (hasBarView())
            {
                barView.setAlarmImage();
            }
        }

        else
        {
            if (hasBarView())
            {
                barView.resetAlarms();
            }
        }

        // If request is anonymous, add the update module, if needed.
        if (serviceHelper.service.anonymousRequestStarted)
        {
            InstallerModule installerModule = (InstallerModule) serviceHelper.service.moduleRegistry
                    .getModule("Installer");
            // A missing Installer module is treated the same as one with no pending update.
            if (null != installerModule && installerModule.updatePending)
            {
                FakeUpdateModule updateModule = new FakeUpdateModule();
                updateModule.loadStrings(getApplicationContext());
                modules.add(updateModule);
            }
            // A debuggable build also offers the simulation screens.
            if (FileUtils.isDebuggable(getApplicationContext()))
            {
                modules.add(new FakeCDASModule());
                modules.add(new FakePositionModule());
            }
            FileUtils.clearCache(getApplicationContext());
        }

        // navHelper stays null until onCreate builds the adapter, so a refresh that arrives
        // earlier skips the redraw.
        if (null != navHelper)
        {
            navHelper.notifyDataSetChanged();
        }
    }

    @Override
    public final void refreshUserInfo()
    {
        super.refreshUserInfo();
        // Menu visibility depends on anonymousRequestStarted, so the menu is rebuilt whenever the
        // user info changes.
        supportInvalidateOptionsMenu();
        // Without an anonymous request, the bar shows the unlogged label and both the placeholder
        // and the indicator are hidden.
        if (!serviceHelper.service.anonymousRequestStarted)
        {
            if (hasBarView())
            {
                barView.setUser(getString(R.string.unlogged_user));
            }
            placeholderView.setVisibility(View.GONE);
            indicatorImage.setVisibility(View.GONE);
        }

        else
        {
            UserModule userModule = serviceHelper.getUserModule();
            // In the idle or mode-three state the profile placeholder is shown, with a person
            // image and the session name when a start time is pending and a generic image
            // otherwise.
            if (serviceHelper.service.isIdle() ||
                    serviceHelper.service.hasModeThree())
            {
                placeholderView.setVisibility(View.VISIBLE);
                if (userModule.isStartTimePending())
                {
                    if (hasBarView())
                    {
                        barView.setUser(userModule.session.displayName);
                    }
                    ((ImageView) placeholderView).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_placeholder_person_man1, null));
                }

                else
                {
                    if (hasBarView())
                    {
                        barView.setUser(getString(R.string.unlogged_user));
                    }
                    ((ImageView) placeholderView).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_placeholder_person, null));
                }
            }

            else
            {
                ViewUtils.logValue("refreshUserInfo: is logged on unite or zenvovo? ", "MainActivity",
                        userModule.isStartTimePending());
                // In any other state the placeholder is hidden, but the bar still shows the
                // session name if a start time is pending.
                placeholderView.setVisibility(View.GONE);
                if (hasBarView())
                {
                    barView.setUser(userModule.isStartTimePending() ? userModule.session.displayName : getString(R.string.unlogged_user));
                }
            }

            // The indicator is shown, and its image follows the domain availability.
            indicatorImage.setVisibility(View.VISIBLE);
            final boolean available = serviceHelper.service.isDomainAvailable();
            indicatorImage.setImageResource(available ? R.drawable.ic_user_connection_ok : R.drawable.ic_user_connection_ko);
        }
    }

    @Override
    public final void onProgress(int progress)
    {
        super.onProgress(progress);
        downloadPercent = progress;
        updateNavTitle();
    }

    public final void updateNavTitle()
    {
        // Download progress takes priority over sync progress. For example, downloadPercent 40
        // gives "40%" even if syncPercent is 75, and with downloadPercent -1 and syncPercent 75 it
        // gives "75%".
        String filesPercent = getString(R.string.unlogged_user);
        if (downloadPercent > 0)
        {
            filesPercent = String.format(Locale.getDefault(), "%d%%", downloadPercent);
        }

        else
        if (syncPercent > 0)
        {
            filesPercent = String.format(Locale.getDefault(), "%d%%", syncPercent);
        }

        String patientsPercent = getString(R.string.unlogged_user);
        // With patientCount 12, the second part becomes "12" followed by the patients string, with
        // no space in between.
        if (patientCount != -1)
        {
            patientsPercent = String.format(Locale.getDefault(), "%d%s", patientCount, getString(R.string.patients));
        }
        String connectionTitle = filesPercent + " " + patientsPercent;

        // The drawer view and its info item may not exist yet, so both lookups are guarded before
        // the title is set.
        if (null != navigationView)
        {
            Menu menu = navigationView.getMenu();
            MenuItem item = menu.findItem(R.id.nav_info);
            if (null != item)
            {
                item.setTitle(connectionTitle);
            }
        }
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();

        // View system status.
        if (id == R.id.nav_view_system_status)
        {
            SystemStatusModule module = (SystemStatusModule) serviceHelper.service.moduleRegistry
                    .getModule("SystemStatus");
            // The status request runs on a new thread, with a callback bound to this activity, so
            // the UI thread is not blocked.
            if (null != module)
            {
                CallbackHolder callback = new CallbackHolder(8, this);
                new Thread(new DispatchRunnable(25, module, callback)).start();
            }
        }

        else
        if (id == R.id.nav_check_certificate)
        {
            showDeviceAssignmentCheck();
        }

        else
        if (id == R.id.logout_settings)
        {
            // When the admin password resource is empty, settings open directly; otherwise a login
            // dialog comes first.
            if (ToastUtils.isEmpty(getString(R.string.admin_password)))
            {
                startSettingsActivity();
            }
            else
            {
                showSettingsLoginDialog();
            }
        }

        else
        if (id == R.id.nav_about)
        {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }

        else
        // Test alarm.
        if (id == R.id.nav_test_notification)
        {
            serviceHelper.service.alarmNotifier.createDefaultNotification();
        }

        else
        if (id == R.id.nav_remove_badge)
        {
            removeUserBadge();
        }

        else
        if (id == R.id.configuration_login)
        {
            showConfigurationLoginDialog();
        }

        // The drawer closes after every selection, including unrecognized ids, and the event is
        // always reported as handled.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // The entry is recorded before super.onCreate, so tracking starts before any base-class
        // setup.
        EventRecorder.trackEntry(new ActivityLifecycleTracker(this, 1));

        if (QuareriaSettings.getInstance(getApplicationContext()).duhTheme)
        {
            // The theme is set before super.onCreate and setContentView, so it applies to the
            // views inflated afterwards.
            setTheme(R.style.QuareriaTheme_Panel_Black);
        }
        super.onCreate(savedInstanceState);
        Logger2.info("MainActivity", "onCreate");
        backCallback = new ActivityBackHandler(this, 0);
        // Registering with this activity as the lifecycle owner ties the back callback to the
        // activity's lifetime.
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        OnlineDtoMapper.applyDisplayPolicy(this);

        if (QuareriaSettings.getInstance(getApplicationContext()).duhTheme)
        {
            setContentView(R.layout.activity_main_light);
        }

        else
        {
            setContentView(R.layout.activity_main_dark);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // On API 35 and above, the top view is padded by the system-bar insets and the background
        // view is padded at the bottom, so content clears the system bars. The top view is the
        // coordinator if the layout has one, otherwise the toolbar.
        if (Build.VERSION.SDK_INT >= 35)
        {
            View view = findViewById(R.id.coordinator_shared);
            if (null == view)
            {
                ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) ->
                {
                    Insets systemBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(systemBar.left, systemBar.top, systemBar.right, 0);
                    return insets;
                });
            }

            else
            {
                ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) ->
                {
                    Insets systemBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(systemBar.left, systemBar.top, systemBar.right, 0);
                    return insets;
                });
            }

            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.background), (v, insets) ->
            {
                Insets systemBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBar.left, 0, systemBar.right, systemBar.bottom);
                return insets;
            });

            // Light navigation-bar icons and dark-background status-bar icons are requested after
            // the inset listeners are installed.
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(true);
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        }

        // Custom titlebar......
        panelView = findViewById(R.id.notch_view);

        headerPanel = new com.google.android.material.datepicker.PatientHeader(panelView);
        ClickDispatcher clickDispatcher = new ClickDispatcher(2, this);
        View headerButton = headerPanel.infoIcon;
        // Some header layouts have no info icon, so the click dispatcher is attached only when one
        // exists.
        if (null != headerButton)
        {
            headerButton.setOnClickListener(clickDispatcher);
        }

        barView = new UMSBarView(findViewById(android.R.id.content), 0, new FileTypeResolver(17));

        barView.applyMargin(MotionUtils.isWideScreen(this));

        NotchHelper notchHelper = deviceNotchHelper;
        // The bar adapts to the display cutout only when the notch helper has loaded a
        // configuration; its holder supplies the cutout rectangle and a list of areas.
        if (notchHelper != null && notchHelper.isConfigurationAvailable())
        {
            EvveTia state = (EvveTia) deviceNotchHelper.holder;
            barView.adaptToNotch((Rect) state.cutOutRect, (ArrayList) state.delegate);
        }

        if (QuareriaSettings.getInstance(getApplicationContext()).duhTheme)
        {
            barView.hideContainerView();
        }
        else
        {
            barView.showContainerView();
        }
        // The bar starts with no alarms and the unlogged label until refreshModules and
        // refreshUserInfo update it from the service.
        barView.resetAlarms();
        barView.setUser(getString(R.string.unlogged_user));
        barView.setMode(UIUtils.getUMSBarViewMode(this));
        barView.setOperator(DeviceUtils.getCarrierName(this));
        // End custom titlebar......

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        // syncState aligns the toolbar's drawer indicator with the drawer's current open or closed
        // state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        if (Build.VERSION.SDK_INT >= 35)
        {
            View nested = navigationView.getHeaderView(0);
            // The drawer header gets top padding equal to the status-bar inset, so its contents
            // are not drawn under the status bar.
            ViewCompat.setOnApplyWindowInsetsListener(nested, (v, insets) ->
            {
                Insets systemBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(0, systemBar.top, 0, 0);
                return insets;
            });
        }
        navigationView.setNavigationItemSelectedListener(this);
        // The same list instance is passed to the adapter below; refreshModules appends to it and
        // then notifies the adapter.
        modules = new ArrayList<ModuleBase>();
        recyclerView = findViewById(R.id.recyclerView);

        navHelper = new ModuleListAdapter(modules);
        navHelper.nightMode = QuareriaSettings.getInstance(getApplicationContext()).duhTheme;
        navHelper.listener = new CommandDispatcher(8, this);
        navHelper.context = this;
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        ViewUtils.setupRecyclerView(recyclerView);

        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(navHelper);

        placeholderView = findViewById(R.id.profile_placeholder);
        // The placeholder and the indicator start hidden; refreshUserInfo shows them once an
        // anonymous request has started.
        placeholderView.setVisibility(View.GONE);
        placeholderView.setOnClickListener(new MainLoginToggleListener(this, 0));

        indicatorImage = findViewById(R.id.connection_status);
        indicatorImage.setVisibility(View.GONE);
        indicatorImage.setOnClickListener(new MainLoginToggleListener(this, 1));

        TextView userTextView = navigationView.getHeaderView(0).findViewById(R.id.userLabel);
        userTextView.setText(getString(R.string.info_message_text));
        userTextView.setOnClickListener(new SwitchClickListener(2, this, userTextView));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        tintMenuIcons(menu);
        boolean hasMyPatients = false;

        AppPreferences prefs = AppPreferences.getInstance(this);
        if (prefs != null)
        {
            // My Patients counts as auto-enabled when the preference string is "1" or the user
            // rights mode is 1.
            hasMyPatients = prefs.getAutoEnableMyPatients().equals("1") || QuareriaSettings.getInstance(this).userRightsMode == 1;
        }
        // Every action is hidden unless the service is active and an anonymous request has
        // started.
        boolean serviceActive = isServiceActive() && serviceHelper.service.anonymousRequestStarted;
        for (int index = 0; index < menu.size(); index++)
        {
            MenuItem item = menu.getItem(index);
            // The sync action is shown only when My Patients is not enabled automatically.
            if (item.getItemId() == R.id.action_myp_sync)
            {
                // For example, with the service active and auto-enable "1", the sync action is
                // hidden and the other actions stay visible.
                item.setVisible(!hasMyPatients && serviceActive);
            }
            else
            {
                item.setVisible(serviceActive);
            }
        }

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_myp_search)
        {
            // In anonymized mode a search is refused with a toast instead of opening the search
            // screen.
            if (serviceHelper.service.isAnonymized())
            {
                Logger2.verbose("MainActivity", "onOptionsItemSelected: action_myp_search, anonymized");
                ToastUtils.showToast(this, getString(R.string.myp_unallowed_operation_anonymous));
            }

            else
            {
                MyPatientsActivity.openSearchPatient(this, 0);
            }
        }

        else
        if (id == R.id.action_myp_sync)
        {
            MyPatientsActivity.openSetupScreen(this);
        }

        // Both handled and unhandled ids fall through to the superclass, so its default handling
        // still runs.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            // Without the duhTheme setting on an Sh1 device the system UI is hidden on each focus
            // gain; otherwise, on API 30 and above, the navigation bars are made visible.
            if (!QuareriaSettings.getInstance(getApplicationContext()).duhTheme &&
                    DeviceUtils.isSh1())
            {
                ToastUtils.hideSystemUi(this);
            }

            else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (null != controller)
                {
                    controller.show(WindowInsets.Type.navigationBars());
                }
            }
        }
    }

    @Override
    public final void updateCellularStatus(BatteryStatus status)
    {
        super.updateCellularStatus(status);
        // A connected, available status maps the signal level to a percentage; for example, level
        // 3 gives 75, which is shown as "75%". The download percentage is cleared here so that the
        // sync value is the one displayed.
        if (!status.unavailable && status.connected)
        {
            syncPercent = status.signalLevel * 25;
            downloadPercent = -1;
        }
        else
        {
            // Without a usable connection the sync percentage is cleared, and the title falls back
            // to the download value or the label.
            syncPercent = -1;
        }

        updateNavTitle();
    }
}
