package app.schedule;

import android.content.Context;
import android.graphics.Color;

import com.ralvenex.myco.alertindicator.AlertIndicator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the level (100 to 500) of each tagged notification that is showing and lights the
 * device's alert LED in the colour of the highest one.
 */
public final class NotificationScheduler {
    /**
     * Holds the device's alert indicator, when the device has one.
     */
    public static final class IndicatorHolder {
        public AlertIndicator alertIndicator;
    }

    private static NotificationScheduler instance;

    public final LinkedHashMap<String, Integer> activeAlarms = new LinkedHashMap<>();
    public final Map<Integer, Integer> levelColors = new HashMap<>();
    public final IndicatorHolder indicatorHolder = new IndicatorHolder();
    public boolean ledEnabled = true;
    public int currentLevel = 0;

    private NotificationScheduler() {
        this.levelColors.put(100, Color.BLUE);
        this.levelColors.put(200, Color.GREEN);
        this.levelColors.put(300, Color.YELLOW);
        this.levelColors.put(400, Color.rgb(255, 128, 0));
        this.levelColors.put(500, Color.RED);
    }

    /**
     * Creates the scheduler with the device's alert indicator.
     */
    public static synchronized void initialize(Context context) {
        NotificationScheduler scheduler = getInstance(context);
        if (scheduler.indicatorHolder.alertIndicator == null) {
            scheduler.indicatorHolder.alertIndicator = AlertIndicator.createInstance(context.getApplicationContext());
        }
    }

    public static synchronized NotificationScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationScheduler();
        }
        return instance;
    }

    /**
     * Records the notification under tag at the given level and updates the LED.
     */
    public final synchronized void scheduleTag(String tag, int level) {
        this.activeAlarms.put(tag, level);
        this.update();
    }

    /**
     * Forgets the notification under tag and updates the LED.
     */
    public final synchronized void cancelTag(String tag) {
        this.activeAlarms.remove(tag);
        this.update();
    }

    private void update() {
        int level = 0;
        for (Integer value : this.activeAlarms.values()) {
            if (value != null && value > level) {
                level = value;
            }
        }
        this.currentLevel = level;
        AlertIndicator indicator = this.indicatorHolder.alertIndicator;
        if (indicator == null) {
            return;
        }
        if (!this.ledEnabled || level == 0) {
            indicator.turnOffLed();
        } else if (this.levelColors.containsKey(level)) {
            indicator.setSingleColorLed(this.levelColors.get(level), 100, 100);
        }
    }
}
