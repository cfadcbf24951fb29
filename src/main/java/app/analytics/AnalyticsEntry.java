package app.analytics;

/**
 * One analytics row (id, version, state, timestamp). The server's reply to the FCM token update is
 * parsed into the same class, which is why it also carries statusCode and statusMessage.
 */
public class AnalyticsEntry {

    private String id;
    private String version;
    private String state;
    private long timestamp;
    private String statusCode;
    private String statusMessage;

    public AnalyticsEntry(String id, String version, String state, long timestamp) {
        this.id = id;
        this.version = version;
        this.state = state;
        this.timestamp = timestamp;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getState() {
        return state;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
