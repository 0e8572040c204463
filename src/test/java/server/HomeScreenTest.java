package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.app.digistatmobile.AppStartTest;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.SettingsActivity;
import com.dorsaza.app.digistatmobile.SettingsActivityBase;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import settings.QuareriaSettings;

/**
 * The app against the replacement hospital server: from the launcher, with the server address as
 * Settings stores it, through the bootstrap to the home screen, which lists the modules that the
 * data file authorizes (written to target/home/screen.png and screen.txt); the login; and the
 * settings screen's test, reset and save buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {
    @Test
    public void homeScreenListsTheModulesTheServerAuthorizes() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            List<String> authorized = new ArrayList<>();
            for (Element module : new Hospital(AppDriver.DATA).all("module")) {
                if (!"false".equals(module.getAttribute("licensed"))) {
                    authorized.add(module.getAttribute("id"));
                }
            }
            AppStartTest.writeScreen(app.home(), null, new File("target/home"));
            assertFalse(authorized.isEmpty());
            for (String module : authorized) {
                View row = app.homeRow(module);
                while (row.findViewById(R.id.icon) == null)
                    row = (View) row.getParent();
                assertNotNull(module + " has no icon", ((ImageView) row.findViewById(R.id.icon)).getDrawable());
            }
        }
    }

    @Test
    public void loginWithWrongPasswordStaysAndWithRightOneShowsTheUser() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            UserModule users = (UserModule) app.service.get().moduleRegistry.getModule("User");
            assertFalse(app.login("nurse", "wrong"));
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Wrong user name or password"));
            assertFalse(users.isLoggedIn());

            assertTrue(app.login("nurse", "nurse"));
            assertTrue(users.isLoggedIn());
            assertEquals("Anna Nurse", users.session.displayName);

            // The top bar's availability indicator says what a tap does; a tap asks to make the
            // device unavailable, and OK does so.
            View indicator = app.show(app.home().findViewById(R.id.connection_status));
            assertEquals("Device availability: tap to change", indicator.getContentDescription());
            app.tap(indicator);
            app.idleUntil(() -> AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    "Set the device as unavailable?") != null);
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            app.tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
            app.idleUntil(() -> !app.service.get().isDomainAvailable());
        }
    }

    @Test
    public void settingsTestButtonReachesTheServerResetRestoresAndSaveStores() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            QuareriaSettings stored = QuareriaSettings.getInstance(app.context);
            String address = stored.getServerAddress().replace("tcp:", "tcp://");
            SettingsActivityBase settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            app.idleUntil(() -> true);
            settings.addressInput.setText(address);
            int toasts = ShadowToast.shownToastCount();
            app.tap(settings.findViewById(R.id.test_button));
            app.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(settings.getString(R.string.connection_test_passed), ShadowToast.getTextOfLatestToast());
            assertEquals(address, settings.addressInput.getText().toString());

            app.tap(settings.findViewById(R.id.reset_button));
            assertEquals(stored.getServerAddress(), settings.addressInput.getText().toString());
            settings.addressInput.setText(address);
            app.tap(app.show(settings.findViewById(R.id.save_button)));
            assertEquals(address, stored.getServerAddress());
            assertTrue(settings.isFinishing());
        }
    }
}
