/*
 * Wraps a Bundle of int LED settings stored under fixed string keys, and sends it as an extra of a
 * broadcast limited to one package and one receiving permission. Setters and getters read and
 * write the same Bundle, and toBundle hands that Bundle out directly.
 */
package com.ralvenex.myco.alertindicator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class LedConfiguration {
    /**
     * The action, package and permission strings are repeated as literals in
     * sendLedConfigurations, and the key names in ConfigurationKeys are repeated in the accessors,
     * so any changed value must be changed in both places.
     */
    protected static final String PACKAGE_NAME = "com.ralvenex.myco.extensions";
    protected static final String PERMISSION_RECEIVE_LED_CONFIGURATION = "com.ralvenex.myco.alertindicator.permission.RECEIVE_LED_CONFIGURATIONS";
    protected static final String ACTION_CONFIGURE_LED = "com.ralvenex.myco.alertindicator.action.CONFIGURE_LED";
    protected static final int NOT_USED = 0;
    private Bundle mBundle;

    public LedConfiguration() {
        this.mBundle = new Bundle();
    }

    /**
     * Keeps the given Bundle itself, so configure calls write into the caller's Bundle.
     */
    public LedConfiguration(Bundle bundle) {
        this.mBundle = bundle;
    }

    public static boolean sendLedConfigurations(@NonNull Context context, @NonNull LedConfiguration option) {
        Intent intent = new Intent("com.ralvenex.myco.alertindicator.action.CONFIGURE_LED");
        intent.putExtra("key_led_configurations", option.toBundle());
        intent.setPackage("com.ralvenex.myco.extensions");
        // Returns true once the broadcast is handed off. sendBroadcast gives no delivery result,
        // so true does not mean a receiver acted on it.
        context.sendBroadcast(intent, "com.ralvenex.myco.alertindicator.permission.RECEIVE_LED_CONFIGURATIONS");
        return true;
    }

    public Bundle toBundle() {
        return this.mBundle;
    }

    public void configureRgb(int rgb) {
        this.mBundle.putInt("key_led_rgb", rgb);
    }

    public void configureAlternateRgb(int rgb) {
        this.mBundle.putInt("key_led_alternate_rgb", rgb);
    }

    public void configureOnPeriodMs(int period) {
        this.mBundle.putInt("key_led_on", period);
    }

    public void configureOffPeriodMs(int period) {
        this.mBundle.putInt("key_led_off", period);
    }

    /**
     * Bundle.getInt yields 0 for a key that was never set, which is the same value as NOT_USED.
     */
    public int getConfiguredRgb() {
        return this.mBundle.getInt("key_led_rgb");
    }

    public int getConfiguredAlternateRgb() {
        return this.mBundle.getInt("key_led_alternate_rgb");
    }

    public int getConfiguredOnPeriodMs() {
        return this.mBundle.getInt("key_led_on");
    }

    public int getConfiguredOffPeriodMs() {
        return this.mBundle.getInt("key_led_off");
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ConfigurationKeys {
        String KEY_LED_CONFIGURATION = "key_led_configurations";
        String KEY_LED_RGB = "key_led_rgb";
        String KEY_LED_ALTERNATE_RGB = "key_led_alternate_rgb";
        String KEY_LED_ON_PERIOD_MS = "key_led_on";
        String KEY_LED_OFF_PERIOD_MS = "key_led_off";
    }
}
