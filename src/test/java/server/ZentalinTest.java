package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity;

import app.cdss.ui.RuleConfigurationsFragment;
import app.cdss.ui.RuleConfigurationsFragment2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/**
 * The decision-support rules against the replacement hospital server, from the home screen's
 * Zentalin row: a patient's rules, a rule switched on or off and reset to its default, a rule's
 * options edited, saved and reset, and the rules following changes made elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class ZentalinTest {

    @Test
    public void aPatientsRuleIsSwitchedAndResetAndAnUnconfigurableRuleKeepsItsState() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            CCActivity screen = open(app);
            String rossi = IndicationsTest.id(app, "Rossi");
            RuleConfigurationsFragment2 rule = openRule(app, screen, "Rossi", "Sepsis screening");
            assertTrue(rule.switchEnableRule.isChecked());
            rule.switchEnableRule.performClick();
            app.idleUntil(() -> "false".equals(enabled(app, rossi, "1")) && rule.getConfigurations().size() > 0);
            app.idleUntil(() -> !rule.rule.enabled);

            menu(screen, R.id.rule_reset_rule);
            app.idleUntil(() -> enabled(app, rossi, "1") == null && !rule.isAdded()
                    && AppDriver.find(screen.getWindow().getDecorView(), "Sepsis screening") != null);
            assertEquals(app.context.getString(R.string.ui_success_operation), ShadowToast.getTextOfLatestToast());

            screen.getOnBackPressedDispatcher().onBackPressed();
            String smith = IndicationsTest.id(app, "Smith");
            RuleConfigurationsFragment2 fall = openRule(app, screen, "Smith", "Fall risk");
            assertFalse(fall.switchEnableRule.isChecked());
            fall.switchEnableRule.performClick();
            app.idleUntil(() -> "true".equals(enabled(app, smith, "2")) && fall.rule.enabled);
            menu(screen, R.id.rule_reset_rule);
            assertEquals(app.context.getString(R.string.grid_rule_invalid_rule), ShadowToast.getTextOfLatestToast());
            long settled = System.currentTimeMillis() + AppDriver.SETTLE_MS;
            app.idleUntil(() -> System.currentTimeMillis() > settled);
            assertEquals("true", enabled(app, smith, "2"));
        }
    }

    @Test
    public void aRulesOptionsAreEditedSavedAndResetAndAnUnconfigurableRulesAreNotSaved() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            CCActivity screen = open(app);
            String rossi = IndicationsTest.id(app, "Rossi");
            RuleConfigurationsFragment configuration = openOptions(app, screen, "Rossi", "Sepsis screening");
            View row = parentWith(AppDriver.find(configuration.getView(), "Lactate limit"), R.id.tx_item_unit_value);
            ((EditText) row.findViewById(R.id.tx_item_unit_value)).setText("3.5");
            configuration.getView().findViewById(R.id.rule_config_confirm_button).performClick();
            app.idleUntil(() -> "3.5".equals(own(app, rossi, "1", "LACTATE")) && configuration.getConfigurationUpdated());

            configuration.setConfigurationUpdated(false);
            menu(screen, R.id.rule_reset_configuration);
            app.idleUntil(() -> own(app, rossi, "1", "LACTATE") == null && configuration.getConfigurationUpdated());

            screen.getOnBackPressedDispatcher().onBackPressed();
            screen.getOnBackPressedDispatcher().onBackPressed();
            screen.getOnBackPressedDispatcher().onBackPressed();
            String smith = IndicationsTest.id(app, "Smith");
            RuleConfigurationsFragment fall = openOptions(app, screen, "Smith", "Fall risk");
            fall.getView().findViewById(R.id.rule_config_confirm_button).performClick();
            assertEquals(app.context.getString(R.string.lbl_permission), ShadowToast.getTextOfLatestToast());
            assertNull(own(app, smith, "2", "SCORE"));
        }
    }

    @Test
    public void aPatientsRulesFollowChangesMadeElsewhere() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            CCActivity screen = open(app);
            IndicationsTest.click(parentClickable(IndicationsTest.named(screen.getWindow().getDecorView(), "Rossi")));
            app.idleUntil(() -> AppDriver.find(screen.getWindow().getDecorView(), "Fall risk") != null);
            RecyclerView rules = screen.findViewById(R.id.rulesListRecyclerView);
            assertEquals(1, rules.getAdapter().getItemViewType(0));
            assertEquals(0, rules.getAdapter().getItemViewType(1));

            app.server.console("rule " + IndicationsTest.id(app, "Rossi") + " 1 off");
            app.idleUntil(() -> rules.getAdapter().getItemViewType(0) == 0);
            app.server.console("rule " + IndicationsTest.id(app, "Rossi") + " 2 on");
            app.idleUntil(() -> rules.getAdapter().getItemViewType(1) == 1);
            app.server.console("rule " + IndicationsTest.id(app, "Smith") + " 1 off");
            app.server.console("rule " + IndicationsTest.id(app, "Rossi") + " 9 on");
            long settled = System.currentTimeMillis() + AppDriver.SETTLE_MS;
            app.idleUntil(() -> System.currentTimeMillis() > settled);
            assertEquals(0, rules.getAdapter().getItemViewType(0));
            assertEquals("false", enabled(app, IndicationsTest.id(app, "Smith"), "1"));
            assertNull(enabled(app, IndicationsTest.id(app, "Rossi"), "9"));
        }
    }

    /** Opens the patient's rule, then its options' row, and waits for the options' form. */
    static RuleConfigurationsFragment openOptions(AppDriver app, CCActivity screen, String patient, String rule)
            throws Exception {
        RuleConfigurationsFragment2 options = openRule(app, screen, patient, rule);
        app.idleUntil(() -> options.configurationsRecyclerView.getChildCount() > 0);
        IndicationsTest.click(options.configurationsRecyclerView.getChildAt(0));
        app.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("CCConfiguration") != null
                && screen.getSupportFragmentManager().findFragmentByTag("CCConfiguration").isVisible());
        RuleConfigurationsFragment configuration =
                (RuleConfigurationsFragment) screen.getSupportFragmentManager().findFragmentByTag("CCConfiguration");
        app.idleUntil(() -> configuration.configurationsRecyclerView.getChildCount() > 0);
        return configuration;
    }

    /** Taps the item of the activity's options menu, which the visible rule screen put there. */
    static void menu(CCActivity screen, int id) {
        screen.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(id));
        shadowOf(screen).clickMenuItem(id);
    }

    static View parentWith(View view, int id) {
        assertNotNull(view);
        while (view.findViewById(id) == null)
            view = (View) view.getParent();
        return view;
    }

    /** The patient's own value of the rule's option in the server's data, or null while it has the default. */
    static String own(AppDriver app, String patient, String rule, String name) {
        Element own = ZentalinService.own(app.server.hospital(), patient, rule, name);
        return own == null ? null : own.getAttribute("value");
    }

    /** Opens the Zentalin screen from its row on the home screen and waits for the patients. */
    static CCActivity open(AppDriver app) throws Exception {
        View row = AppDriver.find(app.home().getWindow().getDecorView(), "ZENTALIN");
        while (!row.hasOnClickListeners())
            row = (View) row.getParent();
        row.performClick();
        Intent intent = shadowOf(app.home()).getNextStartedActivity();
        CCActivity screen = Robolectric.buildActivity(CCActivity.class, intent).setup().get();
        app.idleUntil(() -> IndicationsTest.named(screen.getWindow().getDecorView(), "Rossi") != null);
        return screen;
    }

    /** Taps the patient in the list, then the rule among the patient's rules, and waits for its options. */
    static RuleConfigurationsFragment2 openRule(AppDriver app, CCActivity screen, String patient, String rule)
            throws Exception {
        app.idleUntil(() -> AppDriver.find(screen.getWindow().getDecorView(), rule) == null
                && IndicationsTest.named(screen.getWindow().getDecorView(), patient) != null);
        IndicationsTest.click(parentClickable(IndicationsTest.named(screen.getWindow().getDecorView(), patient)));
        app.idleUntil(() -> AppDriver.find(screen.getWindow().getDecorView(), rule) != null);
        IndicationsTest.click(parentClickable(AppDriver.find(screen.getWindow().getDecorView(), rule)));
        app.idleUntil(() -> configurations(screen) != null && configurations(screen).isVisible());
        return configurations(screen);
    }

    static View parentClickable(View view) {
        assertNotNull(view);
        while (IndicationsTest.clickable(view) == null)
            view = (View) view.getParent();
        return view;
    }

    static RuleConfigurationsFragment2 configurations(CCActivity screen) {
        return (RuleConfigurationsFragment2) screen.getSupportFragmentManager().findFragmentByTag("CCConfigurations");
    }

    /** The patient's own enabled state of the rule in the server's data, or null when it has the default. */
    static String enabled(AppDriver app, String patient, String rule) {
        for (Element e : ZentalinService.changes(app.server.hospital(), patient, rule))
            if (e.getTagName().equals("patientRule"))
                return e.getAttribute("enabled");
        return null;
    }
}
