/*
 * Reads battery broadcasts, records charging changes as analytics tracking sessions and reports
 * the battery level to pendingService. Charging state and levels live in static fields, so they
 * persist across instances and broadcasts. The first broadcast always starts a session; each later
 * change in charging stops the CHARGE_EVENT_ID session and starts a new one. After that, each
 * broadcast reports either a low battery or the regular level.
 */
package com.dorsaza.app.digistatmobile.receiver;

import app.analytics.recorder.Recorder;

import app.analytics.events.AnalyticsEvent;

import app.archive.Logger2;

import app.analytics.recorder.EventRecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorsaza.app.digistatmobile.service.DGMService;

public class DGMBatteryReceiver extends BroadcastReceiver
{
    public DGMService service;
    public DGMService pendingService;

    /**
     * Threshold for a low report; not assigned in this class, so it keeps the int default of 0
     * unless set from outside.
     */
    public static int lowestLevel;
    public static int lastLevel = 100;

    public static boolean charging;
    public static boolean wasCharging;
    public static boolean firstEvent = true;

    @Override
    public final void onReceive(Context context, Intent intent)
    {

        int level, status = intent.getIntExtra("status", 0);

        if(status == 2)
            charging = true;
        else
            charging = false;

        // Runs when charging flips or on the very first broadcast; the stop is skipped then
        // because no session exists yet.
        if((wasCharging != charging) || firstEvent)
        {
            if(pendingService != null)
                pendingService.onBatteryChargeStatusChange(charging);

            if(!firstEvent)
            {
                Logger2.verbose("DGMBatteryReceiver", "onReceive: FINALIZE");
                EventRecorder.stopTrackingFor("CHARGE_EVENT_ID", null);
            }

            Logger2.verbose("DGMBatteryReceiver", "onReceive: TRACKING");
            AnalyticsEvent analyticsEvent = new AnalyticsEvent(charging);
            ((Recorder) EventRecorder.instance.get()).startTracking("CHARGE_EVENT_ID", null, analyticsEvent);

            firstEvent = false;
        }

        wasCharging = charging;
        // A missing level extra reads as 0.
        level = intent.getIntExtra("level", 0);

        // Only a level at or under lowestLevel, not above lastLevel, while not charging calls
        // onBatteryLow; every other case calls onBatteryRegular. Example with lowestLevel 15 and
        // lastLevel 20: level 14 unplugged is low; level 14 charging, or 16, is regular. lastLevel
        // becomes level on every path.
        if(level <= lowestLevel)
        {
            if(level <= lastLevel)
            {
                if(!charging)
                {
                    lastLevel = level;
                    if(pendingService != null)
                        pendingService.onBatteryLow();
                }
                else
                {
                    lastLevel = level;
                    if(pendingService != null)
                        pendingService.onBatteryRegular(level);
                }
            }
            else
            {
                lastLevel = level;
                if(pendingService != null)
                    pendingService.onBatteryRegular(level);
            }
        }
        else
        {
            lastLevel = level;
            if(pendingService != null)
                pendingService.onBatteryRegular(level);
        }
    }
}
