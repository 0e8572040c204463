package identity.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceScanTest {
    @Test
    public void aGs1CodeNamesTheDeviceByItsSerialAndOtherCodesStayAsScanned() {
        DeviceIdentityFragment fragment = new DeviceIdentityFragment();
        fragment.onScanResult(0, "0100305353581435 21SN-0042\u001d10LOT7", "DATA_MATRIX");
        assertEquals("SN-0042", fragment.lastScanCode);

        fragment.onScanResult(0, "0100305353581435", "DATA_MATRIX");
        assertEquals("0100305353581435", fragment.lastScanCode);

        fragment.onScanResult(0, "PUMP-7731", "CODE_128");
        assertEquals("PUMP-7731", fragment.lastScanCode);
    }
}
