/*
 * Keeps update, registration, authentication and postponement state in one private
 * SharedPreferences file named after the class, reached through a lazily created process-wide
 * singleton. Each getter reads one key and returns a fixed fallback when the key is absent, such
 * as null, -1, false, "PENDING" or the default server and PID URL strings. Most setters write
 * synchronously with commit, while the UUID, install-success and called-by-notification setters
 * use apply. The firmware pull frequency fallback is a static, unpersisted field that
 * setPostponedDuration overwrites, so an unset frequency reads as the last postponed duration.
 */
package com.dt.otadownloader.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dt.otadownloader.logger.DTLog;

import java.util.concurrent.TimeUnit;

public class UpdatePref {
    public static final String ACCESS_KEY = "accessKey";
    private static final String CDSN_NUMBER = "CDSNnumber";
    private static final String DOWNLOAD_ID_KEY = "downKey";
    public static final String ENCRYPTED_KEY = "encryptedKey";
    public static final String FCM_TOKEN = "fcmToken";
    public static final String FLAG_PROD = "FlagProd";
    public static final String HOOK_CONTROL = "hookControl";
    public static final String ICX_PID_URL = "pidUrl";
    public static final String IS_AUTHENTICATION_STATUS_VALID = "isauthenticationStatusValid";
    public static final String IS_OWN_PUSH_UPDATE_IN_PROGRESS = "isOwnPushUpdateInProgress";
    public static final String TENANT_ID = "tenantId";

    private static final String TAG = UpdatePref.class.getSimpleName();
    /**
     * The class simple name doubles as the preferences file name, so the file is "UpdatePref".
     */
    private static final String FILE_NAME = UpdatePref.class.getSimpleName();
    private static UpdatePref instance;
    private Context appContext;
    private SharedPreferences sharedPref;
    /**
     * A single editor is created once and shared by every setter. Each commit or apply writes out
     * all edits made through it so far, including edits from other setters.
     */
    private SharedPreferences.Editor editor;
    /**
     * 3600000 ms is one hour. The field is static and never saved, so it returns to one hour
     * whenever the process restarts.
     */
    private static long defaultPullFrequency = 3600000;
    private static final String FIRMWARE_PULL_FREQUENCY = "firmwarePullFrequencyNew";

    private static final String IS_FTI_FLOW = "is_fti_flow";
    public static final String VALIDITY_TIME = "validityTime";
    public static final String AUTH_TYPE = "authType";

    private static final String VERSION_STRING_KEY = "StrVer"; // To Save current version string
    public static final String DEFAULT_IP = "ota.example:8009";
    private static final String SERVER_IP_KEY = "serverIP";
    public static final String DEFAULT_PID_URL = "https://ota-staging.example:8000/";
    private static final String TIME_STAMP_KEY = "timeStampkey";
    /**
     * This is the four-character string "null", not a Java null, so callers must compare by
     * string.
     */
    public static final String INVALID_CDSN = "null";
    public static final int INVALID_NUMBER = -1;
    public static final String UUID = "UUID";
    private static final String REGISTRATION_SUCCESS_STATUS = "isRegistrationSuccess";
    public static final String PSEUDONYMISED_ID = "pseudonymisedId";
    private static final String IS_STB_STANDBY = "is_stb_standby";

    private static final String POSTPONED_DURATION = "postponed_duration";
    private static final String CLIENT_POSTPONED_COUNT = "postponed_count";
    private static final String SERVER_POSTPONED_LIMIT = "postponed_limit";
    public static final String IS_PUSH_UPDATE = "isPushUpdate";
    private static final String IS_NON_MANDATORY_UPDATE = "is_non_mandatory_update";
    private static final String IS_FROM_LAUNCHER = "is_from_launcher";

    private UpdatePref(Context context) {
        this.appContext = context;
        sharedPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
    }

