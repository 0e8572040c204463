package app.mypatients;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.diary.adapter.DiaryBedListAdapter;
import core.BedInfo;
import core.DomainItem;
import core.PatientData;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BedListFragmentTest {

    private static DomainItem bed(String id, boolean mine, boolean others) {
        BedInfo info = new BedInfo();
        info.id = id;
        info.assignedToMe = mine;
        info.assignedToOthers = others;
        return new DomainItem(info, new PatientData());
    }

    @Test
    public void tabsListAllMineOrUnmonitoredBedsAndAlwaysCountTheWholeWard() {
        BedListFragment fragment = new BedListFragment();
        fragment.adapter = new DiaryBedListAdapter();
        DomainItem mine = bed("1", true, false);
        DomainItem others = bed("2", false, true);
        DomainItem unmonitored = bed("3", false, false);
        DomainItem both = bed("4", true, true);

        fragment.filterMode = 1;
        fragment.replaceBeds(new ArrayList<>(Arrays.asList(mine, others, unmonitored, both)));
        assertEquals(Arrays.asList(mine, both), fragment.visibleBeds);
        assertEquals(2, fragment.mineCount);
        assertEquals(1, fragment.notMonitoredCount);

        fragment.filterMode = 2;
        fragment.applyFilter();
        assertEquals(Arrays.asList(unmonitored), fragment.visibleBeds);
        assertEquals(2, fragment.mineCount);

        fragment.filterMode = 0;
        fragment.applyFilter();
        assertEquals(4, fragment.visibleBeds.size());
    }
}
