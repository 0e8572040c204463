/*
 * Shows and plays the voice messages of one patient, the inherited currentItem. Messages come in
 * through onVoiceMessagesLoaded. That call replaces both lists, or, after onMessageAdded has set
 * awaitingNewMessages, appends only ids it has not seen. allMessages holds every item;
 * visibleMessages, shared with the adapter, holds the shown ones. Playback follows
 * currentMessageId: startPlayback binds a UMSMediaPlayerWithSB to that row's seek bar and loads
 * filePath. The player callbacks then update the row's button, progress and listened state, and
 * updatePlaybackState reports each progress step to the server. The fragment owns the player and
 * clears it on detach, on release, at the end of playback or when the playing message is deleted.
 */
package app.voice;

import app.collections.ViewUtils;

import app.vitalsigns.dataset.TabSelectionListener;

import app.clicks.ClickDispatcher;
import app.clicks.DispatchingCallback;
import app.clicks.MultiTypeHandler;
import app.analytics.AnalyticsCounter;
import app.analytics.recorder.EventRecorder;
import app.archive.Logger2;
import app.dgm.util.DgmDispatcher;
import app.error.ServerError;
import app.events.VoiceNoteEvent;
import app.modules2.ModuleBase;
import app.recording.list.RecordingAdapter;
import common.ToastUtils;
import app.voice.model.NoteItem;
import app.voice.model.VoiceMessage;
import app.voice.model.VoiceMessageItem;
import app.voice.settings.VNSettings;
import core.BedInfo;
import core.DomainItemContainer;
import com.google.android.material.tabs.TabLayout.Tab;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.modules.voice.VNActivity;
import com.dorsaza.app.digistatmobile.modules.voice.VNModule;
import com.dorsaza.app.digistatmobile.receiver.DGMActionTimeReceiver;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.exception.UMSError;
import com.dorsaza.commonlib.media.IUMSMediaPlayStatus;
import com.dorsaza.commonlib.media.UMSMediaPlayer;
import com.dorsaza.commonlib.ui.UMSMediaPlayerWithSB;

import java.util.ArrayList;
import java.util.List;

public class VoiceMessagesFragment extends VoiceNoteFragment implements IUMSMediaPlayStatus
{
    public RecordingAdapter messagesAdapter = null;

    public LinearLayoutManager layoutManager = null;

    public RecyclerView recyclerView = null;


    public  Tab allTab = null;

    public  Tab unheardTab = null;

    public TabLayout tabLayout = null;

    /**
     * When false, listened messages are still stored in allMessages but left out of
     * visibleMessages during loading.
     */
    public boolean showListened = true;

    public ArrayList allMessages= null;

    public ArrayList visibleMessages = null;

    /**
     * Path handed to the player's asynchronous load in startPlayback.
     */
    public String filePath = "";

    /**
     * Id of the message being played; an empty string means none, which releaseMessage restores.
     */
    public String currentMessageId = "";

    public static final int INITIAL_INDEX = 0;

    public UMSMediaPlayerWithSB player = null;

    /**
     * Registered in onResume and unregistered in onPause, so it only lives while the fragment is
     * resumed.
     */
    public DGMActionTimeReceiver timeReceiver = null;

    /**
     * Set from the skipEnabled setting and by setRecording, which also copies it to the adapter's
     * downloadEnabled.
     */
    public boolean playEnabled = false;
    /**
     * Set from the enableForceListened setting and by setPhysicalDelete; seek bars always receive
     * its negation.
     */
    public boolean strictMode = false;
    /**
     * Percentage of a message's duration that the listened offset must exceed for it to count as
     * listened, used in onPlaybackProgress.
     */
    public int listenThresholdPercent = 0;

    /**
     * Set by onMessageAdded so that the next load merges new ids instead of replacing the lists;
     * cleared after that merge.
     */
    public boolean awaitingNewMessages = false;

