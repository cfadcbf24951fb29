package update;

import com.dt.otadownloader.constants.ProjectConstants;

/**
 * What UpdateService tells the launcher app about the current firmware update, sent as JSON.
 * scenario is -1 when an update is announced, 0 while it downloads, 1 when a reboot is needed and
 * 2 when it failed.
 */
public class FirmwareDetailsModel {

    private String type;
    private String category;
    private String currentVersion;
    private String newVersion;
    private String mandatory;
    private int scenario;
    private long timestamp;
    private boolean read;
    private String title;
    private String description;

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public void setMandatory(String mandatory) {
        this.mandatory = mandatory;
    }

    public void setScenario(int scenario) {
        this.scenario = scenario;
    }

    public void stampTime() {
        timestamp = System.currentTimeMillis();
    }

    public void fillTypeDefaults() {
        type = ProjectConstants.FIRMWARE;
        category = ProjectConstants.FIRMWARE_UPDATE;
    }

    /**
     * A newly announced update is unread for the launcher.
     */
    public void resetFlags() {
        read = false;
    }

    public void fillLabels() {
        title = "Firmware update";
        description = "Version " + newVersion;
    }
}
