/*
 * Processes the parsed KeepAlive_RS response. It records when the answer arrived and the interval
 * the server sent, into static FileUtils fields, and logs a NETWORK analytics event with a
 * round-trip duration. It then posts a DispatchTask to the main thread for the listener. The
 * duration is worked out from the timestamp that KeepAliveParser stores in deviceName.
 */
package com.dorsaza.app.digistatmobile.modules.keepalive;

import app.vitalsigns.dataset.DispatchTask;

import xml.ParsedMessage;

import app.analytics.recorder.EventRecorder;

import app.modules2.ModuleBase;

import android.os.Handler;
import android.os.Looper;

import com.dorsaza.commonlib.analytics.model.Event;
import com.dorsaza.commonlib.analytics.schema.Measure;
import com.dorsaza.commonlib.analytics.schema.Tag;

import responsemodel.DeviceResponse;

import app.error.ServerError;

import app.tracking.EventType;

import app.analytics.events.AnalyticsEvent;

import app.archive.Logger2;

import app.ui.util2.FileUtils;

public class KeepAliveModule extends ModuleBase
{
    /**
     * Default timestamp meaning "none sent". A duration is only computed from timestamps greater
     * than this value.
     */
    public static final int NO_TIMESTAMP = 0;

    public KeepAliveModule()
    {
        super();
    }

    @Override
    public boolean receive(ParsedMessage command)
    {
        if (command instanceof DeviceResponse)
        {
            DeviceResponse dResp = (DeviceResponse) command;
            ServerError serverError = (dResp.isSuccess() ? null : new ServerError(dResp.errorDesc, dResp.errorCode));
            long interval = dResp.interval;

            // Both static fields are written under the FileUtils class lock, so code that reads
            // them under the same lock sees a time and an interval from the same response.
            synchronized (FileUtils.class)
            {
                FileUtils.keepAliveTime = System.currentTimeMillis();
                FileUtils.keepAliveInterval = interval;
            }

            long after = NO_TIMESTAMP;

            try
            {
                // deviceName holds the Timestamp text from the parser, or "0" if none was sent.
                // Non-numeric text is printed and leaves after at 0.
                after = Long.parseLong(dResp.deviceName);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Example: a timestamp of 1000 with the current time at 1500 gives 500, while 0 gives
            // -1 to mark "unknown".
            long duration = (after > NO_TIMESTAMP ? System.currentTimeMillis() - after : -1);
            Event event = new AnalyticsEvent(EventType.NETWORK);

            event.addMeasure(Measure.DURATION, duration);
            event.addTag(Tag.EVENT, "KEEP_ALIVE");
            EventRecorder.recordEvent(event);

            if (listener != null)
            {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The task carries the module, the error (null on success), the value 13 and the
                // response to the listener on the main thread.
                DispatchTask task = new DispatchTask(this, serverError, 13, dResp);

                mainHandler.post(task);
            }
            else
            {
                Logger2.warn("KeepAliveModule", "onCommandReceived:KeepAliveRS: WARN: no listener attached");
            }

            return true;
        }
        else
        {
            return false;
        }
    }
}
