package com.dorsaza.app.digistatmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.app.digistatmobile.service.DGMService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.AppDriver;
import settings.QuareriaSettings;

/**
 * The shell's screens after start: the settings password dialog and the login toggle open the
 * screens they name, and those screens start.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {
    private ServiceController<DGMService> service;

    @Before
    public void resetProcessState() {
        QuareriaSettings.instance = null;
        DGMService.isServiceRunning = false;
        DGMService.isServiceStarting = false;
    }

    /** Starts the launcher screen with its bound service, as AppStartTest does. */
    private Activity startApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Intent serviceIntent = new Intent(context, DGMService.class);
        service = Robolectric.buildService(DGMService.class, serviceIntent).create().startCommand(0, 1);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                serviceIntent.getComponent(), service.get().onBind(serviceIntent));
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Builds the screen that the intent names, checks it comes up and returns it. */
    private static Activity assertOpens(Class<?> expected, Intent intent) {
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected.asSubclass(Activity.class), intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isDestroyed());
        return screen;
    }

    /** The next screen of this app that the activity started; system requests are skipped. */
    private static Intent nextScreen(Activity activity) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    private static void enterPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        AppDriver.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void adminPasswordOpensSettingsOrConfigurationAndWrongOneClosesNewDevice() throws Exception {
        Activity home = startApp();
        enterPassword(home.getString(R.string.admin_password).toUpperCase());
        Activity settings = assertOpens(SettingsActivity.class, nextScreen(home));
        assertTrue(AppDriver.contrast((TextView) settings.findViewById(R.id.device_id)) >= 4.5);
        assertFalse(home.isFinishing());

        ((BaseMainActivity) home).showConfigurationLoginDialog();
        enterPassword(home.getString(R.string.admin_password));
        assertOpens(ConfigActivity.class, nextScreen(home));

        ((BaseMainActivity) home).showSettingsLoginDialog();
        enterPassword("wrong");
        assertNull(nextScreen(home));
        assertTrue(home.isFinishing());
    }

    @Test
    public void loginToggleOpensLoginScreenOnceBootstrapStarted() throws Exception {
        Activity home = startApp();
        MainActivity main = (MainActivity) home;
        assertFalse(main.findViewById(R.id.profile_placeholder).isShown());

        service.get().anonymousRequestStarted = true;
        main.refreshUserInfo();
        AppDriver.tap(main.findViewById(R.id.profile_placeholder));
        assertOpens(LoginActivity.class, nextScreen(home));

        QuareriaSettings settings = QuareriaSettings.getInstance(home);
        settings.authenticationMode = 3;
        settings.authUrl = "https://auth.example.invalid/login";
        AppDriver.tap(main.findViewById(R.id.profile_placeholder));
        assertOpens(NLoginActivity.class, nextScreen(home));
    }

    @Test
    public void alternativeScreensStart() throws Exception {
        Context context = startApp();
        assertOpens(LoginActivityAlt.class, new Intent(context, LoginActivityAlt.class));
        assertOpens(SettingsActivityAlt.class, new Intent(context, SettingsActivityAlt.class));
    }
}
