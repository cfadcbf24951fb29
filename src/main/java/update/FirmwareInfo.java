package update;

/**
 * One firmware offered by the server. mandatory is 0 for an optional update. Sizes and postponement
 * values come as decimal strings; maintenance times as "HH:mm:ss" and days as Calendar day numbers.
 */
public class FirmwareInfo {

    private static final int OPTIONAL = 0;

    private String version;
    private String downloadUrl;
    private int mandatory;
    private int flag;
    private String fileHash;
    private String fileSize;
    private String metadataHash;
    private String metadataSize;
    private String maintenanceStart;
    private String maintenanceEnd;
    private String maintenanceDay;
    private String postponedDuration;
    private String postponedLimit;

    /**
     * The value of the mandatory field for an optional update.
     */
    public static int getOptionalValue() {
        return OPTIONAL;
    }

    public String getVersion() {
        return version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getMandatory() {
        return mandatory;
    }

    public int getFlag() {
        return flag;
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

    public String getMaintenanceStart() {
        return maintenanceStart;
    }

    public String getMaintenanceEnd() {
        return maintenanceEnd;
    }

    public String getMaintenanceDay() {
        return maintenanceDay;
    }

    public String getPostponedDuration() {
        return postponedDuration;
    }

    public String getPostponedLimit() {
        return postponedLimit;
    }

    @Override
    public String toString() {
        return "FirmwareInfo{version=" + version + ", mandatory=" + mandatory + ", downloadUrl=" + downloadUrl + "}";
    }
}
