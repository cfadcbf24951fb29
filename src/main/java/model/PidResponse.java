package model;

/**
 * Reply of the pseudonymisation call: the id that stands for the device serial.
 */
public class PidResponse {

    private String pid;

    public String getPid() {
        return pid;
    }
}
