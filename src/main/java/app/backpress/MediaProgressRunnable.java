/*
 * Runs one of four UI tasks on its Object target, which is cast to the type that kind needs. Kind
 * 0 sets the activity's indicator green or red from flag. Kind 1 passes flag as the read-only
 * state to each visible SCMActivity fragment. Kind 2 waits 200 ms and then posts a
 * DispatchRunnable tagged 25 to a device list fragment's UI thread. Any other kind reports
 * playback progress and keeps rescheduling the player's progressUpdater while playback goes on.
 * The single-argument constructor builds that progress kind, with flag cleared.
 */
package app.backpress;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.archive.Logger2;
import app.fennelia.ui.BaseSCMFragment;
import app.fennelia.ui.DeviceListFragment;
import app.util.ToastUtils;
import app.ui.util.DispatchRunnable;

import com.dorsaza.app.digistatmobile.BaseMainActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;
import com.dorsaza.commonlib.media.IUMSMediaPlayStatus;
import com.dorsaza.commonlib.media.UMSMediaPlayer;

import java.util.List;
import java.util.Locale;

public final class MediaProgressRunnable implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Kinds 0 and 1 only read flag, while the progress kind writes it to skip the first report
     * after playback starts.
     */
    public boolean flag;

    public MediaProgressRunnable(UMSMediaPlayer player) {
        this.kind = 3;
        this.target = player;
        this.flag = false;
    }

    public MediaProgressRunnable(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        final Object target = this.target;
        switch (kind) {
            case 0:
                ((BaseMainActivity) target).indicatorImage.setImageResource(flag ? R.drawable.icon_indicator_green : R.drawable.icon_indicator_red);
                break;
            case 1:
                for (Fragment f : (List<Fragment>) ((SCMActivity) target).getFragments2()) {
                    if (f != null && f.isVisible()) ((BaseSCMFragment) f).setReadOnly(flag);
                }
                break;
            case 2:
                DeviceListFragment fragment = (DeviceListFragment) target;
                try {
                    // The sleep blocks whichever thread calls run; any exception from it or from
                    // posting is logged and shown as a toast prefixed with the db_error text.
                    Thread.sleep(200);
                    fragment.activity.runOnUiThread(new DispatchRunnable(25, this));
                } catch (Exception e) {
                    Logger2.error("i", e.getMessage());
                    ToastUtils.showMessage((SCMActivity) fragment.getActivity(), fragment.getString(R.string.db_error) + e.getMessage());
                }
                break;
            default:
                UMSMediaPlayer player = (UMSMediaPlayer) target;
                MediaPlayer mediaPlayer = player.player;
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    int currentPos = player.player.getCurrentPosition();
                    Logger2.debug("UMSMediaPlayer", String.format(Locale.getDefault(),
                            "mShowProgress:: current: %d", currentPos));
                    IUMSMediaPlayStatus statusListener = player.statusListener;
                    if (statusListener != null) {
                        // The first tick with a listener only sets flag, so progress is reported
                        // from the second tick on; a null or stopped player clears flag, which
                        // resets the skip.
                        if (!flag) {
                            flag = true;
                        } else {
                            statusListener.onPlaybackProgress(player, currentPos);
                        }
                    }
                    // The delay lines the next tick up with the next multiple of 200 ms of
                    // playback: at position 1130 the delay is 200 - 130 = 70, so the tick lands
                    // near 1200.
                    new Handler(Looper.getMainLooper())
                            .postDelayed(player.progressUpdater, 200 - (currentPos % 200));
                } else {
                    flag = false;
                }
                break;
        }
    }
}
