package app.vitals.datasets;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import app.model4.ScheduleEntry;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class VitalsListFilterTest {

    private static ScheduleEntry entry(String id, boolean disabled, boolean expired, Boolean alert, int count) {
        ScheduleEntry entry = new ScheduleEntry();
        entry.setId(id);
        entry.setDisabled(disabled);
        entry.setExpiredFlag(expired);
        entry.setHasAlert(alert);
        entry.setCount(count);
        return entry;
    }

    @Test
    public void expiredDatasetsOpenFirstAndTheAllTabListsOnlyAlertedOnes() {
        Context context = RuntimeEnvironment.getApplication();
        // The service stays unbound, so the screen shows only the lists handed to it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, DGMService.class));
        VTActivity activity = Robolectric.buildActivity(VTActivity.class).setup().get();
        VitalsDatasetsFragment fragment = new VitalsDatasetsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.requireView().findViewById(R.id.datasets_recycler);

        ArrayList<ScheduleEntry> datasets = new ArrayList<>();
        datasets.add(entry("expired", true, true, true, 0));
        datasets.add(entry("active", true, false, true, 0));
        datasets.add(entry("upcoming", false, false, false, 2));
        datasets.add(entry("idle", false, false, true, 0));
        datasets.add(entry("unknown", true, true, null, 1));
        fragment.onVTDataListResponse("P1", datasets, null);
        assertEquals(1, fragment.tabLayout.getSelectedTabPosition());
        assertEquals(1, list.getAdapter().getItemCount());

        fragment.tabLayout.getTabAt(0).select();
        assertEquals(2, list.getAdapter().getItemCount());

        datasets.remove(0);
        fragment.onVTDataListResponse("P1", datasets, null);
        assertEquals(0, fragment.tabLayout.getSelectedTabPosition());
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
