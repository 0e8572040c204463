/*
 * Schedules an exact elapsed-realtime wakeup alarm one second ahead that broadcasts to
 * DGMFirstLaunchReceiver, which then starts the service. The incoming action is not checked, so
 * any broadcast delivered here schedules it.
 */
package com.dorsaza.app.digistatmobile.receiver;

import app.archive.Logger2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.Locale;

import app.alarm2.AlarmScheduler;

public class DGMOnBootReceiver extends BroadcastReceiver
{

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        AlarmManager alarmManager;
        PendingIntent pending_intent;

        Logger2.debug("DGMOnBootReceiver", String.format(Locale.getDefault(), "onReceive: sdk_int=%d, context=%s, intent=%s", Build.VERSION.SDK_INT, context, intent));

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent1 = new Intent(context, DGMFirstLaunchReceiver.class);
        // API 31 and later require a mutability flag. Request code 0 with the same target reuses
        // one PendingIntent, so a second schedule replaces the pending alarm.
        if (Build.VERSION.SDK_INT >= 31)
            pending_intent = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_MUTABLE);
        else
            pending_intent = PendingIntent.getBroadcast(context, 0, intent1, 0);

        // Below API 23 setExact is called directly with ELAPSED_REALTIME_WAKEUP; the else branch
        // covers every other version and delegates to AlarmScheduler.
        if (Build.VERSION.SDK_INT < 23)
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pending_intent);
        else if (Build.VERSION.SDK_INT >= 23)
        {
            AlarmScheduler.setExactAlarm(alarmManager, SystemClock.elapsedRealtime() + 1000, pending_intent);
        }
    }
}
