package app.network;

/**
 * Builds the id under which an analytics row is stored and deleted, and its timestamp.
 */
public final class AnalyticsIdHelper {

    private AnalyticsIdHelper() {
    }

    public static String buildId(String version, String state) {
        return version + "_" + state;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
