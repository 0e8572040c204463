package fennelia.ui;

import app.fennelia.ui.DeviceListFragment;

/**
 * A device list adapter whose rows hand their actions to the device list screen.
 */
public interface DiaryFragment {
    DeviceListFragment getListener();
}
