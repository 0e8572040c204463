/*
 * Base activity for module screens. It builds the toolbar, the navigation drawer and its toggle,
 * handles edge-to-edge insets on API 35 and later, applies the theme and system-bar look, and
 * parses intent bundles. The setup order matters: setupModuleActionBar sets toolbar and
 * setupNavigationDrawer sets drawerLayout, and setupDrawerToggle uses both. Menu items first pass
 * through onHomeItemSelected and then through the superclass, so fragment menus still see them.
 * Drawer items only close the drawer here, and subclasses add their own handling.
 */
package com.dorsaza.app.digistatmobile.module;

import app.collections.ViewUtils;

import app.clicks.ClickDispatcher;

import app.media.DriverInfo;

import app.archive.Logger2;

import app.modules2.KeyValuePair;

import android.annotation.SuppressLint;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;

import app.device.DeviceUtils;

import online.soldanex.OnlineDtoMapper;

import app.util.ToastUtils;

import settings.QuareriaSettings;

// Base class for all Quareria Mobile module activities
@SuppressLint("Registered")
public class DGMBaseModuleActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    public static final int NONE = 0;

    /**
     * Set through setModuleActivityName, which also logs the new value.
     */
    public String moduleActivityName;

    public DrawerLayout drawerLayout = null;
    public Toolbar toolbar = null;
    public ActionBarDrawerToggle drawerToggle = null;
    public NavigationView navigationView = null;

    /**
     * Returns a pair only when at least one id is non-empty, with the patient as key and the bed
     * as value. For example, patient "" and bed "B2" give key "" and value "B2", while two empty
     * or missing ids give null.
     */
    public static KeyValuePair parsePatientBedBundle(android.content.Intent intent) {

        if(intent != null) {

            final BaseBundle args = intent.getBundleExtra("MODULE_BUNDLE_ID");

            if(args != null) {

                final String patientId = args.getString("MODULE_PATIENT_ID");
                final String bedId = args.getString("MODULE_BED_ID");

                if(((patientId != null) && (!patientId.isEmpty())) || ((bedId != null) && (!bedId.isEmpty()))) {
                    final KeyValuePair kvp = new KeyValuePair();
                    kvp.key = patientId;
                    kvp.value = bedId;
                    return kvp;
                }
            }
        }

        return null;
    }

    /**
     * The bed id only decides whether anything is returned. driverId gets the patient id, which
     * may be null, and driverName gets the command params when they are non-empty, otherwise null.
     * For example, no patient, bed "B1" and empty params give a DriverInfo with both fields null.
     */
    public static DriverInfo parseModuleActionBundle(android.content.Intent intent) {

        if(intent != null) {

            final BaseBundle args = intent.getBundleExtra("MODULE_ACTION_ID");

            if(args != null) {

                final String patientId = args.getString("MODULE_ACTION_PATIENT_ID");
                final String bedId = args.getString("MODULE_ACTION_BED_ID");

                if(((patientId != null) && (!patientId.isEmpty())) || ((bedId != null) && (!bedId.isEmpty()))) {

                    args.getString("MODULE_ACTION_COMMAND");
                    final String commandName = args.getString("MODULE_ACTION_COMMAND_PARAMS");

                    final DriverInfo driverInfo = new DriverInfo(2);
                    driverInfo.driverName = null;
                    driverInfo.driverId = patientId;

                    if((commandName != null) && (!commandName.isEmpty())) {
                        driverInfo.driverName = commandName;
                    }

                    return driverInfo;
                }
            }
        }

        return null;
    }

    // --- PUBLIC HELPER METHODS ---------------------------------------------------------------------------------------------------------------------------------

    public final void syncDrawerToggle() {
        // With the drawer indicator disabled, the toolbar shows the up arrow instead of the drawer
        // icon. syncState runs last so the toggle applies this state, and drawerToggle must
        // already exist.
        drawerToggle.setDrawerIndicatorEnabled(false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        drawerToggle.syncState();
    }

    /**
     * The up arrow shows while a screen is stacked above the module's first screen.
     */
    public void updateUpButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 1);
        }
    }

    /**
     * Called when the service starts or ends a long operation.
     */
    public void onServiceStateChanged(boolean busy) {
        // Only logs the new state here; subclasses override to react.
        ViewUtils.logConcat("onServiceStateChanged: busy=", String.valueOf(busy), "DGMBaseModuleActivity");
    }

    /**
     * The home handlers of the module activities report every item as handled, so their answer is
     * not taken: an item they leave still reaches the fragments' menus.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onHomeItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the home and drawer items of the menu.
     */
    public boolean onHomeItemSelected(MenuItem item) {
        return onOptionsItemSelectedBase(item);
    }

    /**
     * Handles the drawer toggle's menu item; returns true when it was handled.
     */
    public boolean onOptionsItemSelectedBase(MenuItem item) {
        // Returns false until setupDrawerToggle has created the toggle.
        return drawerToggle != null && drawerToggle.onOptionsItemSelected(item);
    }

    public final void setModuleActivityName(final String name) {
        ViewUtils.logConcat("setModuleActivityName: ", name, "DGMBaseModuleActivity");

        moduleActivityName = name;
    }

    public final void setupDrawerToggle() {

        // drawerLayout and toolbar must already be set, which means setupNavigationDrawer has
        // found a drawer. Because the indicator is disabled, the toggle sends navigation-icon
        // clicks to the listener set below instead of opening the drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
        drawerLayout.setDrawerListener(drawerToggle);

        drawerToggle.setToolbarNavigationClickListener(new ClickDispatcher(17, this));

        syncDrawerToggle();
    }

    public final void setupModuleActionBar() {

        // Both toolbars are looked up, but only a found main_toolbar becomes the support action
        // bar.
        toolbar = findViewById(R.id.main_toolbar);
        View moduleToolbar = findViewById(R.id.module_toolbar);

        if (toolbar != null) {

           setSupportActionBar(toolbar);

            // On API 35 and later, the view takes the system-bar top inset. Its height becomes the
            // default action bar height plus that inset, for example 147 px plus 63 px gives 210
            // px, and its top padding becomes the inset. module_toolbar gets this when present,
            // otherwise main_toolbar. The insets are returned unconsumed so other views still
            // receive them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

                if (moduleToolbar == null) {
                    ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
                        Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                        ViewGroup.LayoutParams params = v.getLayoutParams();

                        params.height = (int) (v.getContext().getResources().getDimension(androidx.appcompat.R.dimen.abc_action_bar_default_height_material) + statusBarInsets.top);
                        v.setPadding(v.getPaddingLeft(), statusBarInsets.top, v.getPaddingRight(), v.getPaddingBottom());
                        return insets;
                    });
                } else {
                    ViewCompat.setOnApplyWindowInsetsListener(moduleToolbar, (v, insets) -> {
                        Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                        ViewGroup.LayoutParams params = v.getLayoutParams();

                        params.height = (int) (v.getContext().getResources().getDimension(androidx.appcompat.R.dimen.abc_action_bar_default_height_material) + statusBarInsets.top);
                        v.setPadding(v.getPaddingLeft(), statusBarInsets.top, v.getPaddingRight(), v.getPaddingBottom());
                        return insets;
                    });
                }
            }

        } else {
            // Without a toolbar there is no support action bar; the methods that use
            // getSupportActionBar check for null.
            Logger2.warn("DGMBaseModuleActivity", "setupModuleActionBar: WARN: Missing action bar view !!!!");
        }
    }

    public final void setupNavigationDrawer() {

        // find drawer layout
        drawerLayout = findViewById(R.id.drawer_layout);

        // Returning early leaves drawerLayout and navigationView null, so setupDrawerToggle must
        // not be called in this case.
        if (drawerLayout == null) {
            Logger2.warn("DGMBaseModuleActivity", "setupNavigationDrawer: WARN: Missing navigation drawer view !!!!");
            return;
        }

        // set (one and only) listener !
        navigationView = findViewById(R.id.nav_view);
        // A layout that has drawer_layout must also contain nav_view, since it is used without a
        // null check.
        navigationView.setNavigationItemSelectedListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // On API 35 and later, the first header view of the drawer is padded by the system-bar
            // top inset so its content sits below the status bar.
            ViewCompat.setOnApplyWindowInsetsListener(navigationView.getHeaderView(0), (v, insets) -> {
                Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(v.getPaddingLeft(), statusBarInsets.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        Logger2.verbose("DGMBaseModuleActivity", String.format("onNavigationItemSelected: {%s} %s",
                this.getClass().getSimpleName(), item)
        );

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        // Returning false means NavigationView does not mark the item as selected. Subclasses
        // override this method to act on the item.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus) {

            // The two branches are exclusive. A device where isSh1 is true without the DUH theme
            // hides the navigation bar again and does not re-show it.
            if ((!QuareriaSettings.getInstance(getApplicationContext()).duhTheme) && (DeviceUtils.isSh1())) {
                ToastUtils.hideSystemUi(this);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                // re-display navigation bar
                final WindowInsetsController insetsController = getWindow().getInsetsController();

                // getInsetsController can return null, and then the navigation bar is left as it
                // is.
                if (insetsController != null) {
                    insetsController.show(WindowInsets.Type.navigationBars());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set after super.onCreate, so it only affects views inflated afterwards,
        // such as a subclass's later setContentView.
        super.onCreate(savedInstanceState);

        // chose ui theme
        if(QuareriaSettings.getInstance(getApplicationContext()).duhTheme) {
            setTheme(R.style.QuareriaMobile_DUH);
        }

        // forces light navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // On API 35 and later, the navigation bar gets dark icons on a light background and
            // the status bar gets light icons.
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(true);
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        }

        OnlineDtoMapper.applyDisplayPolicy(this);
    }
}
