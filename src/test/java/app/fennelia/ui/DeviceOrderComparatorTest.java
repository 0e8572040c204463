package app.fennelia.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;

import device.Device;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceOrderComparatorTest {
    private static Device device(String name, String type) {
        Device device = new Device();
        device.setName(name);
        device.setDeviceId("SN-" + name);
        device.setCategory(type);
        return device;
    }

    @Test
    public void devicesFollowTheirTypesFormatOrderThenTheirNames() {
        DeviceListFragment fragment = new DeviceListFragment();
        fragment.activity = new SCMActivity();
        fragment.activity.scmModule = new SCMModule();
        fragment.activity.scmModule.bedOrigId.indexMap.put("3", 0);
        fragment.activity.scmModule.bedOrigId.indexMap.put("1", 1);

        List<Device> devices = new ArrayList<>(Arrays.asList(device("Bpump", "1"), device("Cam", "9"),
                device("Ventilator", "3"), device("Alaris", "1")));
        Collections.sort(devices, new DeviceOrderComparator(fragment, 0));

        List<String> names = new ArrayList<>();
        for (Device d : devices) names.add(d.name);
        assertEquals(Arrays.asList("Ventilator", "Alaris", "Bpump", "Cam"), names);
    }
}
