/*
 * Runnable that updates the title2 line of the MediaPage reached through the VoiceRecordTimer's
 * VoiceRecordListener target. Mode 0 writes the timer's counter as minutes and seconds into a
 * string resource; any other mode puts back a fixed hint string.
 */
package app.form;

import android.widget.TextView;

import java.util.Locale;

import app.recording.VoiceRecordTimer;

public final class TimeLabelRunnable implements Runnable {
    public final VoiceRecordTimer timer;
    public final int mode;

    public TimeLabelRunnable(VoiceRecordTimer someTimer, int caseVar1) {
        this.mode = caseVar1;
        this.timer = someTimer;
    }

    @Override
    public final void run() {
        int caseVar = this.mode;
        VoiceRecordTimer listener = timer;

        switch (caseVar) {
            case 0:
                // elapsed seconds shown as mm:ss
                String timeString = ("" + String.format(Locale.getDefault(), "%02d", listener.counter / 60) + ":" + String.format(Locale.getDefault(), "%02d", listener.counter % 60));

                // For example, counter 125 gives "02:05"; %02d only pads, so a counter of 6000
                // gives "100:00".
                String formatString = ((VoiceRecordListener) listener.target).page.title2.getContext().getString(2131952710);
                String finalString = String.format(formatString, timeString);

                TextView titleview = ((VoiceRecordListener) listener.target).page.title2;
                titleview.setText(finalString);
                break;
            default:
                MediaPage mediaPage = ((VoiceRecordListener) listener.target).page;

                // Any mode other than 0 ignores the counter and shows only the hint resource.
                String voiceHint = mediaPage.getHost().getHostString(2131952717);
                mediaPage.title2.setText(voiceHint);
        }
    }
}
