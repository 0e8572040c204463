package storage;

import com.dorsaza.commonlib.analytics.model.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Holds recorded analytics events until the uploader takes them in batches. */
public final class EventStorage {
    public static final int BATCH_SIZE = 50;

    public final ConcurrentLinkedQueue<Event> events = new ConcurrentLinkedQueue<>();

    public final boolean store(Event event) {
        return this.events.offer(event);
    }

    public final boolean isEmpty() {
        return this.events.isEmpty();
    }

    /** Removes and returns up to BATCH_SIZE of the oldest events. */
    public final List<Event> nextBatch() {
        List<Event> batch = new ArrayList<>();
        Event event;
        while (batch.size() < BATCH_SIZE && (event = this.events.poll()) != null) {
            batch.add(event);
        }
        return batch;
    }
}