    /**
     * Marks the playing message unavailable if it is still visible, clears its player and resets
     * the current id, leaving no message selected.
     */
    public static void releaseMessage(VoiceMessagesFragment messagesFragment) {
        VoiceMessageItem currentMessage = messagesFragment.findVisibleMessage(messagesFragment.currentMessageId);

        if (currentMessage != null) {
            Logger2.debug("i", "Note " + messagesFragment.currentMessageId + " is not available anymore");
            currentMessage.available = false;
        }

        if (messagesFragment.player != null) {
            messagesFragment.player.clear();
        }

        messagesFragment.currentMessageId = "";

        messagesFragment.player = null;
    }

    /**
     * Ignores a null note, a missing activity and an id already in allMessages; for a new id it
     * sets awaitingNewMessages even when the note belongs to another patient.
     */
    @Override
    public final void onMessageAdded(NoteItem note) {
        if (note != null) {
            if (activity != null) {
                if (!containsMessage(note.id)) {
                    awaitingNewMessages = true;

                    VoiceMessageItem item = new VoiceMessageItem();

                    item.message = (VoiceMessage) note;

                    UserModule userModule = activity.serviceHelper.getUserModule();

                    if (userModule.isLoggedIn()) {
                        String thisUserId = userModule.session.userId;

                        // Matching the logged-in author only produces a debug line here; nothing
                        // else changes.
                        if (thisUserId.equals(item.message.authorId)) {
                            Logger2.debug("i", "onVNVoiceMessageAdded:: mynote");
                        }
                    } else {
                        Logger2.warn("i", "No user logged in");
                    }

                    // Only notes for the shown patient are put at the top of both lists; the alarm
                    // badge below is updated either way.
                    if (item.message.patientId.equals(currentItem.getPatientId())) {
                        allMessages.add(0, item);

                        visibleMessages.add(0, item);

                        updateUnheardCount();

                        messagesAdapter.notifyDataSetChanged();
                    }

                    VNActivity vnActivity = activity;
                    if (vnActivity != null) vnActivity.updateAlarmBadge();
                }
            }
        }
    }


    /**
     * Notes for other patients are ignored. If the deleted note is the one playing, its player is
     * stopped and a confirmation dialog carrying the note is shown instead of removing the message
     * at once.
     */
    @Override
    public final void onMessageDeleted(NoteItem note) {
        if (!note.patientId.equalsIgnoreCase(currentItem.getPatientId())) {
            return;
        }

        if ((currentMessageId != null) && !currentMessageId.isEmpty() && note.id.equals(currentMessageId)) {
            if (player != null) {
                player.clear();
                player = null;
            }

            activity.connectionHelper.showConfirmDialog(getString(R.string.voice_delete_reason_quick),
                    new DgmDispatcher(VoiceMessagesFragment.this, note,
                            15, false));
        } else {
            removeMessage(note.id);
        }
    }

