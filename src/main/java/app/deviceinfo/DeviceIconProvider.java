package app.deviceinfo;

import app.dataset.ActualDatasetInfo;

/**
 * Gives the icon of each kind of bedside device, by the device's type code.
 */
public final class DeviceIconProvider {

    public final int getIconRes(String deviceType) {
        return ActualDatasetInfo.getWideIcon(deviceType);
    }
}