    /**
     * synchronized stops two threads from each building an instance. Only the context from the
     * first call is kept; the context passed on later calls is ignored.
     */
    public static synchronized UpdatePref getInstance(Context context) {
        if (instance == null) {
            instance = new UpdatePref(context);
        }

        return instance;
    }

    public String getAccessKey() {
        return sharedPref.getString(ACCESS_KEY, null);
    }

    public int getAuthType() {
        return sharedPref.getInt(AUTH_TYPE, 0);
    }

    public String getCdsnNumber() {
        // With no stored CDSN this returns INVALID_CDSN, the text "null".
        return sharedPref.getString(CDSN_NUMBER, INVALID_CDSN);
    }

    public long getDownloadID() {
        // -1 means no download ID has been saved.
        return sharedPref.getLong(DOWNLOAD_ID_KEY, -1);
    }

    public String getEncryptedKey() {
        return sharedPref.getString(ENCRYPTED_KEY, null);
    }

    public String getFcmToken() {
        return sharedPref.getString(FCM_TOKEN, null);
    }

    public long getFirmwarePullFrequency() {
        // The fallback is whatever defaultPullFrequency holds at call time. For example, after
        // setPostponedDuration("6") with no stored frequency, this returns 21600000.
        return sharedPref.getLong(FIRMWARE_PULL_FREQUENCY, defaultPullFrequency);
    }

    public boolean getFlagProd() {
        return sharedPref.getBoolean(FLAG_PROD, false);
    }

    public boolean getHookControl() {
        return sharedPref.getBoolean(HOOK_CONTROL, false);
    }

    public boolean getIsAuthenticationStatusValid() { return sharedPref.getBoolean(IS_AUTHENTICATION_STATUS_VALID, false); }

    public boolean getIsOwnPushUpdateInProgress() {
        // This logs at error level on every read.
        DTLog.e(TAG, "get own push notification called");
        return sharedPref.getBoolean(IS_OWN_PUSH_UPDATE_IN_PROGRESS, false);
    }

    public boolean getIsPushUpdate() {
        return sharedPref.getBoolean(IS_PUSH_UPDATE, false);
    }

    public String getIsUpdateAvailable() {
        // The value is a string status, not a boolean, and it reads "PENDING" until
        // saveIsUpdateAvailable stores something.
        return sharedPref.getString("isUpdateAvailable", "PENDING");
    }

    public String getPidUrl() {
        return sharedPref.getString(ICX_PID_URL, DEFAULT_PID_URL);
    }

    public int getPostponedCount() {
        return sharedPref.getInt(CLIENT_POSTPONED_COUNT, 0);
    }

    public String getPostponedDuration() {
        // Both postponement strings read as empty when the server has not supplied them.
        return sharedPref.getString(POSTPONED_DURATION, "");
    }

    public String getPostponedLimit() {
        return sharedPref.getString(SERVER_POSTPONED_LIMIT, "");
    }

    public String getPseudonymisedId() { return sharedPref.getString(PSEUDONYMISED_ID, null); }

    public boolean getRegistrationStatus() {
        return sharedPref.getBoolean(REGISTRATION_SUCCESS_STATUS, false);
    }

    public String getSeverIP() {
        return sharedPref.getString(SERVER_IP_KEY, DEFAULT_IP);
    }

    /**
     * Returns the constant "T0" and does not read the TENANT_ID value that saveTenantId writes.
     */
    public String getTenantId() { return "T0"; }

    public long getTimeStamp() {
        return sharedPref.getLong(TIME_STAMP_KEY, -1);
    }

    public String getUUID() {
        return sharedPref.getString(UUID, null);
    }

    public long getValidityTime() {
        // When unset, this returns the current epoch time in seconds, not milliseconds. For
        // example, a clock of 1700000000000 ms yields 1700000000.
        return sharedPref.getLong(VALIDITY_TIME, (System.currentTimeMillis() / 1000));
    }

    public String getVersionString() {
        return sharedPref.getString(VERSION_STRING_KEY, null);
    }

