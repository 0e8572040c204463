/*
 * Runnable that turns a ParsedMessage into note events for the visible DiaryFragment instances of
 * the diary module's activity. Each type converts the message to a ServerError through
 * CommunicationModule.toServerError. Except in the configuration case, it also casts the message
 * to a holder class to read its NoteEvent config. Dispatch walks the activity's fragment list and
 * calls only fragments that are DiaryFragment and currently visible. With no activity attached,
 * the add, edit, delete and configuration cases write a debug line, while the relevance case does
 * nothing.
 */
package app.diary2;

import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule;
import androidx.fragment.app.Fragment;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity;
import com.dorsaza.app.digistatmobile.modules.diary.DRModule;

import app.error.ServerError;
import zaldelia.HighlightHolder;
import zaldelia.TouchHolder;
import zaldelia.SelectionHolder;
import zaldelia.DragHolder;
import app.archive.Logger2;
import xml.ParsedMessage;
import app.diary.events.NoteEvent;
import app.diary.ui.DiaryFragment;

import java.util.List;

public final class DiaryListenerNotifier implements Runnable {

    /**
     * Selects the event: 0 added, 1 edited, 2 relevance updated, 3 deleted, and any other value
     * configuration change.
     */
    public final int type;
    public final DRModule module;
    public final ParsedMessage event;

    public DiaryListenerNotifier(DRModule module, ParsedMessage event, int type) {
        this.type = type;
        this.module = module;
        this.event = event;
    }

    @Override
    public final void run() {
        ParsedMessage event = this.event;
        DRModule module = this.module;

        switch(this.type) {
            case 0: {
                // The activity is read from the module at run time, and this null check gates both
                // the info log and the dispatch.
                DRActivity activity = module.activity;
                String tag = module.TAG;
                if(activity != null) {
                    // The format string is filled with the literal name DRActivity, not with the
                    // activity instance, and is tagged with the module's TAG.
                    androidx.savedstate.SavedStateHelpers.logInfo("onNotifyNoteAdded: notifying listener %s", 1, tag,
                            new Object[]{ "DRActivity" });
                    // Re-reads module.activity rather than reusing the checked local, so a second
                    // null check guards the fragment loop.
                    BaseActivity listener = module.activity;
                    if(listener != null) {
                        // For type 0 the event must be a HighlightHolder. Any other message class
                        // throws ClassCastException here, before any fragment is notified.
                        NoteEvent note = ((HighlightHolder) event).config;
                        ServerError response = CommunicationModule.toServerError(event);
                        for(Fragment fragment : (List<Fragment>) listener.getFragments2()) {
                            if (fragment != null && fragment instanceof DiaryFragment) {
                                DiaryFragment diaryFragment = (DiaryFragment) fragment;
                                // DiaryFragments that are not visible are skipped, so an event
                                // arriving while no diary fragment is shown reaches no fragment.
                                if (diaryFragment.isVisible()) {
                                    diaryFragment.onNoteAdded(note, response);
                                }
                            }
                        }
                    }
                } else {
                    // With no activity attached, the event is dropped after this debug line and is
                    // not kept for later delivery.
                    Logger2.debug(tag, "onNotifyNoteAdded: missing listener");
                }
                return;
            }
            case 1: {
                DRActivity activity = module.activity;
                String tag = module.TAG;
                if(activity != null) {
                    androidx.savedstate.SavedStateHelpers.logInfo("onNotifyNoteEdited: notifying listener %s", 1, tag,
                            new Object[]{ "DRActivity" });
                    BaseActivity listener = module.activity;
                    if(listener != null) {
                        // Type 1 expects a TouchHolder; each case relies on the message class
                        // matching its holder cast.
                        NoteEvent note = ((TouchHolder) event).config;
                        ServerError response = CommunicationModule.toServerError(event);
                        for (Fragment fragment : (List<Fragment>) listener.getFragments2()) {
                            if (fragment != null && fragment instanceof DiaryFragment) {
                                DiaryFragment diaryFragment = (DiaryFragment) fragment;
                                if (diaryFragment.isVisible()) {
                                    diaryFragment.onNoteEdited(note, response);
                                }
                            }
                        }
                    }
                } else {
                    Logger2.debug(tag, "onNotifyNoteEdited: missing listener");
                }
                return;
            }
            case 2: {
                // Unlike the other cases, this branch neither logs the notification nor reports a
                // missing listener.
                BaseActivity listener = module.activity;
                if(listener != null) {
                    // Type 2 expects a DragHolder and delivers through onNoteRelevantUpdated.
                    NoteEvent note = ((DragHolder) event).config;
                    ServerError response = CommunicationModule.toServerError(event);
                    for(Fragment fragment : (List<Fragment>) listener.getFragments2()) {
                        if (fragment != null && fragment instanceof DiaryFragment) {
                            DiaryFragment diaryFragment = (DiaryFragment) fragment;
                            if (diaryFragment.isVisible()) {
                                diaryFragment.onNoteRelevantUpdated(note, response);
                            }
                        }
                    }
                }
                return;
            }
            case 3: {
                DRActivity activity = module.activity;
                String tag = module.TAG;
                if(activity != null) {
                    androidx.savedstate.SavedStateHelpers.logInfo("onNotifyNoteDeleted: notifying listener %s", 1, tag,
                            new Object[]{ "DRActivity" });
                    BaseActivity listener = module.activity;
                    if(listener != null) {
                        // Type 3 expects a SelectionHolder.
                        NoteEvent note = ((SelectionHolder) event).config;
                        ServerError response = CommunicationModule.toServerError(event);
                        for (Fragment fragment : (List<Fragment>) listener.getFragments2()) {
                            if (fragment != null && fragment instanceof DiaryFragment) {
                                DiaryFragment diaryFragment = (DiaryFragment) fragment;
                                if (diaryFragment.isVisible()) {
                                    diaryFragment.onNoteDeleted(note, response);
                                }
                            }
                        }
                    }
                } else {
                    Logger2.debug(tag, "onNotifyNoteDeleted: missing listener");
                }
                return;
            }
            default: {
                DRActivity activity = module.activity;
                String tag = module.TAG;
                if(activity != null) {
                    androidx.savedstate.SavedStateHelpers.logInfo("onNotifyDiaryConfigurationChange: notifying listener %s", 1, tag,
                            new Object[]{ "DRActivity" });
                    BaseActivity listener = module.activity;
                    if(listener != null) {
                        // The configuration case needs no NoteEvent, so it makes no holder cast
                        // and accepts any ParsedMessage, converting it only to a ServerError.
                        ServerError response = CommunicationModule.toServerError(event);
                        for (Fragment fragment : (List<Fragment>) listener.getFragments2()) {
                            if (fragment != null && fragment instanceof DiaryFragment) {
                                DiaryFragment diaryFragment = (DiaryFragment) fragment;
                                if (diaryFragment.isVisible()) {
                                    diaryFragment.onDiaryConfigurationChanged(response);
                                }
                            }
                        }
                    }
                } else {
                    Logger2.debug(tag, "onNotifyDiaryConfigurationChange: missing listener");
                }
                return;
            }
        }
    }
}
