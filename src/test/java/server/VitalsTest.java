package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.model4.ScheduleEntry;
import app.model6.StateModel;
import app.vitals.datasets.PatientListFragment;
import app.vitals.datasets.VitalsDatasetFragment;
import app.vitals.datasets.VitalsDatasetsFragment;
import app.vitals.datasets.VitalsHistoryFragment;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity;
import com.dorsaza.app.digistatmobile.modules.vitals.VTModule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The vitals jobs against the replacement server, from the launcher through login to the vitals screen. */
@RunWith(RobolectricTestRunner.class)
public class VitalsTest {

    /** Opens the vitals screen as the home screen does and taps the patient with this family name. */
    private static VTActivity openPatient(AppDriver app, String family) throws Exception {
        String patient = app.server.hospital().find("patient", "family", family).getAttribute("id");
        VTModule module = (VTModule) app.service.get().moduleRegistry.getModule("VITALSMOBILE");
        app.idleUntil(() -> module.getApiService() != null);
        VTActivity vt = Robolectric.buildActivity(VTActivity.class,
                new Intent(app.context, VTActivity.class).putExtra("ModuleName", module.title)).setup().get();
        app.idleUntil(() -> vt.getPatientsFragment() != null && vt.getPatientsFragment().getView() != null);
        PatientListFragment patients = vt.getPatientsFragment();
        RecyclerView rows = patients.getDomainItemsView();
        app.idleUntil(() -> { layout(rows); return rows.getChildCount() > 0; });
        boolean found = false;
        for (int i = 0; i < rows.getChildCount(); i++) {
            StateModel row = patients.getFilteredPatients().get(rows.getChildAdapterPosition(rows.getChildAt(i)));
            if (patient.equals(row.getPatientId())) {
                rows.getChildAt(i).findViewById(R.id.clickableRow).performClick();
                found = true;
            }
        }
        assertTrue("no row for " + patient + " in " + patients.getFilteredPatients(), found);
        app.idleUntil(() -> visible(vt, VitalsDatasetsFragment.class) != null
                && !visible(vt, VitalsDatasetsFragment.class).getAllDatasets().isEmpty());
        return vt;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T visible(VTActivity vt, Class<T> type) {
        for (Fragment f : vt.getFragments2())
            if (type.isInstance(f) && f.isVisible())
                return (T) f;
        return null;
    }

    private static View row(AppDriver app, RecyclerView list, int at, int child) throws Exception {
        app.idleUntil(() -> { layout(list); return list.getChildCount() > at; });
        View row = list.getChildAt(at);
        return child == 0 ? row : row.findViewById(child);
    }

    @Test
    public void patientDatasets() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            VTActivity vt = openPatient(app, "Rossi");
            VitalsDatasetsFragment datasets = visible(vt, VitalsDatasetsFragment.class);
            List<String> ids = new ArrayList<>();
            for (ScheduleEntry e : datasets.getAllDatasets())
                ids.add(e.getId());
            assertEquals(List.of("NEWS", "WOUND"), ids);
            assertTrue(datasets.getAllDatasets().get(0).isExpired());

        }
    }
}
