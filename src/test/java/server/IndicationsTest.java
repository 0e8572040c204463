package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.collect.CLActivity;
import com.dorsaza.app.digistatmobile.modules.domainstatus.DomainStatusModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;
import com.dorsaza.app.digistatmobile.modules.indications.INActivity;
import com.dorsaza.app.digistatmobile.modules.indications.INModule;
import com.google.android.material.tabs.TabLayout;

import app.alarm.AlarmListItem;
import app.counters.CounterMap;
import app.indications.view.IndicationListFragment;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * The Indications module against the replacement hospital server, from the home screen's
 * Indications row: the patients with their levels kept current by the server's pushes, the levels on
 * the beds, a patient's indications and their callback modules, and the launch from Collect's patient.
 */
@RunWith(RobolectricTestRunner.class)
public class IndicationsTest {

    @Test
    public void patientsShowTheirLevelsAndFollowTheServersUpdates() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            INModule module = open(app).getIndicationsModule();
            DomainStatusModule beds = (DomainStatusModule) app.service.get().moduleRegistry.getModule("DomainStatus");
            assertEquals(3, module.getMaxIndicationLevel(id(app, "Rossi")));
            assertEquals(2, module.getMaxIndicationLevel(id(app, "Smith")));
            assertEquals(3, level(beds, "1"));
            assertEquals("2", patient(module, id(app, "Rossi")).countText);

            app.server.console("indication " + id(app, "Dupont") + " WRONG 4 DIARYMOBILE Level out of range");
            app.server.console("indication " + id(app, "Dupont") + " DELIRIUM 2 DIARYMOBILE Delirium risk");
            app.idleUntil(() -> patient(module, id(app, "Dupont")).getAlarmCount() == 1);
            assertEquals(2, level(beds, "3"));
            assertEquals(1, IndicationsService.of(app.server.hospital(), id(app, "Dupont")).size());
            app.server.console("indication " + id(app, "Rossi") + " SEPSIS end");
            app.idleUntil(() -> patient(module, id(app, "Rossi")).getAlarmCount() == 1);
            assertEquals(1, level(beds, "1"));
            assertEquals(1, IndicationsService.of(app.server.hospital(), id(app, "Rossi")).size());

