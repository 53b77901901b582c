package app.statistics;

/**
 * Reports a user action to the statistics service through {@link StatisticsUploader}.
 */
public final class EventTracker {
    private EventTracker() {
    }

    public static void reportUmengEvent(String event) {
        StatisticsUploader.reportUmengEvent(event);
    }

    public static void reportEvent(String event) {
        StatisticsUploader.reportUmengEvent(event);
    }

    public static void onEvent(String event) {
        StatisticsUploader.reportUmengEvent(event);
    }
}
