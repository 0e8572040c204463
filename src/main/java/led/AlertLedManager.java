package led;

import android.content.Context;

import com.ralvenex.myco.alertindicator.AlertIndicator;

import java.util.HashMap;

/**
 * Keeps the alerts that the notification LED of a Myco device shows and the indicator that drives
 * it. One instance serves the process; initialize creates it when the service starts.
 */
public final class AlertLedManager {
    private static AlertLedManager instance;

    public final IndicatorHolder indicatorHolder = new IndicatorHolder();
    public final HashMap<Object, Object> pendingAlerts = new HashMap<>();
    public final HashMap<Object, Object> activeAlerts = new HashMap<>();
    /** LED colour for each alarm level that has one. */
    public final HashMap<Integer, Integer> levelColors = new HashMap<>();
    public int alertCount;
    public int currentLevel;
    public boolean ledEnabled = true;
    public boolean hasLed;

    private AlertLedManager(Context context) {
        AlertIndicator indicator = AlertIndicator.createInstance(context);
        this.indicatorHolder.indicator = indicator;
        this.hasLed = indicator != null;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new AlertLedManager(context.getApplicationContext());
        }
    }

    public static synchronized AlertLedManager getInstance(Context context) {
        initialize(context);
        return instance;
    }

    /**
     * Holds the device's LED indicator, or null on a device without one.
     */
    public static final class IndicatorHolder {
        public Object indicator;
    }
}
