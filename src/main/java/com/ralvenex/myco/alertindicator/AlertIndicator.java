/*
 * Turns an LED request into a new LedConfiguration holding the colour, the alternate colour and
 * the on and off periods, then broadcasts it through LedConfiguration.sendLedConfigurations. The
 * single-colour and off calls are the multi-colour call with some values set to zero.
 */
package com.ralvenex.myco.alertindicator;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

public class AlertIndicator {
    private final Context mContext;

    @VisibleForTesting
    public AlertIndicator(@NonNull Context context) {
        this.mContext = context;
    }

    public static AlertIndicator createInstance(@NonNull Context context) {
        return new AlertIndicator(context);
    }

    /**
     * Every call fills all four keys on a new configuration, so nothing from an earlier request
     * carries over.
     */
    private boolean setLed(int rgb, int alternateRgb, int onTime, int offTime) {
        LedConfiguration ledConfig = this.getLedConfiguration();
        ledConfig.configureRgb(rgb);
        ledConfig.configureAlternateRgb(alternateRgb);
        ledConfig.configureOnPeriodMs(onTime);
        ledConfig.configureOffPeriodMs(offTime);
        return LedConfiguration.sendLedConfigurations(this.mContext, ledConfig);
    }

    /**
     * This method is public and not final, so a test subclass can return its own configuration and
     * inspect what setLed writes.
     */
    @VisibleForTesting
    public LedConfiguration getLedConfiguration() {
        return new LedConfiguration();
    }

    public boolean setMultiColorLed(int rgb, int alternateRgb, int onTime, int offTime) {
        return this.setLed(rgb, alternateRgb, onTime, offTime);
    }

    public boolean setSingleColorLed(int rgb, int onTime, int offTime) {
        return this.setLed(rgb, 0, onTime, offTime);
    }

    public boolean turnOffLed() {
        return this.setSingleColorLed(0, 0, 0);
    }
}
