package app.counters;

/**
 * Counter entry: a slot value and a key.
 */
public final class CounterEntry {

    /**
     * -1 and an empty key are the unset values. A -1 slot never raises CounterMap.maxCount above
     * 0.
     */
    public int slot = -1;
    public String key = "";

    public CounterEntry() {
    }
}
