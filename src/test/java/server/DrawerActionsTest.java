package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dorsaza.app.digistatmobile.AboutActivity;
import com.dorsaza.app.digistatmobile.BaseMainActivity;
import com.dorsaza.app.digistatmobile.ConfigActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.SettingsActivity;
import com.dorsaza.app.digistatmobile.ThirdPageSwipeable;
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity;
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import settings.QuareriaSettings;

/**
 * The home screens' and the modules' drawer items and the modules' menu items do what their titles
 * say, and the server's system status request gets the app's answer, stored in the server's state.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerActionsTest {

    /** The battery state that a device always holds as a sticky broadcast, which the checks read. */
    @Before
    public void batteryIsGood() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Taps the drawer item of that title, and lets what it starts run. */
    private static void select(AppDriver app, BaseMainActivity home, String title) throws InterruptedException {
        Menu menu = home.navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                app.idleUntil(() -> true);
                return;
            }
        }
        fail("no drawer item " + title);
    }

    /** The next screen of this app that the activity started; system requests are skipped. */
    private static Intent nextScreen(Activity activity) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /** The screen that the home screen opened, after the admin password where it asks for one. */
    private static String opened(AppDriver app, BaseMainActivity home) {
        Intent intent = nextScreen(home);
        if (intent == null) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.password)).setText(home.getString(R.string.admin_password));
            app.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            ShadowLooper.idleMainLooper();
            intent = nextScreen(home);
        }
        return intent.getComponent().getClassName();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void runDrawer(AppDriver app, BaseMainActivity home) throws InterruptedException {
        select(app, home, "Device assignment");
        assertTrue(dialogText().contains(QuareriaSettings.getInstance(home).deviceId));
        int toasts = ShadowToast.shownToastCount();
        Dialog before = ShadowDialog.getLatestDialog();
        select(app, home, "System status");
        app.idleUntil(() -> ShadowToast.shownToastCount() > toasts || ShadowDialog.getLatestDialog() != before);
        select(app, home, "About");
        assertEquals(AboutActivity.class.getName(), opened(app, home));
        select(app, home, "Configuration");
        assertEquals(ConfigActivity.class.getName(), opened(app, home));
        select(app, home, "Settings");
        assertEquals(SettingsActivity.class.getName(), opened(app, home));
    }

    @Test
    public void drawerItemsOfBothHomeScreensRunWhatTheirTitlesSay() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            BaseMainActivity main = (BaseMainActivity) app.home();
            runDrawer(app, main);
            NotificationManager notifications = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
            int posted = Shadows.shadowOf(notifications).size();
            select(app, main, "Test notification");
            assertEquals(posted + 1, Shadows.shadowOf(notifications).size());

            app.home.pause().stop();
            // Its pages are laid out in the first frame, before the service's connection comes in.
            ActivityController<ThirdPageSwipeable> screen = Robolectric.buildActivity(ThirdPageSwipeable.class,
                    new Intent(app.context, ThirdPageSwipeable.class)).create().start().postCreate(null).visible();
            ShadowLooper.idleMainLooper();
            BaseMainActivity third = screen.resume().postResume().get();
            app.idleUntil(() -> third.navigationView != null);
            runDrawer(app, third);
        }
    }

    @Test
    public void serverAsksForTheSystemStatusAndStoresTheAppsAnswer() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            Hospital h = app.server.hospital();
            app.server.console("status");
            app.idleUntil(() -> !h.find("statusRequest", "id", "1").getAttribute("answered").isEmpty());
            Element first = h.find("statusRequest", "id", "1");
            assertFalse(first.getTextContent().isEmpty());

            app.server.console("status " + QuareriaSettings.getInstance(app.context).deviceId);
            app.idleUntil(() -> h.find("statusRequest", "id", "2") != null
                    && !h.find("statusRequest", "id", "2").getAttribute("answered").isEmpty());
            app.server.console("status no-such-device");
            assertEquals(2, h.all("statusRequest").size());
        }
    }

    /** Taps the item of the module's drawer, and lets what it starts run. */
    private static void drawer(AppDriver app, Activity screen, int id) throws InterruptedException {
        Menu menu = ((DGMBaseModuleActivity) screen).navigationView.getMenu();
        assertNotNull(screen.getClass().getSimpleName() + " has no such drawer item", menu.findItem(id));
        menu.performIdentifierAction(id, 0);
        app.idleUntil(() -> true);
    }

    /** Taps the item of the screen's menu (its toolbar's overflow), and lets what it starts run. */
    private static MenuItem option(AppDriver app, Activity screen, int id) throws InterruptedException {
        Menu menu = ((Toolbar) screen.findViewById(R.id.main_toolbar)).getMenu();
        MenuItem item = menu.findItem(id);
        assertNotNull(screen.getClass().getSimpleName() + " has no such menu item", item);
        menu.performIdentifierAction(id, 0);
        app.idleUntil(() -> true);
        return item;
    }

    @Test
    public void eachModulesDrawerItemClosesTheModule() throws Exception {
        String[] modules = {"SMARTCENTRALMOBILE", "COLLECT", "BCMA", "ONLINEMOBILE", "DIARYMOBILE", "ALARMSTATISTICSMOBILE", "VOICE"};
        int[] items = {R.id.logout_item, R.id.action_more, R.id.bm_menu_close, R.id.action_settings, R.id.diary_menu_close,
                R.id.nav_back_arrow, R.id.nav_home};
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            for (int i = 0; i < modules.length; i++) {
                Activity screen = app.openModule(modules[i]);
                drawer(app, screen, items[i]);
                assertTrue(modules[i], screen.isFinishing());
                app.screen.pause().stop().destroy();
            }
        }
    }

    @Test
    public void bcmaMenuOpensTheReviewOfPatients() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            Activity bcma = app.openModule("BCMA");
            assertTrue(option(app, bcma, R.id.menu_review_patients).isVisible());
            assertEquals(MyPatientsActivity.class.getName(), nextScreen(bcma).getComponent().getClassName());
        }
    }

    @Test
    public void indicationsMenuOpensMyPatientsAndCloses() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            Activity indications = app.openModule("INDICATIONSMOBILE");
            assertTrue(option(app, indications, R.id.action_my_patient).isVisible());
            assertEquals(MyPatientsActivity.class.getName(), nextScreen(indications).getComponent().getClassName());
            assertFalse(indications.isFinishing());
            assertTrue(option(app, indications, R.id.nav_to_main_menu).isVisible());
            assertTrue(indications.isFinishing());
        }
    }

    /** The form's data-matrix item reaches the form, which starts the OCR app's capture. */
    @Test
    public void vitalSignsFormTakesItsDataMatrixItem() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VitalSignsJobsTest.form(app, "Maria Rossi", "Fluid balance");
            Activity vs = app.screen.get();
            option(app, vs, R.id.action_scan_datamatrix);
            Intent capture = Shadows.shadowOf(vs).getNextStartedActivity();
            assertEquals("com.dorsaza.app.quareria.ocr.ACTION_OCR", capture.getAction());
            assertFalse(vs.isFinishing());
        }
    }
}
