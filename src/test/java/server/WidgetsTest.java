package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.widget.DGMWidgetManager;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import com.dorsaza.app.digistatmobile.widget.scm.GridWidgetProvider;
import com.dorsaza.app.digistatmobile.widget.user.LoginWidgetProvider;
import com.dorsaza.app.digistatmobile.widget.vitals.VSWidgetProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widgets against the replacement server, placed as a launcher places them: the
 * login widget shows who logged in and opens the app, the alarms widget shows the beds' alarms and
 * the vital signs widget its module's count, and each opens its module.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void widgetsShowTheModulesStateAndOpenTheApp() throws Exception {
        // A fresh process: no widget state left by an earlier test.
        DGMWidgetManager.instance = null;
        LoginWidgetProvider.isUserLogged = false;
        VSWidgetProvider.badgeData = -1;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int login = widgets.createWidget(LoginWidgetProvider.class, R.layout.widget_main_login);
        int vitals = widgets.createWidget(VSWidgetProvider.class, R.layout.widget_main_vitals_simple_dark);
        int alarms = widgets.createWidget(GridWidgetProvider.class, R.layout.scm_widget_wide);
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            String user = ((UserModule) app.service.get().moduleRegistry.getModule("User")).session.displayName;
            app.idleUntil(() -> user.equals(text(widgets, login, R.id.widget_login_user)));
            // The alarms widget shows the alarms of the beds as the home screen's row does.
            SCMModule scm = (SCMModule) app.service.get().moduleRegistry.getModule("SMARTCENTRALMOBILE");
            app.idleUntil(() -> !scm.pendingText.isEmpty() && scm.pendingText.equals(text(widgets, alarms, R.id.left_text)));
            View badgeLayer = widgets.getViewFor(alarms).findViewById(R.id.badge_layer);
            assertEquals(View.VISIBLE, badgeLayer.getVisibility());
            // The texts are drawn over the badge's background, which the provider colours them for.
            ViewGroup layers = (ViewGroup) badgeLayer.getParent();
            assertTrue(layers.indexOfChild(badgeLayer) < layers.indexOfChild(widgets.getViewFor(alarms).findViewById(R.id.root_layout)));

            // The system enables the provider of a placed widget, which then asks the service for its data.
            app.context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                    .setComponent(new ComponentName(app.context, VSWidgetProvider.class)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            while (!"update-widgets".equals(update.getStringExtra("message")))
                update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            app.service.get().onStartCommand(update, 0, 3);
            app.idleUntil(() -> "2".equals(text(widgets, vitals, R.id.widget_vitals_badge)));
            for (View v = widgets.getViewFor(vitals).findViewById(R.id.widget_vitals_badge); v != widgets.getViewFor(vitals); v = (View) v.getParent())
                assertEquals(View.VISIBLE, v.getVisibility());

            widgets.getViewFor(login).findViewById(R.id.widget_login_user_panel).performClick();
            app.idleUntil(() -> true);
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(app.home().getClass().getName(), opened.getComponent().getClassName());

            widgets.getViewFor(vitals).findViewById(R.id.widget_body).performClick();
            app.idleUntil(() -> true);
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("VITALSIGNS", opened.getData().getQueryParameter("module"));
            // The system hands the tap to the home screen that filters for it, which opens the module.
            assertEquals(app.home().getClass().getName(), app.context.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
            app.home.pause().newIntent(opened).resume();
            app.idleUntil(() -> true);
            assertEquals(VSActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

            widgets.getViewFor(alarms).findViewById(R.id.root_layout).performClick();
            app.idleUntil(() -> true);
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("SMARTCENTRALMOBILE", opened.getData().getQueryParameter("module"));
        }
    }

    private static String text(ShadowAppWidgetManager widgets, int widget, int view) {
        return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
    }
}
