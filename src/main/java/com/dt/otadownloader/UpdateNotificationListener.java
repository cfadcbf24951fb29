/*
 * Callback contract for reporting an update check, with one method per stage: initial state and
 * checking, then availability, progress, failure and reboot.
 */
package com.dt.otadownloader;

public interface UpdateNotificationListener
    {

        /**
         * Error codes run from -1 to -11, each distinct and all below zero.
         */
        int REGISTRATION_FAILED = -1;
        int SERVER_DID_NOT_RESPOND = -2;
        int INTERNAL_SERVER_ERROR = -3;
        int INTERNET_ERROR = -4;

        int INVALID_STB_OR_AUTHENTICATION_FAILED_ERROR = -5;
        int DEVICE_BLACKLISTED_ERROR = -6;
        int DEVICE_NOT_SCHEDULED_ERROR = -7;
        int PARAMETER_MISSING_ERROR = -8;
        int METHOD_NOT_ALLOWED_ERROR = -9;
        int INVALID_DATA_SENT_ERROR = -10;
        int INVALID_RESPONSE_ERROR = -11;

        void initialState(String message, boolean toBeDisplayed);
        void checking();

        void noInternetAvailable();

        void CDSNavailable();

        void updateAvailable(String version);

        void updateABProgress(String version, float progress, boolean isIndeterminate);

        void noUpdate();

        void checkUpdateFailed(String message);

        void needReboot(boolean shouldLaunchReboot, String version, String message, boolean toBeDisplayed);
    }
