/*
 * Static helpers for a firmware-update client: device identity, server calls, status broadcasts
 * and time-window checks. The server calls build form-encoded parameters, send them with
 * HttpPoster, and parse the JSON reply with Gson. The UpdatePref singleton holds the state they
 * share: the pseudonymised id, access key, auth type and registration flag. The call order
 * matters: a pid must exist before authentication, authentication must store the access key before
 * registration, and registration sends the FCM token last. The other helpers send intents to
 * companion apps, decide whether the current moment is inside a maintenance window, and log
 * DownloadManager codes.
 */
package com.dt.otadownloader.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.analytics.AnalyticsEntry;
import model.AuthResponse;
import model.PidResponse;
import model.RegistrationResponse;

import com.dt.otadownloader.constants.ProjectConstants;
import com.dt.otadownloader.logger.DTLog;
import com.google.gson.Gson;

import app.network.HttpPoster;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Every member is static and the class holds no per-instance data, so callers use it without
 * creating an object.
 */
public class Utility {

    private static final String TAG = Utility.class.getSimpleName();
    /**
     * Holds the last token passed to sendFcmTokenToServer, whether or not the upload succeeded; it
     * is process-wide static state.
     */
    private static String currentToken;
    /**
     * Matches a dotted quad whose four parts are each 0 to 255 with optional leading zeros, so a
     * 256 in any part fails to match.
     */
    private static final String IP_ADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    @SuppressLint("MissingPermission")
    public static boolean authenticateWithServer(final Context context) {
        try {
            String pseudonymisedId = UpdatePref.getInstance(context).getPseudonymisedId();
            if (pseudonymisedId == null) {
                getPidUsingSerial(context);
                pseudonymisedId = UpdatePref.getInstance(context).getPseudonymisedId();
            }

            DTLog.e(TAG, "authenticateWithServer called");
            String cdsnNumber = UpdatePref.getInstance(context).getCdsnNumber();
            if ((cdsnNumber == null || cdsnNumber.isEmpty())) {
                cdsnNumber = Build.getSerial();
            }
            String urlParameters = "stbModel=" + ProjectConstants.MODEL
                    + "&stbMake=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8")
                    + "&serialNumber=" + URLEncoder.encode(pseudonymisedId, "UTF-8");

            String ipAddress =  UpdatePref.getInstance(context).getSeverIP();
            DTLog.i(TAG, "Server IP: "+ipAddress);

            DTLog.i(TAG, "authenticateWithServer: urlParameters ...... : "+urlParameters);

            // The authenticate request carries no bearer token (the last argument is null), since
            // the token it would use is only stored from this response.
            String responseString = HttpPoster.post(urlParameters,ipAddress,"/authenticate",null);
            DTLog.i(TAG, "authenticateWithServer: responseString ...... : "+responseString);

            if(responseString != null) {

                Gson gsonObj = new Gson();
                AuthResponse authResponse = gsonObj.fromJson(responseString, AuthResponse.class);
                if(authResponse != null) {

                    DTLog.i(TAG, authResponse.toString());
                    DTLog.e(TAG, "response code " + authResponse.getStatusCode());

                    // Only status 200 counts as success. The validity time, access key and auth
                    // type are saved before registration runs, because registerWithServer reads
                    // the key through addBearerToken.
                    if (authResponse.getStatusCode() == 200) {

                        DTLog.e(TAG, "STB authentication success...");
                        DTLog.e(TAG, "Authentication Response : " + authResponse.getStatusMessage());

                        UpdatePref.getInstance(context).saveValidityTime(authResponse.getValidityTime());
                        UpdatePref.getInstance(context).saveAccessKey(authResponse.getAccessKey());
                        UpdatePref.getInstance(context).savaAuthType(authResponse.getAuthType());

                        boolean isRegistered = UpdatePref.getInstance(context).getRegistrationStatus();
                        if (!isRegistered) {
                            // The result of registration is stored as the registration flag. A
                            // failed registration still lets this method return true, and the next
                            // authentication retries it.
                            UpdatePref.getInstance(context).saveRegistrationSuccessStatus(registerWithServer(context));
                        }

                        return true;
                    } else {
                        DTLog.e(TAG, "STB authentication failed : " + authResponse.getStatusMessage());
                        // Clearing the key on a rejected response means later bearer-authenticated
                        // calls send a null token instead of a stale one.
                        UpdatePref.getInstance(context).saveAccessKey(null);
                    }
                }

            }else {
                DTLog.e(TAG, "Authenticate response: >> is null");
                // An empty reply from the server also marks no update as available, so later logic
                // does not act on old update data.
                UpdatePref.getInstance(context).saveIsUpdateAvailable("NO");
            }

        } catch (Exception e) {
            DTLog.e(TAG, "Exception in authentication, reason : "+e.getMessage());

        }
        return false;
    }

    @SuppressLint("MissingPermission")
    public static boolean registerWithServer(final Context context) {

        try{

            String cdsnNumber = UpdatePref.getInstance(context).getCdsnNumber();
            if(cdsnNumber == null || cdsnNumber.isEmpty()){
                cdsnNumber = Build.getSerial();
            }

            String pseudonymisedId = UpdatePref.getInstance(context).getPseudonymisedId();
            if(pseudonymisedId == null){
                getPidUsingSerial(context);
                pseudonymisedId = UpdatePref.getInstance(context).getPseudonymisedId();
            }
            DTLog.e(TAG, "registerWithServer called");



            String urlParameters = "stbModel="+ProjectConstants.MODEL
                    +"&stbMake="+URLEncoder.encode(Build.MANUFACTURER, "UTF-8")+"&serialNumber="+URLEncoder.encode(pseudonymisedId, "UTF-8")
                    +"&category="+URLEncoder.encode(ProjectConstants.FIRMWARE_UPDATE, "UTF-8");
            DTLog.i(TAG, "registerWithServer: urlParameters ...... : "+urlParameters);

            String responseString = HttpPoster.post(urlParameters,UpdatePref.getInstance(context).getSeverIP(),"/application/register",Utility.addBearerToken(context));
            DTLog.i(TAG, "registerWithServer: responseString ...... : "+responseString);

            if(responseString != null) {

                Gson gsonObj = new Gson();
                RegistrationResponse registrationResponse = gsonObj.fromJson(responseString,RegistrationResponse.class);
                if(registrationResponse != null){

                    DTLog.i(TAG, registrationResponse.toString());
                    DTLog.e(TAG, "response code "+registrationResponse.getStatusCode());

                    // The status code is compared with equals here, unlike the integer 200 check
                    // in authentication, so it must match the constant's type and value exactly.
                    if(registrationResponse.getStatusCode().equals(ProjectConstants.SUCCESS_RESPONSE_CODE)){

                        DTLog.e(TAG, "STB registration success...");

                        //send fcm token also

                        if(UpdatePref.getInstance(context).getFcmToken() != null) {
                            DTLog.e(TAG, "So sending fcm token");
                            // The token upload's result is ignored; registration reports success
                            // even if sending the FCM token fails.
                            sendFcmTokenToServer(context, UpdatePref.getInstance(context).getFcmToken());
                        }else {
                            DTLog.e(TAG, "fcm token is null");
                        }

                        return true;
                    }else{

                        DTLog.e(TAG, "STB registration failed : "+registrationResponse.getStatusMessage());
                    }
                }
            }else {
                DTLog.e(TAG, "Registration response: >> is null");
                UpdatePref.getInstance(context).saveIsUpdateAvailable("NO");
            }

        } catch (Exception e) {
            DTLog.e(TAG, "Exception in registration, reason : "+e.getMessage());
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    public static boolean sendFcmTokenToServer(final Context context, final String token) {
        try{
            currentToken = token;
            DTLog.i(TAG, "Token-->"+token);
            String cdsnNumber = UpdatePref.getInstance(context).getCdsnNumber();
            if(cdsnNumber == null || cdsnNumber.isEmpty()){
                cdsnNumber = Build.getSerial();
            }

            String pseudonymisedId = UpdatePref.getInstance(context).getPseudonymisedId();
            // Without a pid, one is requested first, and the token is sent only once it arrives.
            if(pseudonymisedId == null){
                return getPidUsingSerial(context) && sendFCMTokenToServerWithToken(context, token, UpdatePref.getInstance(context).getPseudonymisedId());
            }else {
                return sendFCMTokenToServerWithToken(context, token, pseudonymisedId);
            }
        } catch (Exception e) {
            DTLog.e(TAG, "Exception in sending FCM token, reason : "+e.getMessage());
            return false;
        }
    }

    public static boolean getPidUsingSerial(final Context context) {

        try {

            DTLog.e(TAG, "Pseudonymisation api called");

            // The raw hardware serial is sent only to the pseudonymisation endpoint; the other
            // requests send the pid it returns.
            String serial = Build.getSerial();
            String urlParameters = "serialNumber=" + URLEncoder.encode(serial, "UTF-8") +
                    "&tenantId=" + UpdatePref.getInstance(context).getTenantId();

            DTLog.i(TAG, "Pseudonymisation: urlParameters ...... : "+urlParameters);

            // The pid service has its own base URL from preferences, separate from the server IP
            // used by the other calls.
            String responseString = HttpPoster.post(urlParameters,UpdatePref.getInstance(context).getPidUrl(),"dpms/device/pid",null);
            DTLog.i(TAG, "Pseudonymisation: responseString ...... : "+responseString);
            if(responseString != null) {

                Gson gsonObj = new Gson();
                // If Gson yields null for an empty body, getPid throws a NullPointerException. The
                // catch then returns false without rescheduling a retry.
                PidResponse pidResponse = gsonObj.fromJson(responseString,PidResponse.class);

                // Whatever getPid returns is stored, so a reply without a pid field saves null and
                // the next caller requests a pid again.
                UpdatePref.getInstance(context).savePseudonymisedId(pidResponse.getPid());
                DTLog.e(TAG, pidResponse.toString());
                DTLog.e(TAG, "pId: " + pidResponse.getPid());
                return true;
            }else {
                DTLog.e(TAG, "pId not available, so scheduling another call in 30min");
                UpdatePref.getInstance(context).saveIsUpdateAvailable("NO");

                Handler handler = new Handler(Looper.getMainLooper());
                // A null response reschedules this same call 1800000 ms (30 × 60 × 1000, 30
                // minutes) later, timed on the main looper and run on its own thread, since the
                // request blocks. It keeps rescheduling itself until a response arrives.
                // Exceptions go to the catch and are not retried.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(() -> getPidUsingSerial(context)).start();
                    }
                }, 1800000);
            }
        } catch(Exception e) {
            DTLog.e(TAG, "Exception in PID, reason : "+e.getMessage());
        }
        return false;
    }

    /**
     * It has no catch around the HTTP call, so exceptions from HttpPoster or a non-JSON reply
     * propagate to the caller. Both callers shown wrap it in a try.
     */
    private static boolean sendFCMTokenToServerWithToken(final Context context, final String token,String pId) {
        DTLog.e(TAG, "sendFcmTokenToServer called");
        String urlParameters = "";
        try{
            urlParameters = "stbModel="+ProjectConstants.MODEL
                    +"&stbMake="+ URLEncoder.encode(Build.MANUFACTURER, "UTF-8")+"&serialNumber="+URLEncoder.encode(pId, "UTF-8")
                    +"&category="+URLEncoder.encode(ProjectConstants.FIRMWARE_UPDATE, "UTF-8")
                    +"&fcmToken="+URLEncoder.encode(token, "UTF-8");

        }catch (UnsupportedEncodingException e){
            DTLog.e(TAG, "sendFCMTokenToServerWithToken Exception , reason : "+e.getMessage());
            return false;
        }

        DTLog.i(TAG, "sensFcmTokenToServer: urlParameters ...... : "+urlParameters);
        String responseString = HttpPoster.post(urlParameters, UpdatePref.getInstance(context).getSeverIP(), "/application/updatefcmtoken",addBearerToken(context));
        DTLog.i(TAG, "sendFcmTokenToServer: responseString ...... : "+responseString);
        if(responseString != null) {

            Gson gsonObj = new Gson();
            // The token reply is parsed as AnalyticsEntry, so only its status code and message are
            // used; success again means equality with the project success code.
            AnalyticsEntry analyticsResponse = gsonObj.fromJson(responseString,AnalyticsEntry.class);
            if(analyticsResponse != null){

                DTLog.i(TAG, analyticsResponse.toString());
                DTLog.e(TAG, "response code "+analyticsResponse.getStatusCode());

                if(analyticsResponse.getStatusCode().equals(ProjectConstants.SUCCESS_RESPONSE_CODE)){

                    DTLog.e(TAG, "FCM token sent to server");
                    return true;
                }else{
                    DTLog.e(TAG, "FCM token could not be sent to server"+analyticsResponse.getStatusMessage());
                }

            }
        }else {
            DTLog.e(TAG, "Update FCM response: >> is null");
            UpdatePref.getInstance(context).saveIsUpdateAvailable("NO");
        }
        return false;
    }



        /**
         * The action is chosen from the own-push flag before that flag is cleared below, so the
         * broadcast still goes to the listener of the session that is ending.
         */
        public static void sendBroadcastReceived(final Context context, String status, String reason, String firmwareVersion, boolean isFCMReceived,String UUID) {


        Intent intent = new Intent();
        intent.setAction(UpdatePref.getInstance(context).getIsOwnPushUpdateInProgress() ? "com.tataelxsi.icx.upgradeNotificationStatus" : "com.tataelxsi.icx.upgradeStatus");
        intent.putExtra("Status", status);
        // For a non-FCM update, the stored session UUID is sent and the argument is ignored; for
        // an FCM update, the argument is used.
        intent.putExtra("UUID", !isFCMReceived ? UpdatePref.getInstance(context).getUUID() : UUID);
        intent.putExtra("Type", "Firmware");
        intent.putExtra("Version", firmwareVersion);
        DTLog.e(TAG, "Broadcast sent with "+status+" status!!!!Uuid: "+UpdatePref.getInstance(context).getUUID());

        // Any status other than "Accepted" counts as terminal: it carries a reason and, for
        // non-FCM sessions, clears the stored UUID and the notification and own-push flags. A
        // rejection therefore ends the current session.
        if(!status.equals("Accepted")){
            intent.putExtra("Reason", reason);
            if(!isFCMReceived){
                UpdatePref.getInstance(context).saveUUID(null);
                UpdatePref.getInstance(context).saveCalledByNotification(false);
                UpdatePref.getInstance(context).saveIsOwnPushUpdateInProgress(false);
            }
        }

        // Only receivers holding the named permission get this broadcast.
        context.sendBroadcast(intent, "com.firmware.updater.OTA_BROADCAST_PERMISSION");
    }


    public static void sendIsFWUpdateBCToHookEnd(final Context context,boolean isUpdateAvailable) {
        DTLog.e(TAG, "sendBroadcastToHookEnd called:reached : "+isUpdateAvailable);

        Intent intent = new Intent();
        intent.setAction("com.firmware.update.FIRMWARE_UPGRADE");
        intent.putExtra("packageName", "com.firmware.update");
        intent.putExtra("is_fw_update_available", isUpdateAvailable);
        // The explicit component delivers the intent only to that receiver class in that package,
        // whatever the action string.
        intent.setComponent(new ComponentName("com.dt.onetv.hook", "com.dt.onetv.hook.FirmwareUpgradeReceiver"));
        context.sendBroadcast(intent);

        DTLog.e(TAG, "sendBroadcastToHookEnd called: isUpdateAvailable : "+isUpdateAvailable);

    }


    /**
     * The intent has no component and no permission, so any app registered for this action
     * receives it. The flag is sent under the extra key "stop_firmware_updater_upgrade".
     */
    public static void sendSafeToUpgradeBroadcastToAppsUpdater(final Context context, boolean isSafeToUpgrade){

        Intent intent = new Intent();
        intent.setAction("com.tataelxsi.icx.upgradeFirmware");
        intent.putExtra("stop_firmware_updater_upgrade", isSafeToUpgrade);
        intent.putExtra("Type", "None");
        context.sendBroadcast(intent);
    }

    public static void sendSafeToUpgradeBroadcast(final Context context, boolean isSafeToUpgrade){

        Intent intent = new Intent();
        // Targets one receiver class directly, like the hook broadcast; the same boolean goes
        // under the same extra key as the implicit variant.
        intent.setComponent(new ComponentName("com.dt.dmsapps.updater", "com.dt.dmsapps.updater.receivers.HookControlReceiver"));
        intent.setAction("com.firmware.update.stopFirmwareUpdaterUpgrade");
        intent.putExtra("stop_firmware_updater_upgrade", isSafeToUpgrade);
        DTLog.e(TAG, "sending is safe to Firmware Updater upgrade");
        context.sendBroadcast(intent);
    }


    /**
     * Auth type 0 picks the plain access key from authentication; any other value picks the
     * encrypted key. Example: a stored auth type of 1 returns getEncryptedKey().
     */
    public static String addBearerToken(Context context){
        int authType = UpdatePref.getInstance(context).getAuthType();
        return authType == 0 ? UpdatePref.getInstance(context).getAccessKey()
                             : UpdatePref.getInstance(context).getEncryptedKey();
    }


    /**
     * Returns true only when all three inputs are non-null, today's day number occurs in
     * maintenanceDays, and the clock is inside the window. A parse error in the times is caught
     * and counts as not maintenance.
     */
    public static boolean isMaintenancePeriod(String maintenanceDays,String maintenanceStartTime,String maintenanceEndTime){
        boolean isMaintenancePeriod;
        if(maintenanceDays != null && maintenanceStartTime != null && maintenanceEndTime != null) {
            try {
                // The day check is a substring test on the string from getDay. Example: with days
                // "2,3,4" on a Tuesday, getDay returns "3", which is contained, so the time window
                // is checked next.
                if (maintenanceDays.contains(getDay()) && isCurrentTimeWithinInterval(maintenanceStartTime, maintenanceEndTime)) {
                    DTLog.e(TAG, "it is maintenance period");
                    isMaintenancePeriod = true;
                } else {
                    isMaintenancePeriod = false;
                    DTLog.e(TAG, "it is not maintenance period");
                }
            } catch(Exception e){
                    isMaintenancePeriod = false;
                    DTLog.e(TAG, "Exception in isMaintenancePeriod: "+e.getMessage());
            }

        } else {

            isMaintenancePeriod = false;
            DTLog.e(TAG, "Maintenance data is null");

        }
        return isMaintenancePeriod;
    }

    /**
     * Start and end must be "HH:mm:ss" strings, because each is appended to today's yyyyMMdd
     * prefix and parsed with the combined pattern.
     */
    public static boolean isCurrentTimeWithinInterval(String startTime, String endTime) throws ParseException {
        DateFormat srcDf = new SimpleDateFormat("yyyyMMddHH:mm:ss", Locale.getDefault());
        Date currentTime = Calendar.getInstance( ).getTime();

        String currentDate = srcDf.format(currentTime);      //To format Date object in desired format
        currentDate = currentDate.substring(0, 8);           //keep only the yyyyMMdd part, the times are appended to it below

        final Date start = srcDf.parse(currentDate+startTime);
        final Date end = srcDf.parse(currentDate+endTime);

        DTLog.e(TAG, "current time: "+currentTime);
        DTLog.e(TAG, "start time: "+start);
        DTLog.e(TAG, "end time: "+end);

        // A window that crosses midnight, such as "23:00:00" to "01:00:00", parses with end before
        // start and always returns false.
        if(end.before(start)) {
            DTLog.e(TAG, "endtime is earlier than starttime");
            return false;
        }else if (currentTime.after(start) && currentTime.before(end)) {
            DTLog.e(TAG, "current time is in range");
            return true;
        }else {
            DTLog.e(TAG, "current time is not in range");
            return false;
        }
    }

    /**
     * Returns false when there is no active network. Otherwise it requires the network to be
     * connected-or-connecting, available and connected, which together reduce to available and
     * connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null) {
            return(networkInfo.isConnectedOrConnecting() && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected());
        }
        return false;
    }

    /**
     * Only logs; a status outside the five DownloadManager values produces no log line.
     */
    public static void displayStatus(int status) {
        switch (status){
            case DownloadManager.STATUS_PENDING:
                DTLog.e(TAG, "STATUS_PENDING");
                break;
            case DownloadManager.STATUS_RUNNING:
                DTLog.e(TAG, "STATUS_RUNNING");
                break;
            case DownloadManager.STATUS_PAUSED:
                DTLog.e(TAG, "STATUS_PAUSED");
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                DTLog.e(TAG, "STATUS_SUCCESSFUL");
                break;
            case DownloadManager.STATUS_FAILED:
                DTLog.e(TAG, "STATUS_FAILED");
                break;
        }
    }
    /**
     * One switch can hold both reason families because DownloadManager's paused codes and error
     * codes use separate numeric values. Any other value is logged raw by the default branch.
     */
    public static void displayReason(int reason) {
        switch (reason){
            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                DTLog.e(TAG, "PAUSED_WAITING_TO_RETRY");
                break;
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                DTLog.e(TAG, "PAUSED_WAITING_FOR_NETWORK");
                break;
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                DTLog.e(TAG, "PAUSED_QUEUED_FOR_WIFI");
                break;
            case DownloadManager.PAUSED_UNKNOWN:
                DTLog.e(TAG, "PAUSED_UNKNOWN");
                break;

            case DownloadManager.ERROR_FILE_ERROR:
                DTLog.e(TAG, "ERROR_FILE_ERROR");
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                DTLog.e(TAG, "ERROR_UNHANDLED_HTTP_CODE");
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                DTLog.e(TAG, "ERROR_HTTP_DATA_ERROR");
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                DTLog.e(TAG, "ERROR_TOO_MANY_REDIRECTS");
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                DTLog.e(TAG, "ERROR_INSUFFICIENT_SPACE");
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                DTLog.e(TAG, "ERROR_DEVICE_NOT_FOUND - no external storage");
                break;
            case DownloadManager.ERROR_CANNOT_RESUME:
                DTLog.e(TAG, "ERROR_CANNOT_RESUME");
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                DTLog.e(TAG, "ERROR_FILE_ALREADY_EXISTS");
                break;

            default:
                DTLog.e(TAG, "Default case value "+reason);
                break;
        }
    }

    // Returns the Calendar day-of-week number (Sunday = 1) as a string, "0" if unknown
    public static String getDay(){
        // Starts at "0", so the string stays "0" only if the day number matches no Calendar
        // constant.
        String today = "0";
        int d = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        switch (d) {
            case Calendar.MONDAY:
                // Each branch returns Calendar's own number as text. Example: a Wednesday gives
                // Calendar.WEDNESDAY, which is 4, so the method returns "4".
                today = String.valueOf(Calendar.MONDAY);
                DTLog.e(TAG, "today"+today);
                break;
            case Calendar.TUESDAY:
                today = String.valueOf(Calendar.TUESDAY);
                DTLog.e(TAG, "today"+today);
                break;
            case Calendar.WEDNESDAY:
                today = String.valueOf(Calendar.WEDNESDAY);
                DTLog.e(TAG, "today"+today);
                break;
            case Calendar.THURSDAY:
                today = String.valueOf(Calendar.THURSDAY);
                DTLog.e(TAG, "today"+today);
                break;
            case Calendar.FRIDAY:
                today = String.valueOf(Calendar.FRIDAY);
                DTLog.e(TAG, "today"+today);
                break;
            case Calendar.SATURDAY:
                today = String.valueOf(Calendar.SATURDAY);
                DTLog.e(TAG, "today"+today);
                break;
            case Calendar.SUNDAY:
                today = String.valueOf(Calendar.SUNDAY);
                DTLog.e(TAG, "today"+today);
                break;
                default: DTLog.e(TAG, "Invalid day today: "+today);
        }
        return today;
    }

    public static Date getCurrentDate(long longTimeStampDate) {
        // Treats the argument as milliseconds since the epoch; the name does not mean it reads the
        // clock.
        return new Date(longTimeStampDate);
    }

    public static String getApplicationVersion(final Context context, final String packageName) {


        PackageManager manager = context.getPackageManager();
        String mApplicationVersion = null;
        try {

            // Flag 0 requests no extra package details; only versionName is read.
            mApplicationVersion = manager.getPackageInfo(packageName, 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed is logged, and the method returns null.
            DTLog.e(TAG, e.getMessage());

        }

        return mApplicationVersion;
    }
}
