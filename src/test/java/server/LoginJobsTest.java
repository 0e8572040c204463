package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsaza.app.digistatmobile.LoginActivityNFC;
import com.dorsaza.app.digistatmobile.NFCDispatchActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;

import app.util.ToastUtils;

/**
 * The login jobs against the replacement server: PIN login from an NFC login tag, badge and PIN
 * login from a badge tap on the home screen, storing and removing the user's badge, and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private AppDriver app;

    @After
    public void stop() {
        if (this.app != null)
            this.app.close();
    }

    @Test
    public void loginTagLogsInWithUserAndPin() throws Exception {
        this.app = AppDriver.start();
        // A tag is read over the lock screen, which the dispatch screen asks to dismiss.
        shadowOf(this.app.context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ActivityController<? extends Activity> screen = loginTag("nurse");
        assertTrue(enter(screen.get(), "54321").endsWith("Wrong user name or password"));
        assertNull(enter(screen.get(), "12345"));
        assertEquals("Anna Nurse", userModule().session.displayName);
        screen.pause().stop().destroy();

        logout();
        assertNull(enter(loginTag("doctor").get(), "67890"));
        assertEquals("Bruno Doctor", userModule().session.displayName);
    }

    /** Reads a login tag for that user: the PIN screen that opens, showing the user's name. */
    private ActivityController<? extends Activity> loginTag(String name) throws Exception {
        String payload = ToastUtils.encode("{\"username\":\"" + name + "\"}");
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("ums/login").putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[]{new NdefMessage(NdefRecord.createMime("ums/login", payload.getBytes()))});
        assertEquals(NFCDispatchActivity.class.getName(),
                this.app.context.getPackageManager().resolveActivity(tag, 0).activityInfo.name);
        Activity dispatch = Robolectric.buildActivity(NFCDispatchActivity.class, tag).setup().get();
        ActivityController<? extends Activity> screen = open(dispatch);
        EditText user = screen.get().findViewById(R.id.edit_username);
        this.app.idleUntil(() -> !user.getText().toString().isEmpty());
        assertEquals(name, user.getText().toString());
        assertFalse(user.isEnabled());
        return screen;
    }

    @Test
    public void badgeTapOnHomeLogsInWithPin() throws Exception {
        badgeLogin("04A1B2C3", "12345");
        assertEquals("Anna Nurse", userModule().session.displayName);
        assertEquals("04A1B2C3", userModule().badgeId);
    }

    @Test
    public void badgeIsStoredAfterPasswordLogin() throws Exception {
        nfcOn();
        this.app = AppDriver.start();
        this.app.idleUntil(() -> nfc().getEnabledActivity() == this.app.home());
        app.tap(this.app.home().findViewById(R.id.profile_placeholder));
        this.app.home.pause().stop();
        ActivityController<? extends Activity> screen = open(this.app.home());
        Activity login = screen.get();
        ((EditText) login.findViewById(R.id.edit_username)).setText("doctor");
        ((EditText) login.findViewById(R.id.edit_pin)).setText("doctor");
        assertTrue(((EditText) login.findViewById(R.id.edit_pin)).getTransformationMethod() instanceof PasswordTransformationMethod);
        app.tap(login.findViewById(R.id.enter_button));
        this.app.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertSame(login, nfc().getEnabledActivity());
        assertNotNull(AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), login.getString(R.string.msg_clear_card_pin)));

        // The nurse's badge is hers: the server refuses it and the PIN dialog shows again.
        assertTrue(storeBadge(screen, "04A1B2C3", "54321").endsWith("The badge belongs to another user"));
        storeBadge(screen, "0A0B0C0D", "54321");
        assertTrue(login.isFinishing());
        Element doctor = this.app.server.hospital().find("user", "name", "doctor");
        this.app.idleUntil(() -> !doctor.getAttribute("badge").isEmpty());
        assertEquals("0A0B0C0D", doctor.getAttribute("badge"));
        assertEquals("54321", doctor.getAttribute("pin"));
        screen.pause().stop().destroy();
        this.app.home.restart().start().resume();

        // The doctor logs in again with the stored badge and PIN, and removes the badge.
        logout();
        badgeLogin("0A0B0C0D", "54321");
        assertEquals("Bruno Doctor", userModule().session.displayName);
        assertEquals("The user badge was removed", removeBadge());
        assertEquals("", doctor.getAttribute("badge"));
    }

    @Test
    public void badgeIsRemovedFromTheDrawer() throws Exception {
        badgeLogin("04A1B2C3", "12345");
        assertEquals("The user badge was removed", removeBadge());
        assertEquals("", this.app.server.hospital().find("user", "name", "nurse").getAttribute("badge"));
        assertEquals("No badge is stored for you on this device", removeBadge());
    }

    /** Taps Remove badge in the home screen's drawer and confirms if asked: the toast shown. */
    private String removeBadge() throws Exception {
        int toasts = ShadowToast.shownToastCount();
        Dialog before = ShadowDialog.getLatestDialog();
        this.app.home().<com.google.android.material.navigation.NavigationView>findViewById(R.id.nav_view)
                .getMenu().performIdentifierAction(R.id.nav_remove_badge, 0);
        this.app.idleUntil(() -> true);
        if (ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing())
            click(AlertDialog.BUTTON_POSITIVE);
        this.app.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logoutFromThePlaceholderShowsTheLoginAgain() throws Exception {
        this.app = AppDriver.start();
        for (String user : new String[]{"nurse", "doctor"}) {
            assertTrue(this.app.login(user, user));
            Activity home = this.app.home();
            this.app.idleUntil(() -> ((com.dorsaza.app.digistatmobile.BaseActivity) home).serviceHelper.service != null);
            String name = userModule().session.displayName;
            assertTrue(shows(home.getWindow().getDecorView(), name));
            // The modules follow the user's permissions: the nurse may attach devices, the doctor may not.
            assertEquals(user.equals("nurse"), ((com.dorsaza.app.digistatmobile.modules.permission.PermissionModule)
                    this.app.service.get().moduleRegistry.getModule("Permission")).getModulePermission("IDENTITY", "ATTACH_DETACH") != null);
            // Cancel in the dialog keeps the user logged in.
            app.tap(home.findViewById(R.id.profile_placeholder));
            click(AlertDialog.BUTTON_NEGATIVE);
            this.app.idleUntil(() -> true);
            assertTrue(userModule().isLoggedIn());
            assertNotNull(this.app.server.sessions().get(0).user);
            logout();
            assertNull(this.app.server.sessions().get(0).user);
            assertTrue(shows(home.getWindow().getDecorView(), home.getString(R.string.unlogged_user)));
            // The service's notification no longer names the user.
            String running = home.getString(R.string.app_global_name) + ": " + home.getString(R.string.service_status_running);
            assertTrue(shadowOf((android.app.NotificationManager) home.getSystemService(Activity.NOTIFICATION_SERVICE)).getAllNotifications()
                    .stream().anyMatch(n -> running.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))));
        }
    }

    /** Taps the user placeholder on the home screen and confirms the dialog. */
    private void logout() throws Exception {
        Activity home = this.app.home();
        this.app.idleUntil(() -> ((com.dorsaza.app.digistatmobile.BaseActivity) home).serviceHelper.service != null);
        app.tap(home.findViewById(R.id.profile_placeholder));
        click(AlertDialog.BUTTON_POSITIVE);
        this.app.idleUntil(() -> !userModule().isLoggedIn());
    }

    /** Logs in by a badge tap on the home screen and the PIN, first with a PIN left empty and a wrong one. */
    private void badgeLogin(String badge, String pin) throws Exception {
        if (this.app == null) {
            nfcOn();
            this.app = AppDriver.start();
        }
        this.app.idleUntil(() -> nfc().getEnabledActivity() == this.app.home());
        this.app.home.pause().newIntent(badge(badge)).resume();
        this.app.idleUntil(() -> started(this.app.home(), LoginActivityNFC.class));
        this.app.home.pause().stop();
        ActivityController<? extends Activity> screen = open(this.app.home());
        Activity login = screen.get();
        assertEquals(LoginActivityNFC.class, login.getClass());
        this.app.idleUntil(() -> !((EditText) login.findViewById(R.id.edit_username)).getText().toString().isEmpty());
        assertEquals("Enter the PIN", enter(login, ""));
        assertTrue(enter(login, "99999").endsWith("Unknown badge or wrong PIN"));
        enter(login, pin);
        assertTrue(login.isFinishing());
        screen.pause().stop().destroy();
        this.app.home.restart().start().resume();
        this.app.idleUntil(() -> true);
    }

    /** Taps the badge on the login screen waiting for it, types the PIN and stores it: the toast, or null. */
    private String storeBadge(ActivityController<? extends Activity> screen, String badge, String pin) throws Exception {
        Activity login = screen.get();
        Dialog waiting = ShadowDialog.getLatestDialog();
        screen.pause().newIntent(badge(badge)).resume();
        this.app.idleUntil(() -> ShadowDialog.getLatestDialog() != waiting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin_input)).setText(pin);
        int toasts = ShadowToast.shownToastCount();
        click(AlertDialog.BUTTON_POSITIVE);
        this.app.idleUntil(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
        return login.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
    }

    /** Types the PIN (or password), taps enter and returns the toast shown, or null once the screen closed. */
    private String enter(Activity login, String pin) throws Exception {
        ((EditText) login.findViewById(R.id.edit_pin)).setText(pin);
        int toasts = ShadowToast.shownToastCount();
        app.tap(login.findViewById(R.id.enter_button));
        this.app.idleUntil(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
        return login.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
    }

    /** Starts the screen that the activity asked for last. */
    private ActivityController<? extends Activity> open(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent.getComponent() == null)
            intent = shadowOf(from).getNextStartedActivity();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(
                intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        this.app.idleUntil(() -> true);
        return screen;
    }

    /** Whether the activity asked for that screen (the intents without a component are skipped). */
    private static boolean started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            shadowOf(from).getNextStartedActivity();
            intent = shadowOf(from).peekNextStartedActivity();
        }
        return intent != null && intent.getComponent().getClassName().equals(screen.getName());
    }

    private void click(int which) throws InterruptedException {
        this.app.idleUntil(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which) : ((AlertDialog) dialog).getButton(which);
        app.tap(button);
    }

    /** NFC on, with the permissions that badge login needs. */
    private void nfcOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        nfc().setEnabled(true);
    }

    private ShadowNfcAdapter nfc() {
        return shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
    }

    /** The intent that the system delivers when a badge (an NFC-A tag with that id) is held to the device. */
    private static Intent badge(String id) {
        byte[] bytes = new byte[id.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, bytes),
                ClassParameter.from(int[].class, new int[]{1}), ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, bytes);
    }

    private UserModule userModule() {
        return (UserModule) this.app.service.get().moduleRegistry.getModule("User");
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