    public boolean isCalledByNotification() {
        // The key literal is shared with saveCalledByNotification, and UpdateBroadcastReceiver
        // reads it to decide whether to reject an upgrade request.
        return sharedPref.getBoolean("called_by_notification", false);
    }

    public boolean isFTIFlow() {
        return sharedPref.getBoolean(IS_FTI_FLOW, false);
    }

    public boolean isFromLauncher() { return sharedPref.getBoolean(IS_FROM_LAUNCHER, false); }

    public boolean isInstallSuccess() {
        return sharedPref.getBoolean("is_install_success", false);
    }

    public boolean isNonMandatoryUpdate() { return sharedPref.getBoolean(IS_NON_MANDATORY_UPDATE, false); }
    public boolean isSTBStandby() { return sharedPref.getBoolean(IS_STB_STANDBY, false); }

    public void savaAuthType(int authType) {
        editor.putInt(AUTH_TYPE, authType);
        editor.commit();
    }

    public void saveAccessKey(String accessKey) {
        editor.putString(ACCESS_KEY, accessKey);
        editor.commit();
    }

    public void saveCDSNNumber(String cdsnNumber) {
        editor.putString(CDSN_NUMBER, cdsnNumber);
        editor.commit();
    }

    public void saveCalledByNotification(boolean calledByNotification) {
        editor.putBoolean("called_by_notification", calledByNotification);
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // following isCalledByNotification sees the new value.
        editor.apply();
    }

    public void saveDownloadID(long downloadId) {
        editor.putLong(DOWNLOAD_ID_KEY, downloadId);
        editor.commit();
    }

    public void saveEncryptedKey(String encryptedKey) {
        editor.putString(ENCRYPTED_KEY, encryptedKey);
        editor.commit();
    }

    public void saveFTIProcess(boolean isProcess) {
        DTLog.e(TAG, "Save FTI preference called: " + isProcess);
        editor.putBoolean(IS_FTI_FLOW, isProcess);
        editor.commit();
    }

    public void saveFcmToken(String fcmToken) {
        editor.putString(FCM_TOKEN, fcmToken);
        editor.commit();
    }

    public void saveFirmwarePullFrequency(long frequency) {
        // Zero or negative frequencies are dropped silently and leave any stored value in place.
        // For example, saving 0 changes nothing.
        if (frequency > 0) {
            editor.putLong(FIRMWARE_PULL_FREQUENCY, frequency);
            editor.commit();
        }
    }

    public void saveInstallSuccess(boolean isSuccess) {
        editor.putBoolean("is_install_success", isSuccess);
        // Written with apply, so the disk write is not awaited.
        editor.apply();
    }

    public void saveIsAuthenticationStatusValid(boolean status) {
        editor.putBoolean(IS_AUTHENTICATION_STATUS_VALID, status);
        editor.commit();
    }

    public void saveIsOwnPushUpdateInProgress(boolean status) {
        DTLog.e(TAG, "save own notification called");
        editor.putBoolean(IS_OWN_PUSH_UPDATE_IN_PROGRESS, status);
        // UpdateBroadcastReceiver resets this to false on every upgrade broadcast it receives.
        editor.commit();
    }

    public void saveIsPushUpdate(boolean status) {
        editor.putBoolean(IS_PUSH_UPDATE, status);
        editor.commit();
    }

    public void saveIsUpdateAvailable(String isUpdateAvailable) {
        DTLog.e(TAG, "setIsUpdateAvailable: " + isUpdateAvailable);
        editor.putString("isUpdateAvailable", isUpdateAvailable);
        editor.commit();
    }

    public void saveLauncherFlag(boolean isFromLauncher) {
        DTLog.e(TAG, "saveLauncherFlag called: " + isFromLauncher);
        editor.putBoolean(IS_FROM_LAUNCHER, isFromLauncher);
        editor.commit();
    }

    public void savePidUrl(String pidUrl) {
        editor.putString(ICX_PID_URL, pidUrl);
        editor.commit();
    }

