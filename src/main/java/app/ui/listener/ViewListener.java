package app.ui.listener;

/** Told when an audio attachment shown in a view is updated or removed, by its file tag. */
public interface ViewListener {
    void onAudioFileUpdated(String fileTag);

    void onAudioFileRemoved(String fileTag);
}
