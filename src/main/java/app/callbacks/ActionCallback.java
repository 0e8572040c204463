package app.callbacks;

import app.archive.Logger2;
import app.clicks.MultiTypeHandler;
import app.dialog.ConfirmCallback;
import app.voice.VoiceMessagesFragment;
import app.voice.model.VoiceMessageItem;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.commonlib.exception.UMSError;
import com.dorsaza.commonlib.ui.UMSMediaPlayerWithSB;

/**
 * Answer to the question asked while a voice message is paused: a yes stops its playback and
 * drops the player, a no resumes it.
 */
public final class ActionCallback implements ConfirmCallback {
    public final MultiTypeHandler host;
    public final VoiceMessageItem item;
    public final int kind;
    public final boolean flag;

    public ActionCallback(MultiTypeHandler host, VoiceMessageItem item, int kind, boolean flag) {
        this.host = host;
        this.item = item;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final void onConfirm() {
        VoiceMessagesFragment fragment = (VoiceMessagesFragment) this.host.target;
        UMSMediaPlayerWithSB player = fragment.player;
        if (player != null) {
            player.clear();
            fragment.player = null;
        }
        this.item.playButton.setImageResource(R.drawable.icon_play);
    }

    @Override
    public final void onError(UMSError error) {
        Logger2.debug("i", "onStopCanceled: " + error);
        VoiceMessagesFragment fragment = (VoiceMessagesFragment) this.host.target;
        if (fragment.player != null) {
            fragment.player.play("");
        }
    }
}
