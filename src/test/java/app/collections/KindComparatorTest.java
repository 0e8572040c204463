package app.collections;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import org.junit.Test;

import app.alarm.AlarmDetails;
import app.alarm.AlarmPriority;
import app.cynelio.listeners2.OrderStatus;
import app.model.display.ItemState;
import app.model.display.Order;
import storage.FileEntry;

public class KindComparatorTest {

    private static ItemState order(String id, OrderStatus status, long startTime, long readyTime) {
        Order order = new Order();
        order.setItemId(id);
        order.setStatus(status);
        order.setStartTime(startTime);
        order.setReadyTime(readyTime);
        return new ItemState(order);
    }

    @Test
    public void ordersListPutsExpiredThenReadyThenRunningFirstAndTiesByTheirTime() {
        List<ItemState> orders = new ArrayList<>(Arrays.asList(
                order("scheduled", OrderStatus.SCHEDULED, 10, -1),
                order("running", OrderStatus.RUNNING, 100, -1),
                order("readyLate", OrderStatus.READY, 5, 300),
                order("expired", OrderStatus.EXPIRED, 50, 500),
                order("readyEarly", OrderStatus.READY, 900, 200),
                order("undefined", OrderStatus.UNDEFINED, 1, -1)));
        Collections.sort(orders, new KindComparator(3));

        List<String> ids = new ArrayList<>();
        for (ItemState state : orders) ids.add(state.owner.getItemId());
        assertEquals(Arrays.asList("expired", "readyEarly", "readyLate", "running", "scheduled", "undefined"), ids);
    }

    @Test
    public void indicationsSortByStatusThenNewestFirst() {
        List<FileEntry> entries = new ArrayList<>();
        for (long[] statusAndTime : new long[][]{{1, 100}, {2, 50}, {1, 300}, {0, 999}}) {
            FileEntry entry = new FileEntry();
            entry.status = (int) statusAndTime[0];
            entry.timestamp = statusAndTime[1];
            entries.add(entry);
        }
        Collections.sort(entries, new KindComparator(9));

        assertEquals(50L, entries.get(0).timestamp);
        assertEquals(300L, entries.get(1).timestamp);
        assertEquals(100L, entries.get(2).timestamp);
        assertEquals(999L, entries.get(3).timestamp);
    }

    @Test
    public void alarmSoundQueueGivesTheHighestPriorityFirst() {
        PriorityQueue<AlarmDetails> queue = new PriorityQueue<>(1, new KindComparator(18));
        for (AlarmPriority priority : new AlarmPriority[]{AlarmPriority.LOW, AlarmPriority.HIGH, AlarmPriority.DEFAULT, AlarmPriority.NORMAL}) {
            AlarmDetails details = new AlarmDetails();
            details.priority = priority;
            queue.add(details);
        }

        assertEquals(AlarmPriority.HIGH, queue.poll().priority);
        assertEquals(AlarmPriority.NORMAL, queue.poll().priority);
        assertEquals(AlarmPriority.LOW, queue.poll().priority);
        assertEquals(AlarmPriority.DEFAULT, queue.poll().priority);
    }
}
