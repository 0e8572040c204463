/*
 * Screen for recording a voice note about the current patient and handing it to the service.
 * onCreateView binds the views, opens a recording session through startNewSession and asks the
 * voice module for subjects; the reply arrives in onSubjectsLoaded and fills the subject spinner.
 * While recording, the session reports progress to onMediaPlayerProgress, which updates the timer
 * and stops the session with a bell once maxDurationMinutes is exceeded. On completion
 * onRecordingFinished passes the file on, and refreshContent deletes the recorded parts and
 * replaces the session, renewing recordingId, the output path and the timer text together.
 */
package app.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.error.ServerError;
import app.ui.util2.FileUtils;
import app.util.ToastUtils;
import app.util2.PermissionUtils;
import app.voice.data.NoteData;
import app.voice.media.CountdownTimer;
import app.voice.media.MediaPlayerListener;
import app.voice.media.RecordCompleteListener;
import app.voice.media.RecordErrorListener;
import app.voice.media.SoundPlayer;
import app.vitals.row.CallbackHandler;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.exception.UMSError;
import com.dorsaza.commonlib.media.UMSMediaPlayer;
import core.BedInfo;
import core.DomainItemContainer;
import resource.ResourceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class VoiceRecordFragment extends VoiceNoteFragment implements MediaPlayerListener, RecordCompleteListener, RecordErrorListener {
    /**
     * Initial status that onCreateView puts into recordingData.
     */
    public static final int DEFAULT_STATUS = 0;

    public View panel = null;
    public ImageView cancelButton= null;
    public ImageView saveButton= null;
    public ImageView recordButton= null;
    public TextView timerText= null;
    public TextView statusText= null;
    public TextView deleteText= null;

    public AppCompatSpinner subjectSpinner= null;
    public AppCompatSpinner durationSpinner= null;

    /**
     * Display labels of the duration spinner, copied from the messages_voice_durations string
     * array; durationAdapter reads this list.
     */
    public ArrayList durationLabels= null;
    public ArrayAdapter durationAdapter= null;

    /**
     * Backing list of subjectAdapter. onSubjectsLoaded clears and refills this same object rather
     * than replacing it, so the adapter keeps showing its contents.
     */
    public ArrayList subjectNames= null;
    public ArrayAdapter subjectAdapter= null;

    /**
     * Note fields collected on this screen; patientCodes ends up holding the current item's
     * patient id.
     */
    public NoteData recordingData= null;

    /**
     * Recording limit in minutes, copied from the voice alarm settings. At -1, or any value of 0
     * or less, onMediaPlayerProgress skips the limit check.
     */
    public int maxDurationMinutes = -1;
    /**
     * Current recording session, replaced by startNewSession; its partPaths lists the files that
     * refreshContent deletes.
     */
    public CountdownTimer recordingSession= null;
    public SoundPlayer soundPlayer= null;
    /**
     * Random UUID naming the current recording. The output file is this id plus .amr in the
     * messages cache folder, and the id becomes the resource name when recording finishes.
     */
    public String recordingId= null;
    public String recordingDirectory = null;
    public String recordingFileName = null;
    /**
     * Last state passed to updateRecordingUi.
     */
    public boolean isRecording = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("f", "onCreateView");
        View view = inflater.inflate(R.layout.voice_record, container, false);

        timerText = (TextView) view.findViewById(R.id.voice_timer_text);

        deleteText = (TextView) view.findViewById(R.id.voice_delete_text);
        deleteText.setOnClickListener(new NoteButtonListener(this, 0));

        soundPlayer= new SoundPlayer();
        // Loads the bell sound once; its id is played when the maximum recording duration is
        // reached.
        soundPlayer.soundId = soundPlayer.soundPool.load(getContext(), R.raw.bell, 0);

        // Must run after timerText and deleteText are found above, because startNewSession writes
        // the ready text and hides the delete link.
        startNewSession();
        recordingData= new NoteData();
        recordingData.patientSubject= "";
        recordingData.patientBody= "";
        recordingData.patientCodes= "";
        recordingData.urgent= false;
        recordingData.status= DEFAULT_STATUS;
        // Overwrites the empty patientCodes set above with the current item's patient id.
        recordingData.patientCodes = currentItem.item.getPatientId();

        panel = view.findViewById(R.id.voice_title_panel);
        cancelButton= (ImageView) view.findViewById(R.id.voice_button_cancel);
        cancelButton.setOnClickListener(new NoteButtonListener(this, 2));

        saveButton= (ImageView) view.findViewById(R.id.voice_button_save);
        saveButton.setOnClickListener(new NoteButtonListener(this, 1));

        recordButton= (ImageView) view.findViewById(R.id.voice_button_record);
        // One listener instance receives click, long-click and touch events, so any state it keeps
        // is shared across the three.
        RecordButtonListener recordButtonListener = new RecordButtonListener(this);

        recordButton.setOnClickListener(recordButtonListener);
        recordButton.setOnLongClickListener(recordButtonListener);
        recordButton.setOnTouchListener(recordButtonListener);

        statusText= (TextView) view.findViewById(R.id.voice_status_text);

        SwitchCompat urgencySwitch= (SwitchCompat) view.findViewById(R.id.voice_urgent_switch);
        urgencySwitch.setOnCheckedChangeListener(new NoteCheckListener(this));

        durationLabels= new ArrayList();
        String[] durationValues = getResources().getStringArray(R.array.messages_voice_durations);
        for (int i = 0; i < durationValues.length; i++) {
            durationLabels.add(durationValues[i]);
        }

        subjectNames = new ArrayList();

        subjectSpinner = (AppCompatSpinner) view.findViewById(R.id.messages_subject_spinner);
        subjectAdapter = new ArrayAdapter(activity, R.layout.spinner_item, subjectNames);
        subjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subjectSpinner.setAdapter(subjectAdapter);
        subjectSpinner.setOnItemSelectedListener(new SpinnerSelectListener(this, 0));

        durationSpinner= (AppCompatSpinner) view.findViewById(R.id.voice_duration_spinner);
        durationAdapter= new ArrayAdapter(activity, R.layout.spinner_item, durationLabels);
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(durationAdapter);
        durationSpinner.setOnItemSelectedListener(new SpinnerSelectListener(this, 1));

        if (currentItem != null) {
            com.google.android.material.datepicker.PatientHeader helper = new com.google.android.material.datepicker.PatientHeader(view);
            dialogHelper = helper;
            // In anonymized mode the item is shown through showItem; otherwise the patient is
            // formatted with the activity's patientFormat.
            boolean useCachedHeader = activity.anonymized;
            if (useCachedHeader) {
                helper.showItem(currentItem.item, useCachedHeader);
            } else {
                helper.showPatient(getContext(), activity.patientFormat, new DomainItemContainer(currentItem.item));
            }
        }

        //Load spinner setting
        if (activity != null && activity.voiceModule != null) {
            ((DGMService) activity.voiceModule.serviceHolder.holder).sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VOICE</SourceModule><DestinationModule>VoiceManager</DestinationModule><Command>GetSubjects_RQ</Command><Body /></MobileMessage>");
            // The GetSubjects request sent just above is answered later through onSubjectsLoaded;
            // meanwhile the limit is copied from the alarm helper.
            maxDurationMinutes= activity.voiceAlarmHelper.maxDuration;

            // Maps the default validity in minutes to a spinner position, for example 120 to
            // position 3 and 2880 to position 9. Any other value leaves the selection unchanged.
            switch (activity.voiceAlarmHelper.defaultValidity) {
                case 0: durationSpinner.setSelection(0); break;
                case 30: durationSpinner.setSelection(1); break;
                case 60: durationSpinner.setSelection(2); break;
                case 120: durationSpinner.setSelection(3); break;
                case 180: durationSpinner.setSelection(4); break;
                case 240: durationSpinner.setSelection(5); break;
                case 480: durationSpinner.setSelection(6); break;
                case 720: durationSpinner.setSelection(7); break;
                case 1440: durationSpinner.setSelection(8); break;
                case 2880: durationSpinner.setSelection(9); break;
            }
        }
        // subjectNames is still empty here; it is filled when the subjects reply arrives.
        subjectAdapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (soundPlayer != null) {
            // Frees the pool loaded in onCreateView; a recreated view builds and loads a new
            // SoundPlayer.
            soundPlayer.soundPool.release();
        }
    }

    @Override
    public final void onModuleLoaded(BedInfo patient) {
        // getView is null until onCreateView has returned, and then the header is left untouched.
        View rootView = getView();

        if (rootView != null) {
            com.google.android.material.datepicker.PatientHeader helper = new com.google.android.material.datepicker.PatientHeader(rootView);
            dialogHelper = helper;
            boolean useCachedHeader = activity.anonymized;
            if (useCachedHeader) {
                helper.showItem(currentItem.item, useCachedHeader);
                return;
            }
            helper.showPatient(getContext(), activity.patientFormat, new DomainItemContainer(currentItem.item));
        }
    }

    @Override
    public final void onError(String moduleName) {
        // Reacts only when moduleName equals the shown patient's id, ignoring case, and then
        // redraws the header the same way onModuleLoaded does.
        if (currentItem.item.hasPatient() && currentItem.item.patient.id.equalsIgnoreCase(moduleName)) {
            com.google.android.material.datepicker.PatientHeader helper = new com.google.android.material.datepicker.PatientHeader(getView());
            dialogHelper = helper;
            boolean useCachedHeader = activity.anonymized;
            if (useCachedHeader) {
                helper.showItem(currentItem.item, useCachedHeader);
                return;
            }
            helper.showPatient(getContext(), activity.patientFormat, new DomainItemContainer(currentItem.item));
        }
    }
    @Override
    public final void onError(UMSError error) {
        Logger2.warn("f", String.format("onError: %s", error));
        // Shows the error's message as a toast and leaves the recording state as it is.
        ToastUtils.showMessage(activity, error.message);
    }
    @Override
    public final void onMediaPlayerProgress(int progressMs) {
        Logger2.debug("f", String.format("onMediaPlayerProgressChange: elapsedMs: %d, MaxDuration: %d", progressMs, maxDurationMinutes));

        // The limit is compared in milliseconds. With maxDurationMinutes 5 the bound is 300000, so
        // a report of 300001 ms resets the buttons, stops the session and plays the bell.
        if (maxDurationMinutes > 0 && progressMs > maxDurationMinutes * 60000) {
            Logger2.warn("f", "onMediaPlayerProgressChange: max recording duration reached");
            updateRecordingUi(false);
            this.recordingSession.stopRecording();
            soundPlayer.soundPool.play(soundPlayer.soundId, 1.0F, 1.0F, 0, 0, 1.0F);
        }

        // The timer is updated even on the report that reaches the limit.
        timerText.setText(UMSMediaPlayer.formatTime(progressMs));
    }

    @Override
    public final void onSubjectsLoaded(ServerError error, List subjectItemList) {
        // An error, or an empty subject list below, shows a toast and leaves the screen through
        // the back dispatcher.
        if (error != null) {
            ToastUtils.showMessage(activity, error.formatMessage());
            activity.getOnBackPressedDispatcher().onBackPressed();
        } else {
            // Clearing first drops subjects from any earlier reply, so repeated replies don't add
            // duplicates.
            subjectNames.clear();

            //Add new subjects
            for (String item : (List<String>)subjectItemList) {
                subjectNames.add(item);
            }

            if (subjectNames.size() == 0) {
                ToastUtils.showMessage(activity, activity.getString(R.string.voice_no_subjects));
                activity.getOnBackPressedDispatcher().onBackPressed();
            } else {
                subjectAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onRecordingFinished(String fileName) {
        ViewUtils.logConcat("onRecordComplete: file=", fileName, "f");
        // recordingId becomes resource.name, the file name passed in goes into resource.size, and
        // the version field carries the amr extension.
        String filename = this.recordingId;

        CallbackHandler callback = new CallbackHandler(20, this);
        ResourceInfo resource = new ResourceInfo(0);
        resource.name = filename;
        resource.version = "amr";
        resource.size = fileName;
        // The result comes back through the CallbackHandler built with this fragment.
        activity.serviceHelper.service.alarmFilterHolder.fetchResourceInfo(resource, callback);
    }

    /**
     * Discards the recorded note: its part files are deleted and a fresh session takes its place.
     */
    public final void refreshContent() {
        // The return value of delete is ignored, so a part file that is already missing does not
        // stop the loop.
        for (String path : this.recordingSession.partPaths) {
            new File(path).delete();
        }
        startNewSession();
    }

    /**
     * Replaces the session with a new one wired to this fragment's three listeners, with a new
     * UUID-based file in the messages cache folder and an empty part list. It then resets the
     * timer to the ready text and hides the delete link, so timerText and deleteText must already
     * be bound.
     */
    public final void startNewSession() {
        this.recordingSession= new CountdownTimer();
        this.recordingSession.completionListener = this;
        this.recordingSession.progressListener = this;
        this.recordingSession.errorListener = this;
        this.recordingId= UUID.randomUUID().toString();
        this.recordingFileName= String.format("%s.amr", this.recordingId);
        this.recordingDirectory= FileUtils.getCacheFolder(getContext(), getString(R.string.directory_messages));

        // Example: an id of abc gives the cache folder path plus /abc.amr as the session's output
        // path.
        String sessionName = this.recordingDirectory + "/" + this.recordingFileName;
        this.recordingSession.partPaths = new ArrayList<>();
        if (sessionName == null) {
            sessionName = String.format(Locale.getDefault(), "%d", Long.valueOf(System.currentTimeMillis()));
        }
        this.recordingSession.outputPath = sessionName;
        Logger2.info("e", "createSession: mstrSessionName=".concat(sessionName));

        timerText.setText(getString(R.string.voice_ready));
        deleteText.setVisibility(View.GONE);
    }

    /**
     * The recording state shows the red panel with white text and hides cancel, save and delete.
     * The stopped state shows the cyan panel with dark blue text and shows those three again, but
     * only when RECORD_AUDIO is granted; without the permission only the isRecording flag changes.
     */
    public final void updateRecordingUi(boolean isRecording) {
        this.isRecording = isRecording;
        if (isRecording) {
            // INVISIBLE keeps the link's layout space, unlike the GONE used in startNewSession.
            deleteText.setVisibility(View.INVISIBLE);
            recordButton.setImageResource(R.drawable.ic_record);
            statusText.setText(getString(R.string.voice_recording));
            panel.setBackgroundResource(R.drawable.rect_medium_red_rounded);
            statusText.setTextColor(getResources().getColor(R.color.white));
            timerText.setTextColor(getResources().getColor(R.color.white));
            cancelButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
        } else if (PermissionUtils.hasPermission(getContext(), android.Manifest.permission.RECORD_AUDIO)) {
            recordButton.setImageResource(R.drawable.ic_stop);
            statusText.setText(getString(R.string.voice_stop_recording));
            statusText.setTextColor(getResources().getColor(R.color.dark_blue));
            timerText.setTextColor(getResources().getColor(R.color.dark_blue));
            panel.setBackgroundResource(R.drawable.rect_cyan_rounded);
            cancelButton.setVisibility(View.VISIBLE);
            deleteText.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        }
    }
}