            beds.onNext();
            assertEquals(1, level(beds, "1"));
            assertEquals(2, level(beds, "3"));
        }
    }

    @Test
    public void aPatientOpensItsIndicationsAndAnIndicationItsModule() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            INActivity screen = open(app);
            app.server.console("indication " + id(app, "Rossi") + " CHECK 2 NOSUCHMOBILE Unknown module");
            app.idleUntil(() -> patient(screen.getIndicationsModule(), id(app, "Rossi")).getAlarmCount() == 3);
            TabLayout tabs = screen.findViewById(R.id.tabs);
            assertTrue(AppDriver.contrast((TextView) tabs.getTabAt(1).view.getChildAt(1)) >= 4.5);
            // The Indications tab stays selected once tapped, though its patients have alarms.
            app.tap(tabs.getTabAt(0).view);
            assertTrue(tabs.getTabAt(0).isSelected());
            View row = named(screen.getWindow().getDecorView(), "Rossi");
            assertNotNull(row);
            while (clickable(row) == null)
                row = (View) row.getParent();
            app.tap(clickable(row));
            app.idleUntil(() -> indications(screen) != null && indications(screen).indicationList.getAdapter().getItemCount() == 3);
            RecyclerView list = indications(screen).indicationList;
            assertTrue(AppDriver.texts(screen).contains("Sepsis risk"));
            header(indications(screen).getView(), "Bed 1", "Maria Rossi");
            Set<Integer> levels = new HashSet<>();
            long created = Long.parseLong(app.server.hospital().find("indication", "id", "CHECK").getAttribute("created"));
            String time = DateFormat.getTimeFormat(screen).format(new Date(created * 1000));
            boolean timed = false;
            for (int position = 0; position < 3; position++) {
                int at = position;
                list.scrollToPosition(at);
                app.idleUntil(() -> list.findViewHolderForAdapterPosition(at) != null);
                View shown = list.findViewHolderForAdapterPosition(at).itemView;
                for (int id : new int[] {R.id.indication_row_zero, R.id.indication_row_one, R.id.indication_row_two, R.id.indication_row_three})
                    if (shown.findViewById(id).isShown() && shown.findViewById(id).getHeight() > 1)
                        levels.add(((ColorDrawable) shown.findViewById(id).getBackground()).getColor());
                timed |= AppDriver.find(shown, time) != null;
            }
            assertEquals(3, levels.size());
            assertTrue(timed);

            tapRow(app, list, 0);
            Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
            assertEquals(SCMActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("1", opened.getBundleExtra("MODULE_BUNDLE_ID").getString("MODULE_BED_ID"));

            Shadows.shadowOf(screen).clearNextStartedActivities();
            tapRow(app, list, 1);
            assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
            assertEquals(app.context.getString(R.string.failed_execute_action), ShadowToast.getTextOfLatestToast());

            tapRow(app, list, 2);
            assertNotNull(Shadows.shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void anotherModulesPatientOpensItsIndicationsOrTellsAnUnknownBed() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            INModule module = (INModule) app.service.get().moduleRegistry.getModule("INDICATIONSMOBILE");
            app.idleUntil(() -> module.hasIndicationForPatient(id(app, "Smith")));
            CLActivity collect = (CLActivity) app.openModule("COLLECT");
            // Smith on bed 2 (level 2, one indication), then Rossi on bed 1 (level 3, two).
            for (int[] bed : new int[][] {{2, 2, 1}, {1, 3, 2}}) {
                ((RecyclerView) collect.findViewById(R.id.patients_recycler_view)).scrollToPosition(bed[0] - 1);
                app.idleUntil(() -> true);
                TextView level = CollectTest.openBed(app, collect, bed[0]).getView().findViewById(R.id.msg);
                // The level is worded as what a tap does, readable and as tall as a finger.
                app.idleUntil(() -> level.isShown()
                        && collect.getString(R.string.open_indications_level, bed[1]).contentEquals(level.getText()));
                assertTrue(AppDriver.contrast(level) >= 4.5 && level.getHeight() >= 48 * level.getResources().getDisplayMetrics().density);
                app.tap(level);
                Intent intent = Shadows.shadowOf(collect).getNextStartedActivity();
                INActivity screen = Robolectric.buildActivity(INActivity.class, intent).setup().get();
                app.idleUntil(() -> indications(screen) != null && indications(screen).indicationList.getAdapter().getItemCount() == bed[2]);
                assertTrue(AppDriver.texts(screen).contains(bed[0] == 2 ? "Kidney injury" : "Sepsis risk"));
                collect.onBackPressed();
                app.idleUntil(() -> true);
            }

            // Dupont has no indication: no level shows on his header, so there is nothing to tap.
            ((RecyclerView) collect.findViewById(R.id.patients_recycler_view)).scrollToPosition(2);
            app.idleUntil(() -> true);
            TextView none = CollectTest.openBed(app, collect, 3).getView().findViewById(R.id.msg);
            assertFalse(none.isShown());

            Intent unknown = new Intent(app.context, INActivity.class).putExtra("ModuleCommand", "9");
            INActivity closed = Robolectric.buildActivity(INActivity.class, unknown).setup().get();
            app.idleUntil(closed::isFinishing);
            assertEquals(app.context.getString(R.string.msg_bed_not_found), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Opens the Indications screen from its row on the home screen and waits for the levels. */
    static INActivity open(AppDriver app) throws Exception {
        app.tap(app.homeRow("INDICATIONSMOBILE"));
        Intent intent = Shadows.shadowOf(app.home()).getNextStartedActivity();
        INActivity screen = Robolectric.buildActivity(INActivity.class, intent).setup().get();
        app.idleUntil(() -> screen.getIndicationsModule() != null && screen.getIndicationsModule().hasIndicationForPatient(id(app, "Rossi")));
        return screen;
    }

    /** The patient header over a screen's view shows the bed and the patient, readable. */
    static void header(View view, String bed, String patient) throws Exception {
        for (TextView text : new TextView[] {view.findViewById(R.id.bed), view.findViewById(R.id.patient)})
            assertTrue(text.isShown() && AppDriver.contrast(text) >= 4.5);
        assertEquals(bed + " " + patient, ((TextView) view.findViewById(R.id.bed)).getText() + " "
                + ((TextView) view.findViewById(R.id.patient)).getText());
    }

    static View named(View view, String name) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(name))
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = named(((android.view.ViewGroup) view).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void click(View view) {
        AppDriver.tap(clickable(view));
    }

    /** Taps the row of the list at that position, the list first swiped to it. */
    private static void tapRow(AppDriver app, RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        app.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        AppDriver.tap(clickable(list.findViewHolderForAdapterPosition(position).itemView));
    }

    /** The view, or the first view inside it, that has a click listener, or null. */
    static View clickable(View view) {
        if (view.hasOnClickListeners())
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    static IndicationListFragment indications(INActivity screen) {
        return (IndicationListFragment) screen.getSupportFragmentManager().findFragmentByTag("INIndicationsFragment");
    }

    static String id(AppDriver app, String family) {
        return app.server.hospital().find("patient", "family", family).getAttribute("id");
    }

    static AlarmListItem patient(INModule module, String id) {
        for (AlarmListItem item : module.getPatients())
            if (id.equals(item.getPatientId()))
                return item;
        throw new AssertionError("no patient " + id);
    }

    static int level(DomainStatusModule beds, String bed) {
        return ((CounterMap) beds.statusByDomain.get(bed)).maxCount("INDICATIONSMOBILE");
    }
}
