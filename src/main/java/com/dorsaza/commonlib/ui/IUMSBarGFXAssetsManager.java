/*
 * Contract for supplying a status bar's graphics: getComponentView maps one of the UMSBAR_* keys
 * to an int for that view or margin, and the other methods return color and image resources for
 * the current alarm, cellular, Wi-Fi and battery state.
 */
package com.dorsaza.commonlib.ui;

public interface IUMSBarGFXAssetsManager {

	/**
	 * UMSBAR_VIEW_NO_VIEW (-1) and UMSBAR_CONTAINER_VIEW (99) sit outside the 0 to 16 run of keys.
	 */
	int UMSBAR_VIEW_NO_VIEW = -1,
			UMSBAR_VIEW_ALARM_IMG = 0,
			UMSBAR_VIEW_ALARM_TEXT = 1,
			UMSBAR_VIEW_CELLULAR_IMG = 2,
			UMSBAR_VIEW_CELLULAR_TEXT = 3,
			UMSBAR_VIEW_USER_TEXT = 4,
			UMSBAR_VIEW_WIFI_IMG = 5,
			UMSBAR_VIEW_BATTERY_IMG = 6,
			UMSBAR_VIEW_TIME_TEXT = 7,
			UMSBAR_VIEW_CONN_STATUS = 8,
			UMSBAR_VIEW_CONN_TEXT = 9,
			UMSBAR_VIEW_CONN_IMG_LEFT = 10,
			UMSBAR_VIEW_CONN_IMG_RIGHT = 11,
			UMSBAR_MARGIN_LEFT = 12,
			UMSBAR_MARGIN_RIGHT = 13,
			UMSBAR_NOTCH_MARGIN_LEFT = 14,
			UMSBAR_NOTCH_MARGIN_RIGHT = 15,
			UMSBAR_TOP_VIEW = 16,
			UMSBAR_CONTAINER_VIEW = 99;

	// Derived classes must implement these methods
	int getComponentView(int intViewID);

	int getDefaultBackgroundColorResource();

	int getAlarmedBackgroundColorResource();

	int getCellularResource(int intSignalStrength, int intMobileDataState);

	int getAlarmResource();

	int getWifiResource(int intWifiSignalStrength, int intWifiState);

	int getBatteryResource(int intBatteryLevel, int isCharging);
}
