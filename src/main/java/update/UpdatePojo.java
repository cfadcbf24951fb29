/*
 * One update's server details, fixed at construction, plus the two values that move during a
 * download, state and percentage. UpdateDbHelper reads and writes all eleven fields, in the
 * constructor's order.
 */
package update;

/**
 * The record of one offered update, kept in UpdateService's map and in UpdateDbHelper. state is
 * -24 (to be downloaded) or the last UpdateEngine status; percentage is the fraction downloaded.
 */
public class UpdatePojo {

    private final String version;
    private final String payloadUrl;
    private final int mandatory;
    private final int flag;
    /**
     * setState changes only this object; the stored row changes only through
     * UpdateDbHelper.updateState or saveUpdate.
     */
    private int state;
    private final long downloadId;
    private final String fileHash;
    /**
     * The sizes stay strings, the form in which UpdateDbHelper stores them.
     */
    private final String fileSize;
    private final String metadataHash;
    private final String metadataSize;
    /**
     * A fraction, so an update downloaded halfway reads 0.5, not 50.
     */
    private float percentage;

    /**
     * No argument is checked; null strings are kept and become NULL columns when saved.
     */
    public UpdatePojo(String version, String payloadUrl, int mandatory, int flag, int state, long downloadId,
                      String fileHash, String fileSize, String metadataHash, String metadataSize, float percentage) {
        this.version = version;
        this.payloadUrl = payloadUrl;
        this.mandatory = mandatory;
        this.flag = flag;
        this.state = state;
        this.downloadId = downloadId;
        this.fileHash = fileHash;
        this.fileSize = fileSize;
        this.metadataHash = metadataHash;
        this.metadataSize = metadataSize;
        this.percentage = percentage;
    }

    public String getVersion() {
        return version;
    }

    public String getPayloadUrl() {
        return payloadUrl;
    }

    public int getMandatory() {
        return mandatory;
    }

    public int getFlag() {
        return flag;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getFileHash() {
        return fileHash;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getMetadataHash() {
        return metadataHash;
    }

    public String getMetadataSize() {
        return metadataSize;
    }

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }
}
