package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity;

import app.cdss.ui.RuleConfigurationsFragment;
import app.cdss.ui.RuleConfigurationsFragment2;
import app.version3.DeviceType;
import app.zentalin.ui.DeviceMonitorDialog;
import app.zentalin.ui.OperatorChoiceDialog;
import app.zentalin.ui.PatientSelectDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/**
 * The decision-support rules against the replacement hospital server, from the home screen's
 * Zentalin row: a patient's rules, a rule switched on or off and reset to its default, a rule's
 * options edited, saved and reset, a rule or its options copied and a rule enabled on other patients
 * through the patient picker, a device's parameter picked in the monitor, and the rules following
 * changes made elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class ZentalinTest {

    @Test
    public void aPatientsRuleIsSwitchedAndResetAndAnUnconfigurableRuleKeepsItsState() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            CCActivity screen = open(app);
            String rossi = IndicationsTest.id(app, "Rossi");
            RuleConfigurationsFragment2 rule = openRule(app, screen, "Rossi", "Sepsis screening");
            assertTrue(rule.switchEnableRule.isChecked());
            // Its header names the patient; it offers no indications, which a tap there would not open.
            IndicationsTest.header(rule.getView(), "Bed 1", "Maria Rossi");
            assertNull(rule.getView().findViewById(R.id.msg));
            app.tap(rule.switchEnableRule);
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
            app.tap(fall.switchEnableRule);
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
            openOptions(app, screen, "Rossi", "Sepsis screening");
            // Back on the options as they opened (the server's 2.0 shows as 2) leaves without a question.
            screen.getOnBackPressedDispatcher().onBackPressed();
            app.idleUntil(() -> true);
            assertFalse(shown(app, R.string.confirm_discard_changes));
            screen.getOnBackPressedDispatcher().onBackPressed();
            screen.getOnBackPressedDispatcher().onBackPressed();
            RuleConfigurationsFragment configuration = openOptions(app, screen, "Rossi", "Sepsis screening");
            View row = parentWith(AppDriver.find(configuration.getView(), "Lactate limit"), R.id.tx_item_unit_value);
            ((EditText) row.findViewById(R.id.tx_item_unit_value)).setText("3.5");
            app.tap(configuration.getView().findViewById(R.id.rule_config_confirm_button));
            app.idleUntil(() -> "3.5".equals(own(app, rossi, "1", "LACTATE")) && configuration.getConfigurationUpdated());

            configuration.setConfigurationUpdated(false);
            menu(screen, R.id.rule_reset_configuration);
            app.idleUntil(() -> own(app, rossi, "1", "LACTATE") == null && configuration.getConfigurationUpdated());

            screen.getOnBackPressedDispatcher().onBackPressed();
            screen.getOnBackPressedDispatcher().onBackPressed();
            screen.getOnBackPressedDispatcher().onBackPressed();
            String smith = IndicationsTest.id(app, "Smith");
            RuleConfigurationsFragment fall = openOptions(app, screen, "Smith", "Fall risk");
            app.tap(fall.getView().findViewById(R.id.rule_config_confirm_button));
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
            assertNotNull(rules.findViewHolderForAdapterPosition(0).itemView.getBackground());
            assertNull(rules.findViewHolderForAdapterPosition(1).itemView.getBackground());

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

    @Test
    public void aRuleAndItsOptionsAreCopiedToOtherPatientsAndAnUncopyableRuleIsNot() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            CCActivity screen = open(app);
            String smith = IndicationsTest.id(app, "Smith");
            String dupont = IndicationsTest.id(app, "Dupont");
            RuleConfigurationsFragment configuration = openOptions(app, screen, "Rossi", "Sepsis screening");
            View row = parentWith(AppDriver.find(configuration.getView(), "Lactate limit"), R.id.tx_item_unit_value);
            ((EditText) row.findViewById(R.id.tx_item_unit_value)).setText("3.5");
            app.tap(configuration.getView().findViewById(R.id.rule_config_confirm_button));
            ok(app, R.string.title_ok_dialog);
            RuleConfigurationsFragment2 rule = configurations(screen);
            app.idleUntil(() -> rule.isVisible());
            IndicationsTest.click(rule.configurationsRecyclerView.getChildAt(0));
            app.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("CCConfiguration").isVisible());
            menu(screen, R.id.rules_copy_on_all_patients);
            assertEquals(2, pick(app, screen, "Smith").getSelectedPatients().size());
            ok(app, R.string.status_bulk_configs_sent);
            assertEquals("3.5", own(app, smith, "1", "LACTATE"));
            assertNull(own(app, dupont, "1", "LACTATE"));

            app.idleUntil(() -> rule.isVisible());
            app.tap(rule.switchEnableRule);
            app.idleUntil(() -> !rule.rule.enabled);
            menu(screen, R.id.rules_copy_on_all_patients);
            pick(app, screen, "Smith", "Dupont");
            ok(app, R.string.status_bulk_configs_sent);
            assertEquals("false", enabled(app, dupont, "1"));
            assertEquals("3.5", own(app, dupont, "1", "LACTATE"));
            assertEquals("false", enabled(app, smith, "1"));

            screen.getOnBackPressedDispatcher().onBackPressed();
            openRule(app, screen, "Rossi", "Fall risk");
            menu(screen, R.id.rules_copy_on_all_patients);
            assertEquals(app.context.getString(R.string.ui_setting_copy_rule_unavailable), ShadowToast.getTextOfLatestToast());
            assertFalse(screen.getDialog() instanceof PatientSelectDialog && screen.getDialog().isShowing());
        }
    }

    @Test
    public void aRuleIsEnabledOnSeveralPatientsAndAnUnconfigurableRuleIsNot() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            CCActivity screen = open(app);
            String smith = IndicationsTest.id(app, "Smith");
            String dupont = IndicationsTest.id(app, "Dupont");
            app.server.console("rule " + smith + " 1 off");
            app.server.console("rule " + dupont + " 1 off");
            openRule(app, screen, "Rossi", "Sepsis screening");
            menu(screen, R.id.rules_enable_on_patient);
            assertEquals(2, pick(app, screen, "Smith", "Dupont").getSelectedPatients().size());
            ok(app, R.string.status_bulk_configs_sent);
            assertEquals("true", enabled(app, smith, "1"));
            assertEquals("true", enabled(app, dupont, "1"));

            screen.getOnBackPressedDispatcher().onBackPressed();
            openRule(app, screen, "Rossi", "Fall risk");
            menu(screen, R.id.rules_enable_on_patient);
            pick(app, screen, "Smith");
            app.idleUntil(() -> app.context.getString(R.string.add_params_to_execute).equals(ShadowToast.getTextOfLatestToast()));
            assertNull(enabled(app, smith, "2"));
        }
    }

    @Test
    public void aRulesColourTableIsEditedAndSavedAndAValueOutOfOrderIsNot() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            CCActivity screen = open(app);
            String rossi = IndicationsTest.id(app, "Rossi");
            RuleConfigurationsFragment table = openOptions(app, screen, "Rossi", "Early warning score");
            table.configurationsRecyclerView.scrollToPosition(1);
            app.idleUntil(() -> AppDriver.find(table.getView(), "110") != null);
            TextView cell = (TextView) AppDriver.find(table.getView(), "110");
            // The range 90-110 shows whole in the window, in the column of score 1, right of score 0's.
            Rect shown = new Rect();
            assertTrue(cell.getGlobalVisibleRect(shown) && shown.width() == cell.getWidth() && shown.height() == cell.getHeight());
            View zero = AppDriver.find(table.getView(), "0"), one = AppDriver.find(table.getView(), "1");
            int[] z = new int[2], o = new int[2], c = new int[2];
            zero.getLocationOnScreen(z);
            one.getLocationOnScreen(o);
            cell.getLocationOnScreen(c);
            assertTrue(o[1] < c[1] && z[0] + zero.getWidth() <= c[0] && o[0] <= c[0] && c[0] + cell.getWidth() <= o[0] + one.getWidth());
            cell.requestFocus();
            cell.setText("30");
            app.tap(table.getView().findViewById(R.id.rule_config_confirm_button));
            ok(app, R.string.msg4);
            assertNull(own(app, rossi, "4", "SCORES"));
            // The refused value's own frame is the marked one.
            assertEquals(R.drawable.drawable_return_frame2,
                    shadowOf(((View) AppDriver.find(table.getView(), "30").getParent()).getBackground()).getCreatedFromResId());
            cell.requestFocus();
            cell.setText("115");
            app.tap(table.getView().findViewById(R.id.rule_config_confirm_button));
            ok(app, R.string.title_ok_dialog);
            assertTrue(own(app, rossi, "4", "SCORES").contains("\"115\""));
        }
    }

    @Test
    public void aRulesFormulaIsRaisedAndSavedAndAFormulaWithoutTextIsNot() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            CCActivity screen = open(app);
            String rossi = IndicationsTest.id(app, "Rossi");
            RuleConfigurationsFragment formulas = openOptions(app, screen, "Rossi", "Tachycardia alert");
            app.idleUntil(() -> AppDriver.find(formulas.getView(), "Fast heart") != null);
            View row = formulas.configurationsRecyclerView.getChildAt(0);
            app.tap(row.findViewById(R.id.tb_high_level));
            assertEquals(app.context.getString(R.string.formula_level_high_on), ((TextView) row.findViewById(R.id.tb_high_level)).getText());
            back(app, screen);
            // The formula's AND, tapped twice, opens the choice; OR is taken.
            formulas.configurationsRecyclerView.scrollBy(0, 200);
            View and = AppDriver.find(row.findViewById(R.id.alarmLayout), "AND");
            app.tap(and);
            app.tap(and);
            app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof OperatorChoiceDialog && ShadowDialog.getLatestDialog().isShowing());
            View choice = laidOut(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            ((Spinner) choice.findViewById(R.id.spinner_operator)).setSelection(1);
            app.tap(AppDriver.find(choice, app.context.getString(android.R.string.ok)));
            app.tap(formulas.getView().findViewById(R.id.rule_config_confirm_button));
            ok(app, R.string.title_ok_dialog);
            assertTrue(own(app, rossi, "5", "FORMULAS").contains("level=\"H\""));
            assertTrue(own(app, rossi, "5", "FORMULAS").contains("$[_arg1]&gt;120$ || $[_arg2]&lt;90$"));

            RuleConfigurationsFragment2 rule = configurations(screen);
            app.idleUntil(() -> rule.isVisible());
            IndicationsTest.click(rule.configurationsRecyclerView.getChildAt(0));
            app.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("CCConfiguration").isVisible());
            RuleConfigurationsFragment again = (RuleConfigurationsFragment) screen.getSupportFragmentManager().findFragmentByTag("CCConfiguration");
            app.tap(again.getView().findViewById(R.id.rule_config_add_button));
            app.tap(again.getView().findViewById(R.id.rule_config_confirm_button));
            app.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && IndicationsTest.named(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    app.context.getString(R.string.lbl_formula_error, "2", app.context.getString(R.string.lbl_text))) != null);
            assertFalse(own(app, rossi, "5", "FORMULAS").contains("text=\"\""));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // rows as tall as the phone's font makes them
    public void aDevicesParameterIsPickedInTheMonitorForLimitsThenResetAndABedWithoutDevicesShowsNone() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            CCActivity screen = open(app);
            String rossi = IndicationsTest.id(app, "Rossi");
            RuleConfigurationsFragment unchanged = openOptions(app, screen, "Rossi", "Oxygen alarm");
            app.idleUntil(() -> AppDriver.find(unchanged.getView(), "SpO2 (%)") != null);
            // Back on the limits as they opened leaves them without a question.
            screen.getOnBackPressedDispatcher().onBackPressed();
            app.idleUntil(() -> true);
            assertFalse(shown(app, R.string.confirm_discard_changes));
            screen.getOnBackPressedDispatcher().onBackPressed();
            screen.getOnBackPressedDispatcher().onBackPressed();
            RuleConfigurationsFragment limits = openOptions(app, screen, "Rossi", "Oxygen alarm");
            app.idleUntil(() -> AppDriver.find(limits.getView(), "SpO2 (%)") != null);
            app.tap(limits.getView().findViewById(R.id.rule_config_add_button));
            app.idleUntil(() -> screen.getDialog() instanceof DeviceMonitorDialog && !((DeviceMonitorDialog) screen.getDialog()).getDevices().isEmpty());
            DeviceMonitorDialog monitor = (DeviceMonitorDialog) screen.getDialog();
            View root = laidOut(monitor.getWindow().getDecorView());
            // The monitor's start leaves the form's header naming the patient.
            assertNotNull(IndicationsTest.named(limits.getView(), "Rossi"));
            assertTrue(AppDriver.opaque(monitor));
            app.tap(root.findViewById(R.id.add_data));
            laidOut(root);
            assertSame(monitor.getDriverConfigurationsAdapter(), monitor.getDevicesRecyclerView().getAdapter());
            assertEquals(1, monitor.getDriverConfigurationsAdapter().getItemCount());
            app.tap(root.findViewById(R.id.remove_data));
            app.tap(laidOut(root).findViewById(R.id.device_card));
            IndicationsTest.click(parentClickable(IndicationsTest.named(laidOut(root), "Heart rate")));
            app.tap(AppDriver.find(root, app.context.getString(android.R.string.ok)));
            app.idleUntil(() -> AppDriver.find(limits.getView(), "Heart rate (bpm)") != null);
            // Both limits stand whole in the form, the one held and the one picked.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (String limit : new String[] {"SpO2 (%)", "Heart rate (bpm)"}) {
                View label = AppDriver.find(limits.getView(), limit);
                Rect shown = new Rect();
                assertTrue(limit, label != null && label.isShown() && label.getGlobalVisibleRect(shown) && shown.height() == label.getHeight());
            }
            // Back on the unsaved limit asks first; Cancel keeps it on the form.
            back(app, screen);
            assertNotNull(AppDriver.find(limits.getView(), "Heart rate (bpm)"));
            // Heart rate picked again from a Ventilator; that row's delete control removes it, not the Monitor's equal one.
            Element ventilator = app.server.hospital().add((Element) app.server.hospital().find("driver", "id", "11").getParentNode(),
                    "driver", "bed", "1", "id", "12", "driver", "VEN", "type", "VEN", "model", "V-500", "name", "Ventilator");
            app.server.hospital().add(ventilator, "param", "code", "HR", "name", "Heart rate", "unit", "bpm", "unitId", "1", "type", "NUMERIC", "value", "90");
            app.tap(limits.getView().findViewById(R.id.rule_config_add_button));
            app.idleUntil(() -> screen.getDialog() instanceof DeviceMonitorDialog && ((DeviceMonitorDialog) screen.getDialog()).getDevices().size() == 2);
            View two = laidOut(screen.getDialog().getWindow().getDecorView());
            app.tap(((DeviceMonitorDialog) screen.getDialog()).devicesRecyclerView.getChildAt(1).findViewById(R.id.device_card));
            app.idleUntil(() -> AppDriver.find(laidOut(two), "Heart rate") != null);
            IndicationsTest.click(parentClickable(AppDriver.find(two, "Heart rate")));
            app.tap(AppDriver.find(two, app.context.getString(android.R.string.ok)));
            RecyclerView rows = laidOut(limits.getView()).findViewById(R.id.list_config);
            app.idleUntil(() -> rows.getAdapter().getItemCount() == 3);
            app.tap(rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.sp_config_detail_divider));
            ok(app, R.string.delete_confirm);
            app.idleUntil(() -> rows.getAdapter().getItemCount() == 2);
            back(app, screen);
            assertNotNull(AppDriver.find(limits.getView(), "Heart rate (bpm)"));
            app.tap(limits.getView().findViewById(R.id.rule_config_confirm_button));
            app.idleUntil(() -> own(app, rossi, "3", "RANGES") != null && own(app, rossi, "3", "RANGES").contains("ID=\"HR\""));
            assertTrue(own(app, rossi, "3", "RANGES").contains("deviceType=\"" + DeviceType.MONITOR.code + "\""));
            assertFalse(own(app, rossi, "3", "RANGES").contains("deviceType=\"" + DeviceType.VENTILATOR.code + "\""));
            // The Reset at the form's foot puts the limits back to the rule's own.
            app.tap(limits.getView().findViewById(R.id.button_reset_configuration));
            app.idleUntil(() -> own(app, rossi, "3", "RANGES") == null);

            screen.getOnBackPressedDispatcher().onBackPressed();
            screen.getOnBackPressedDispatcher().onBackPressed();
            screen.getOnBackPressedDispatcher().onBackPressed();
            RuleConfigurationsFragment none = openOptions(app, screen, "Dupont", "Oxygen alarm");
            app.tap(none.getView().findViewById(R.id.rule_config_add_button));
            app.idleUntil(() -> screen.getDialog() instanceof DeviceMonitorDialog && screen.getDialog() != monitor);
            DeviceMonitorDialog empty = (DeviceMonitorDialog) screen.getDialog();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
            assertTrue(empty.getDevices().isEmpty());
            assertEquals(View.VISIBLE, empty.getViewEmptyState().getVisibility());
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
        CCActivity screen = (CCActivity) app.openModule("ZENTALIN");
        app.idleUntil(() -> IndicationsTest.named(screen.getWindow().getDecorView(), "Rossi") != null);
        return screen;
    }

    /** Waits for the patient picker, ticks the patients' rows and taps its OK button. */
    static PatientSelectDialog pick(AppDriver app, CCActivity screen, String... patients) throws Exception {
        app.idleUntil(() -> screen.getDialog() instanceof PatientSelectDialog && screen.getDialog().isShowing());
        PatientSelectDialog picker = (PatientSelectDialog) screen.getDialog();
        View root = laidOut(picker.getWindow().getDecorView());
        assertTrue(AppDriver.opaque(picker));
        for (String patient : patients)
            app.tap(parentWith(IndicationsTest.named(root, patient), R.id.param_checkbox).findViewById(R.id.param_checkbox));
        app.tap(AppDriver.find(root, app.context.getString(android.R.string.ok)));
        return picker;
    }

    /** The dialog's window as the screen shows it once drawn. */
    static View laidOut(View root) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return root;
    }

    /** Waits for the message with that text and taps its OK. */
    static void ok(AppDriver app, int text) throws Exception {
        app.idleUntil(() -> shown(app, text));
        app.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        app.idleUntil(() -> true);
    }

    /** Presses Back on the form with unsaved changes and taps Cancel on the question it asks. */
    static void back(AppDriver app, CCActivity screen) throws Exception {
        screen.getOnBackPressedDispatcher().onBackPressed();
        app.idleUntil(() -> shown(app, R.string.confirm_discard_changes));
        app.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        app.idleUntil(() -> true);
    }

    /** Whether the dialog shown last shows that text, such as the confirmation of a request. */
    static boolean shown(AppDriver app, int text) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.context.getString(text)) != null;
    }

    /** Taps the patient in the list, then the rule among the patient's rules, and waits for its options. */
    static RuleConfigurationsFragment2 openRule(AppDriver app, CCActivity screen, String patient, String rule)
            throws Exception {
        View decor = screen.getWindow().getDecorView();
        app.idleUntil(() -> AppDriver.find(decor, rule) == null && IndicationsTest.named(decor, "Rossi") != null);
        IndicationsTest.click(parentClickable(VoiceNotesTest.swipeTo(app, decor, () -> IndicationsTest.named(decor, patient))));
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
