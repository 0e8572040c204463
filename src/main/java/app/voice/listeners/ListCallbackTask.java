/*
 * Sends the result of a list-returning module request to every VoiceNoteFragment that is visible
 * when the task runs. It first reads the module's current activity and logs the call, and does
 * nothing when no activity is attached. The error and the list are passed on exactly as received,
 * the same list object to each fragment. A null list or an error therefore goes straight through
 * to the fragment handlers.
 */
package app.voice.listeners;

import androidx.fragment.app.Fragment;

import app.archive.Logger2;
import app.error.ServerError;
import app.voice.VoiceNoteFragment;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.voice.VNModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Delivers a list result of a VNModule request to the visible voice note fragments; kind selects the request.
public final class ListCallbackTask implements Runnable {
    public final ArrayList messages;
    public final int kind;
    public final ServerError error;
    public final VNModule module;

    public ListCallbackTask(VNModule module, ServerError serverError, ArrayList arrayList, int kind) {
        this.kind = kind;
        this.module = module;
        this.error = serverError;
        this.messages = arrayList;
    }

    @Override
    public final void run() {

        // The fields are read into locals once, so every branch sees the same three values.
        final ArrayList messages = this.messages;
        final ServerError error = this.error;
        final VNModule module = this.module;
        // Kind 0 delivers messages, kind 1 refreshes the lists with the unlistened messages, and any other value
        // delivers subjects.
        switch (kind) {
            case 0:
            {
                final BaseActivity activity = module.listener6;
                if (activity != null) {
                    Logger2.verbose("VNActivity", String.format("onVNMessages: error=%s, messages=%s", error, messages));
                    for (final Fragment fragment : (List<Fragment>) activity.getFragments2()) {
                        // Only visible fragments receive the messages. A fragment hidden at this
                        // moment misses this result, and this task never delivers it later.
                        if (fragment != null && fragment instanceof VoiceNoteFragment && fragment.isVisible()) {
                            ((VoiceNoteFragment) fragment).onVoiceMessagesLoaded(error, messages);
                        }
                    }
                }
                break;
            }
            case 1:
            {
                final BaseActivity activity = module.listener6;
                if (activity != null) {
                    Logger2.verbose("VNActivity", String.format("onVNUnlistenedMessages: error=%s, messages=%s", error, messages));
                    for (final Fragment fragment : (List<Fragment>) activity.getFragments2()) {
                        // Kind 1 uses error and messages only for the log line, and each visible
                        // fragment reloads through refresh. The instanceof test on its own already
                        // excludes null entries.
                        if (fragment instanceof VoiceNoteFragment && fragment.isVisible()) {
                            ((VoiceNoteFragment) fragment).refresh();
                        }
                    }
                }
                break;
            }
            default:
            {

                final BaseActivity activity = module.listener6;
                if(activity != null) {
                    Logger2.verbose("VNActivity", String.format("onVNSubjects: error=%s, subjects=%s", error, messages));

                    final List<Fragment> fragments = (List<Fragment>) activity.getFragments2();

                    // An explicit iterator walks the same fragment list as the loops above, with
                    // the same null, type and visibility filters.
                    final Iterator<Fragment> iterator = fragments.iterator();

                    while(iterator.hasNext()) {
                        final Fragment fragment = iterator.next();

                        if(fragment != null && fragment instanceof VoiceNoteFragment && fragment.isVisible()) {
                            ((VoiceNoteFragment)fragment).onSubjectsLoaded(error, messages);
                        }
                    }

                }

            }
        }

    }

}