    public void savePseudonymisedId(String pseudonymisedId) {
        editor.putString(PSEUDONYMISED_ID, pseudonymisedId);
        editor.commit();
    }

    public void saveRegistrationSuccessStatus(boolean status) {
       editor.putBoolean(REGISTRATION_SUCCESS_STATUS, status);
       editor.commit();
    }

    public void saveServerIP(String serverIP) {
        // A null server IP throws instead of being stored, so getSeverIP keeps returning the
        // previous value or DEFAULT_IP.
        if (serverIP != null) {
            editor.putString(SERVER_IP_KEY, serverIP);
            editor.commit();
        } else {
            throw new IllegalArgumentException("parameter is null ");
        }
    }

    public void saveTenantId(String tenantId) {
        editor.putString(TENANT_ID, tenantId);
        editor.commit();
    }

    public void saveTimeStamp(long timeStamp) {
        DTLog.e(TAG, "TimeStamp to be saved : " + timeStamp);
        editor.putLong(TIME_STAMP_KEY, timeStamp);
        editor.commit();
    }

    public void saveUUID(String uuid) {
        editor.putString(UUID,uuid);
        // apply lets the broadcast receiver continue to enqueue its worker without blocking on
        // disk. Readers of this preferences object see the new UUID immediately.
        editor.apply();
    }

    public void saveValidityTime(long validityTime) {
        editor.putLong(VALIDITY_TIME, validityTime);
        editor.commit();
    }

    public void saveVersionString(String versionString) {
        editor.putString(VERSION_STRING_KEY, versionString);
        editor.commit();
    }

    public void setDefaultFirmwarePullFrequency(long frequency) {
        // This changes only the in-memory fallback used by getFirmwarePullFrequency when no
        // frequency is stored. It is shared by all callers and lost on restart.
        defaultPullFrequency = frequency;
    }

    public void setFlagProd(boolean flagProd) {
        editor.putBoolean(FLAG_PROD, flagProd);
        editor.commit();
    }

    public void setHookControl(boolean state) {
        editor.putBoolean(HOOK_CONTROL, state);
        editor.commit();
    }

    public void setNonMandatoryUpdate(boolean isNonMandatory) {
        DTLog.e(TAG, "setNonMandatoryUpdate called.");
        editor.putBoolean(IS_NON_MANDATORY_UPDATE, isNonMandatory);
        editor.commit();
    }

    public void setPostponedCount(int postponedCount) {
        editor.putInt(CLIENT_POSTPONED_COUNT, postponedCount);
        editor.commit();
        DTLog.d(TAG, "setPostponedCount method called:" + postponedCount);
    }

    public void setPostponedDuration(String postponedTime) {
        editor.putString(POSTPONED_DURATION, postponedTime);
        // The raw string is committed before it is parsed, so it stays stored even if parsing then
        // fails.
        editor.commit();
        DTLog.d(TAG, "setPostponedDuration method called:" + postponedTime);
        // The duration is read as whole hours, and non-numeric text throws NumberFormatException.
        // For example, "6" gives 6 × 3600000 = 21600000 ms.
        int hours = Integer.parseInt(postponedTime);
        long milliSec = TimeUnit.HOURS.toMillis(hours);
        DTLog.d(TAG, "In milli seconds:" + milliSec);
        // The stored FIRMWARE_PULL_FREQUENCY is left untouched, so the new duration only matters
        // while no frequency has been saved.
        setDefaultFirmwarePullFrequency(milliSec);
    }

    public void setPostponedLimit(String postponedLimit) {
        // The limit is kept as a string and, unlike the duration, is never parsed here.
        editor.putString(SERVER_POSTPONED_LIMIT, postponedLimit);
        editor.commit();
        DTLog.d(TAG, "setPostponedLimit method called:" + postponedLimit);
    }

    public void setSTBStandby(boolean status){
        editor.putBoolean(IS_STB_STANDBY, status);
        editor.commit();
        DTLog.d(TAG, "setSTBStandby method called:" + status);
    }
}
