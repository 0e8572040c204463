package audio;

/**
 * A change of the alarm sound: value is the number of alarms that sound now.
 */
public final class AudioEvent {
    public final int value;

    public AudioEvent(int value) {
        this.value = value;
    }
}
