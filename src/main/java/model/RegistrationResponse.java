package model;

/**
 * Reply of the register call. Unlike AuthResponse, its status code is text.
 */
public class RegistrationResponse {

    private String statusCode;
    private String statusMessage;

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
