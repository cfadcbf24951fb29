/*
 * Only getters exist, so the fields are set from outside the class; a field that is never set
 * reads as 0 or null. statusCode is an int here, unlike RegistrationResponse.
 */
package model;

/**
 * Reply of the authenticate call. validityTime is in epoch seconds.
 */
public class AuthResponse {

    private int statusCode;
    private String statusMessage;
    private long validityTime;
    private String accessKey;
    private int authType;

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public long getValidityTime() {
        return validityTime;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public int getAuthType() {
        return authType;
    }
}
