/*
 * Only getters exist, so the fields are filled from outside; responseCode is text. toString lists
 * each FirmwareInfo through its own toString (version, mandatory flag, URL), for logging a whole
 * reply on one line.
 */
package update;

import java.util.List;

/**
 * Reply of the check-updates call. pullFrequency is in hours.
 */
public class CheckUpdateResponse {

    private String responseCode;
    private long pullFrequency;
    private List<FirmwareInfo> firmwares;

    public String getResponseCode() {
        return responseCode;
    }

    public long getPullFrequency() {
        return pullFrequency;
    }

    public List<FirmwareInfo> getFirmwares() {
        return firmwares;
    }

    @Override
    public String toString() {
        return "CheckUpdateResponse{responseCode=" + responseCode + ", pullFrequency=" + pullFrequency
                + ", firmwares=" + firmwares + "}";
    }
}
