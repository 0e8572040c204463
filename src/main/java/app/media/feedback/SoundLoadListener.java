/*
 * Counts finished SoundPool loads for a SoundManager. Every completion callback, whatever its
 * status, decrements the manager's pendingLoads and logs once the counter reaches zero.
 */
package app.media.feedback;

import android.media.SoundPool;

import app.archive.Logger2;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final SoundManager manager;

    public SoundLoadListener(SoundManager m) { manager = m; }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId, final int status) {
            if (--manager.pendingLoads == 0) {
                Logger2.verbose("c", "InitSounds: end");
            }
        }
    }
