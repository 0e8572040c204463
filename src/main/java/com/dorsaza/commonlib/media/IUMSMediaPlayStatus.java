/*
 * Callbacks that UMSMediaPlayer fires as a file is prepared, started, advanced, stopped, finished
 * or fails. Where an error argument is passed, null means the step succeeded.
 */
package com.dorsaza.commonlib.media;

import com.dorsaza.commonlib.exception.UMSError;

public interface IUMSMediaPlayStatus {

    void onMediaReady(UMSMediaPlayer player, UMSError error);

    void onPlaybackStarted(UMSMediaPlayer player, UMSError error);

    void onPlaybackError(UMSMediaPlayer player, UMSError error);

    void onPlaybackProgress(UMSMediaPlayer player, int progress);

    void onPlaybackFinished(UMSMediaPlayer player, UMSError error);

    void onPlaybackStopped(UMSMediaPlayer player, UMSError error);

}
