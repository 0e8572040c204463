package utils;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.commonlib.ui.IUMSBarGFXAssetsManager;

/**
 * Gives the status bar of the app's screens (mode 17) its views, colours and icons: the views are
 * those of the included ums_bar layout, the icons follow the signal, battery and alarm state.
 */
public final class FileTypeResolver implements IUMSBarGFXAssetsManager {
    public final int mode;

    public FileTypeResolver(int mode) {
        this.mode = mode;
    }

    @Override
    public final int getComponentView(int intViewID) {
        switch (intViewID) {
            case UMSBAR_VIEW_ALARM_IMG:
                return R.id.umsbar_alarm_img;
            case UMSBAR_VIEW_ALARM_TEXT:
                return R.id.umsbar_alarm_text;
            case UMSBAR_VIEW_CELLULAR_IMG:
                return R.id.umsbar_cellular_img;
            case UMSBAR_VIEW_CELLULAR_TEXT:
                return R.id.umsbar_cellular_text;
            case UMSBAR_VIEW_USER_TEXT:
                return R.id.umsbar_user_text;
            case UMSBAR_VIEW_WIFI_IMG:
                return R.id.umsbar_wifi_img;
            case UMSBAR_VIEW_BATTERY_IMG:
                return R.id.umsbar_battery_img;
            case UMSBAR_VIEW_TIME_TEXT:
                return R.id.umsbar_time_text;
            case UMSBAR_VIEW_CONN_STATUS:
                return R.id.umsbar_conn_status;
            case UMSBAR_VIEW_CONN_TEXT:
                return R.id.umsbar_conn_text;
            case UMSBAR_VIEW_CONN_IMG_LEFT:
                return R.id.umsbar_conn_img_left;
            case UMSBAR_VIEW_CONN_IMG_RIGHT:
                return R.id.umsbar_conn_img_right;
            case UMSBAR_MARGIN_LEFT:
                return R.id.umsbar_margin_left;
            case UMSBAR_MARGIN_RIGHT:
                return R.id.umsbar_margin_right;
            case UMSBAR_NOTCH_MARGIN_LEFT:
                return R.id.umsbar_notch_margin_left;
            case UMSBAR_NOTCH_MARGIN_RIGHT:
                return R.id.umsbar_notch_margin_right;
            case UMSBAR_TOP_VIEW:
                return R.id.umsbar_top_view;
            case UMSBAR_CONTAINER_VIEW:
                return R.id.umsbar_container;
            default:
                return UMSBAR_VIEW_NO_VIEW;
        }
    }

    @Override
    public final int getDefaultBackgroundColorResource() {
        return R.color.umsbar_background;
    }

    @Override
    public final int getAlarmedBackgroundColorResource() {
        return R.color.umsbar_alarmed;
    }

    /**
     * Status 0 is no signal, 2 limited or roaming, 3 connected; the level runs from 0 to 100.
     */
    @Override
    public final int getCellularResource(int intSignalStrength, int intMobileDataState) {
        return signalResource(intSignalStrength, intMobileDataState);
    }

    @Override
    public final int getAlarmResource() {
        return R.drawable.umsbar_alarm;
    }

    @Override
    public final int getWifiResource(int intWifiSignalStrength, int intWifiState) {
        return signalResource(intWifiSignalStrength, intWifiState);
    }

    /**
     * The level runs from 0 to 100; isCharging is 1 while the device charges.
     */
    @Override
    public final int getBatteryResource(int intBatteryLevel, int isCharging) {
        if (isCharging == 1) {
            return R.drawable.umsbar_battery_charging;
        }
        if (intBatteryLevel < 0) {
            return R.drawable.umsbar_signal_off;
        }
        if (intBatteryLevel < 20) {
            return R.drawable.umsbar_battery_low;
        }
        return intBatteryLevel < 60 ? R.drawable.umsbar_battery_medium : R.drawable.umsbar_battery_full;
    }

    private static int signalResource(int level, int state) {
        if (state <= 0 || level < 0) {
            return R.drawable.umsbar_signal_off;
        }
        if (state == 2) {
            return R.drawable.umsbar_signal_limited;
        }
        return level < 50 ? R.drawable.umsbar_signal_low : R.drawable.umsbar_signal_good;
    }
}
