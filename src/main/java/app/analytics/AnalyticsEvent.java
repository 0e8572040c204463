package app.analytics;

/**
 * Subjects of FENNELIA counters; each name() becomes a measure key.
 */
public enum AnalyticsEvent {
    BED,
    HISTORY,
    DOMAIN_REFRESH,
    BELL,
    EXPAND,
    NOTIF_CLICK,
    NOTIF_SWIPE,
    NOTIF_SHOW,
    CARDIOMAX
}
