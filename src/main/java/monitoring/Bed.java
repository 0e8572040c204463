package monitoring;

import core.BedKey;
import device.PowerState;

/**
 * A bed as its swipe notification shows it: what it is called, its current alarm, and the level
 * that orders the notifications (500 critical, 400 warning, 300 info).
 */
public final class Bed {
    public Info info = new Info();
    public Alarm alarm = new Alarm();
    public int level;

    public final int getLevel() {
        return this.level;
    }

    /** The bed's key, title and description. */
    public static final class Info {
        public BedKey key = new BedKey();
        public String title = "";
        public String description = "";

        public final String getTitle() {
            return this.title;
        }

        public final String getDescription() {
            return this.description;
        }
    }

    /** The bed's current alarm; its severity picks the notification's icons and colour. */
    public static final class Alarm {
        public PowerState severity = PowerState.SHUTDOWN;

        public final PowerState getSeverity() {
            return this.severity;
        }
    }
}