    /**
     * The adapter's download flag is only updated when both the adapter and the activity exist;
     * playEnabled is stored regardless.
     */
    @Override
    public final void setRecording(boolean value) {
        playEnabled = value;

        VNActivity vnActivity = activity;

        if ((messagesAdapter != null) && (vnActivity != null)) {
            messagesAdapter.downloadEnabled = value;
            messagesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The value is stored as the listen threshold percentage used by onPlaybackProgress.
     */
    @Override
    public final void setUnlistenedCount(int percent) {
        listenThresholdPercent = percent;
    }

    /**
     * Linear search of the shown messages by exact id; it returns null for hidden or unknown ids,
     * so player callbacks for such a message do nothing.
     */
    public final VoiceMessageItem findVisibleMessage(String messageId) {
        for (Object o : visibleMessages) {
            VoiceMessageItem item = (VoiceMessageItem) o;

            if (item.message.id.equals(messageId)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Searches allMessages, so hidden messages also count as known.
     */
    public final boolean containsMessage(String id) {
        for (Object o : allMessages) {
            VoiceMessageItem item = (VoiceMessageItem) o;

            if (item.message.id.equals(id)) return true;
        }

        return false;
    }

    /**
     * Acts only when the current message is visible, its downloading flag is false and no player
     * exists yet. The compareAndSet writes back the value it just read, so it leaves the flag
     * unchanged.
     */
    public final void startPlayback() {
        VoiceMessageItem item = findVisibleMessage(currentMessageId);

        if (item != null) {
            if (item.downloading.compareAndSet(false,
                    item.downloading.get())) {
                if (player == null) {
                    item.seekBar.setStrictMode(!strictMode);

                    item.playButton.setImageResource(R.drawable.icon_play);

                    player = new UMSMediaPlayerWithSB(item.seekBar);

                    player.setMediaPlayStatusListener(this);

                    // The load is asynchronous; the outcome arrives through onMediaReady and the
                    // other status callbacks of this class.
                    player.loadFileAsync(filePath);
                }
            }
        }
    }

    /**
     * Rebuilds the patient header only when s equals the shown patient's id, ignoring case; an
     * anonymized activity shows the item alone, otherwise the formatted patient.
     */
    @Override
    public final void onError(String s) {
        if (currentItem.item.hasPatient()) {
            if (currentItem.item.patient.id.equalsIgnoreCase(s)) {
                dialogHelper = new com.google.android.material.datepicker.PatientHeader(getView());

                if (activity.anonymized) {
                    dialogHelper.showItem(currentItem.item, activity.anonymized);
                } else {
                    dialogHelper.showPatient(getContext(), activity.patientFormat, new DomainItemContainer(currentItem.item));
                }
            }
        }
    }

    @Override
    public final void updateTabBadge() {
        unheardTab.select();
    }

    /**
     * Same header rebuild as onError, skipped while the fragment has no view.
     */
    @Override
    public final void onModuleLoaded(BedInfo bedInfo) {
        View view = getView();

        if (view != null) {
            dialogHelper = new com.google.android.material.datepicker.PatientHeader(view);

            if (activity.anonymized) {
                dialogHelper.showItem(currentItem.item, activity.anonymized);
            } else {
                dialogHelper.showPatient(getContext(), activity.patientFormat, new DomainItemContainer(currentItem.item));
            }
        }
    }

    /**
     * Stores the flag and applies its negation at once to the playing row's seek bar, if that row
     * is visible.
     */
    @Override
    public final void setPhysicalDelete(boolean value) {
        strictMode = value;

        if ((currentMessageId != null) && !currentMessageId.isEmpty()) {
            VoiceMessageItem item = findVisibleMessage(currentMessageId);
            if (item != null) {
                item.seekBar.setStrictMode(!strictMode);
            }
        }
    }

    /**
     * Removes the item from both lists and its tag from currentItem. The loop breaks right after
     * removal, because advancing a for-each iterator over a modified ArrayList throws
     * ConcurrentModificationException.
     */
    public final void removeMessage(String id) {
        for (Object o : allMessages) {
            VoiceMessageItem item = (VoiceMessageItem) o;

            if (item.message.id.equals(id)) {
                allMessages.remove(item);

                visibleMessages.remove(item);

                currentItem.removeTag(id);

                VNActivity vnActivity = activity;
                if (vnActivity != null) vnActivity.updateAlarmBadge();

                messagesAdapter.notifyDataSetChanged();

                updateUnheardCount();

                break;
            }
        }
    }

    /**
     * On success the messages for currentItem are requested again, and the reply takes the replace
     * path unless awaitingNewMessages is set; on failure the error is shown as a toast.
     */
    @Override
    public final void onMessageDeleted(ServerError error) {
        ViewUtils.logWithError(error, "onVNMessageDeleted: error=", "i");

        if (error == null) {
            VNActivity vnActivity = activity;

            if (vnActivity != null) {
                vnActivity.voiceModule.requestMessages(currentItem);
            }
        } else {
            VNActivity vnActivity = activity;

            if (vnActivity != null) {
                ToastUtils.showToast(vnActivity, error.formatMessage());
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The settings are loaded before anything else, so the playback flags start from them;
        // activity must already be non-null here.
        VNSettings settings = activity.voiceAlarmHelper;

        settings.load();
        playEnabled = settings.skipEnabled;
        strictMode = settings.enableForceListened;
        listenThresholdPercent = settings.listeningPercent;

        Logger2.debug("i", "onCreateView");

        View view = inflater.inflate(R.layout.voice_notes_patient_fragment, container, false);

        allMessages = new ArrayList();

        visibleMessages = new ArrayList();

        recyclerView = view.findViewById(R.id.voice_recycler);

        messagesAdapter = new RecordingAdapter();

        messagesAdapter.activePlayer = null;

        messagesAdapter.items = visibleMessages;

        messagesAdapter.playerHost = new MultiTypeHandler(19, this);

        messagesAdapter.activity = getActivity();

        FragmentActivity fragmentActivity = getActivity();

        layoutManager = new LinearLayoutManager(fragmentActivity);

	    layoutManager.setOrientation(RecyclerView.VERTICAL);

	    layoutManager.setAutoMeasureEnabled(true);

        recyclerView.setLayoutManager(layoutManager);
        ViewUtils.setupRecyclerView(recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(messagesAdapter);

        if (currentItem != null) {
            VNActivity vnActivity = activity;

            if (vnActivity != null) {
                VNModule voiceModule = vnActivity.voiceModule;

                if (voiceModule != null) {
                    // The request's result arrives later in onVoiceMessagesLoaded, which fills the
                    // lists created above.
                    voiceModule.requestMessages(currentItem);
                }
            }

            dialogHelper = new com.google.android.material.datepicker.PatientHeader(view);

            if (activity.anonymized) {
                dialogHelper.showItem(currentItem.item, activity.anonymized);
            } else {
                dialogHelper.showPatient(getContext(), activity.patientFormat, new DomainItemContainer(currentItem.item));
            }
        }

        ImageView closeButton = view.findViewById(R.id.voice_close);

        closeButton.setOnClickListener(new ClickDispatcher(14, this));

        tabLayout = view.findViewById(R.id.voice_tab_layout);

        tabLayout.setOnTabSelectedListener(new TabSelectionListener(5, this));

        allTab = tabLayout.getTabAt(INITIAL_INDEX);

        unheardTab = tabLayout.getTabAt(INITIAL_INDEX + 1);

        // The all tab starts selected; updateUnheardBadge switches to the unheard tab only if
        // allMessages already holds an unlistened message.
        allTab.select();

        UserModule userModule = activity.serviceHelper.getUserModule();

        String activeUserId = null;

        if (userModule.isLoggedIn()) {
            activeUserId = userModule.session.userId;
        }

        if (activeUserId != null) {
            // The logged-in user's id is stored in the adapter's activeNoteId field; without a
            // login it stays unset.
            messagesAdapter.activeNoteId = activeUserId;
        } else {
            Logger2.warn("i", "No user logged in");
        }

        messagesAdapter.activePlayer = this;

        VNActivity vnActivity = activity;

        if (vnActivity != null) {
            ModuleBase voiceModule = vnActivity.voiceModule;

            if (voiceModule != null) {
                // The alarm bar is on when the module's currentStatus is above zero and off
                // otherwise.
                if (voiceModule.currentStatus > 0) {
                    vnActivity.turnOnAlarmBar();
                } else {
                    vnActivity.turnOffAlarmBar();
                }
            }
        }

        updateUnheardBadge();

        return view;
    }

    /**
     * The player is cleared before the fragment detaches, so no callbacks arrive afterwards
     * through a player held here.
     */
    @Override
    public final void onDetach() {
        if (player != null) {
            player.clear();

            player = null;
        }

        super.onDetach();
    }

    /**
     * Sizes the seek bar to the loaded duration. If the logged-in user wrote the message, the
     * whole duration is marked listened and the message counts as listened; the error argument is
     * not read.
     */
    @Override
    public final void onMediaReady(UMSMediaPlayer mediaPlayer, UMSError error) {
        VoiceMessageItem item = findVisibleMessage(currentMessageId);

        if (item != null) {
            item.seekBar.initialize(mediaPlayer.duration);

            UserModule userModule = activity.serviceHelper.getUserModule();

            String activeUserId = null;

            if (userModule.isLoggedIn()) {
                activeUserId = userModule.session.userId;
            }

            if (activeUserId != null) {
                if (item.message.authorId.equals(activeUserId)) {
                    item.seekBar.setListenedOffset(mediaPlayer.duration);

                    item.message.listened = true;
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        DGMActionTimeReceiver receiver = timeReceiver;

        if (receiver != null) receiver.unregisterReceiver(getContext());
    }

    @Override
    public final void onPlaybackError(UMSMediaPlayer mediaPlayer, UMSError error) {
        Logger2.error("i", error.message);
    }

    @Override
    public final void onPlaybackFinished(UMSMediaPlayer mediaPlayer, UMSError error) {
        Logger2.debug("i", "onPlaybackFinished");

        VoiceMessageItem item = findVisibleMessage(currentMessageId);
        if (item != null) {
            item.playButton.setImageResource(R.drawable.icon_play);
        }
    }

    /**
     * The threshold is duration × percent / 100, truncated: with 30000 ms at 80% it is 24000, so
     * an offset of 24001 counts as listened and 24000 does not.
     */
    @Override
    public final void onPlaybackProgress(UMSMediaPlayer mediaPlayer, int position) {
        VoiceMessageItem item = findVisibleMessage(currentMessageId);
        Logger2.debug("i", String.format("onPlaybackProgress %d", position));

        if (item != null) {
            int threshold = (int) (mediaPlayer.duration * listenThresholdPercent / 100.0f);
            boolean overThreshold = (item.seekBar.getListenedOffset() > threshold);

            updatePlaybackState(item, position, overThreshold);

            // At the very end the player is dropped and the event recorded; startPlayback then
            // builds a fresh player for the same currentMessageId.
            if (position == mediaPlayer.duration) {
                player.clear();

                player = null;

                EventRecorder.recordEvent(new AnalyticsCounter(VoiceNoteEvent.NOTE_LISTENED_TO_END));

                startPlayback();
            }
        }
    }

    @Override
    public final void onPlaybackStarted(UMSMediaPlayer mediaPlayer, UMSError error) {
        Logger2.debug("i", "onPlaybackStarted");

        VoiceMessageItem item = findVisibleMessage(currentMessageId);
        if (item != null) {
            item.playButton.setImageResource(R.drawable.icon_pause);
        }
    }

    @Override
    public final void onPlaybackStopped(UMSMediaPlayer mediaPlayer, UMSError error) {
        Logger2.debug("i", "onPlaybackStopped");

        VoiceMessageItem item = findVisibleMessage(currentMessageId);

        if (item != null) {
            item.playButton.setImageResource(R.drawable.icon_play);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        timeReceiver = DGMActionTimeReceiver.registerReceiver(getContext(), new DispatchingCallback(19, VoiceMessagesFragment.this));
    }

    /**
     * On success messages is iterated without a null check, so an error-free call must supply a
     * list; msgCount only serves the log line.
     */
    @Override
    public final void onVoiceMessagesLoaded(ServerError error, List messages) {

        int msgCount = 0;

        if (messages != null) {
            msgCount = messages.size();
        }

        Logger2.verbose("i", String.format("onVNMessages: list size=%d, error=%s",
                msgCount, error));

        if (error == null) {
            if (awaitingNewMessages) {
                // Merge path: only ids not yet in allMessages are appended, at the end, with the
                // same listened filter as the replace path.
                for (Object o : messages) {
                    VoiceMessage message = (VoiceMessage) o;

                    if (!containsMessage(message.id)) {
                        VoiceMessageItem item = new VoiceMessageItem();

                        item.message = message;

                        allMessages.add(item);

                        if (showListened) {
                            visibleMessages.add(item);
                        } else {
                            if (!message.listened) {
                                visibleMessages.add(item);
                            }
                        }
                    }
                }

                awaitingNewMessages = false;

                updateUnheardCount();

                Activity host = activity;

                if (host != null) {
                    // The adapter is notified through a NotifyRunnable posted with runOnUiThread;
                    // the list changes above run on the calling thread.
                    host.runOnUiThread(new NotifyRunnable(this, 1));
                }
            } else {
                // Replace path: both lists are emptied and rebuilt in the server's order.
                allMessages.clear();

                visibleMessages.clear();

                for (Object o : messages) {
                    VoiceMessage message = (VoiceMessage) o;

                    VoiceMessageItem item = new VoiceMessageItem();

                    item.message = message;

                    allMessages.add(item);

                    if (showListened) {
                        visibleMessages.add(item);
                    } else {
                        if (!message.listened) {
                            visibleMessages.add(item);
                        }
                    }
                }
                
                updateUnheardCount();

                Activity host = activity;

                if (host != null) {
                    host.runOnUiThread(new NotifyRunnable(this, 2));
                }
            }
            
            VNActivity vnActivity = activity;

            if (vnActivity != null) {
                vnActivity.updateAlarmBadge();
                updateUnheardBadge();
            }
        } else {
            VNActivity vnActivity = activity;

            if (vnActivity != null) {
                ToastUtils.showToast(vnActivity, error.formatMessage());
            }
        }
    }

    /**
     * Selects the unheard tab when any message, hidden ones included, is not listened; it never
     * switches back to the all tab.
     */
    public final void updateUnheardBadge() {
        boolean hasUnheard = false;

        for (Object o : allMessages) {
            VoiceMessageItem item = (VoiceMessageItem) o;

            if (!item.message.listened) {
                hasUnheard = true;

                break;
            }
        }

        if (hasUnheard) {
            unheardTab.select();
        }
    }

    /**
     * Updates the playback state of a message and sends it to the server.
     * @param item message item
     * @param lastPosition last playback position
     * @param wasListened whether the message counts as listened
     */
    public final void updatePlaybackState(VoiceMessageItem item, int lastPosition, boolean wasListened) {
        // The previous listened state is read before it is overwritten, so the first switch to
        // listened can be detected below; once true it stays true.
        boolean wasPlayed = item.message.listened;

        item.positionText.setText(UMSMediaPlayer.formatTime(lastPosition));

        item.message.lastCursorPosition = lastPosition;

        item.message.maxCursorPosition = item.seekBar.getListenedOffset();

        item.message.listened = wasPlayed || wasListened;

        // The stored duration only grows, to the player's duration; player must be non-null
        // whenever this runs.
        if (item.message.duration < player.getDuration()) {
            item.message.duration = player.getDuration();
        }

        VNActivity vnActivity = activity;

        if (vnActivity != null) {
            ModuleBase module = vnActivity.voiceModule;

            if (module != null) {
                VoiceMessage message = item.message;

                Logger2.verbose("VNModule", "setPlaybackState: message=" + message);

                ((DGMService) module.serviceHolder.holder)
                        .sendMessage(String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><PlaybackState><vm_ID>%s</vm_ID><Listened>%s</Listened><MaxCursorPosition>%d</MaxCursorPosition><LastCursorPosition>%s</LastCursorPosition></PlaybackState></Body></MobileMessage>",
                        "VOICE", "VoiceManager", "SetPlaybackState_RQ", message.id, message.listened ? "true" : "false",
                        Integer.valueOf(message.maxCursorPosition), Integer.valueOf(message.lastCursorPosition)));
            }
        }

        // Each update that counts as listened removes the tag again, but the badge, the redraw and
        // the analytics event happen only on the first switch to listened.
        if (wasListened) {
            currentItem.removeTag(currentMessageId);

            if (!wasPlayed) {
                VNActivity activity = this.activity;

                if (activity != null) {
                    activity.updateAlarmBadge();
                }

                // redraw playback lines
                messagesAdapter.notifyDataSetChanged();

                EventRecorder.recordEvent(new AnalyticsCounter(VoiceNoteEvent.NOTE_LISTENED_FIRST_TIME));
            }

            updateUnheardCount();
        }
    }

    /**
     * Counts unlistened messages over allMessages, hidden ones included, and passes the count to
     * the unheard tab's label.
     */
    public final void updateUnheardCount() {
        int unheard = 0;

        for (Object o : allMessages) {
            VoiceMessageItem item = (VoiceMessageItem) o;

            if (!item.message.listened) unheard++;
        }

        updateAlarmCounterTabLabel(tabLayout, unheardTab, unheard);
    }
}
