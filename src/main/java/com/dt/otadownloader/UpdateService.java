/*
 * Runs a foreground service that asks a server for newer firmware, streams it into the platform
 * UpdateEngine and reports progress to a bound listener, by broadcast and as server analytics.
 * Start commands, the periodic timer and the receivers mostly end in checkUpdate, which runs on a
 * single-thread executor and passes an accepted offer to checkOptionalOrMandatory, downloadUpdate
 * and performABUpdate. UpdateEngineCallbackImpl then applies the payload on IDLE, stores progress
 * in updateMapNew and the database, and asks for a reboot or resets. state and
 * newUpdateVersionString mark work in flight, and onCreate must run first since it creates the
 * handlers, threads and helpers.
 */
package com.dt.otadownloader;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ServiceSpecificException;
import android.os.SystemClock;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.analytics.AnalyticsDbHelper;
import app.analytics.AnalyticsEntry;
import app.network.AnalyticsIdHelper;
import app.network.HttpPoster;
import app.network.PostingThread;
import update.CheckUpdateResponse;
import update.FirmwareDetailsModel;
import update.FirmwareInfo;
import update.UpdateDbHelper;
import update.UpdatePojo;

import com.dt.otadownloader.constants.ProjectConstants;
import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.util.UpdatePref;
import com.dt.otadownloader.util.Utility;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * All update state lives in instance fields of this service. Bound clients reach the instance
 * through MyBinder and register an UpdateNotificationListener, whose callbacks are always posted
 * to the main looper. Most work runs elsewhere: the single-thread executor handles checks, resets
 * and engine status bookkeeping, and separate HandlerThreads serve the periodic check, analytics
 * and the content observer. Code running on different threads therefore reads and writes the same
 * fields, such as state and newUpdateVersionString.
 */
public class UpdateService extends Service {

    public static final String TAG = "UpdateServiceABUpdate";
    public static final String IS_HOOK_END_CALLED = "is_hook_end_called";

    private static final String ANALYTICS_HANDLER_THRAED_NAME = "AnalyticsHandlerThread";
    private static final String PERIODIC_CHECK_HANDLER_THREAD = "PriodicCheckHandlerThread";
    private static final String CDSN_HANDLER_THREAD_NAME = "CDSNHandler";

    /**
     * The first two are implicit activity actions, started by launchSoftwareUpdateScreen and
     * launchSoftwareUpdateScreenForReboot. The third is the action of the explicit broadcast that
     * sendFWDetailsToLauncher sends to a fixed receiver component.
     */
    private static final String DOWNLOAD_CONFIRMATION_ACTION = "com.firmware.update.Confirmation.CHECK_UPDATE";
    private static final String REBOOT_CONFIRMATION_ACTION = "com.firmware.update.RebootConfirmationActivity.REBOOT_CONFIRMATION";
    private static final String FW_DETAILS_TO_LAUNCHER_ACTION = "net.mbcplus.tv.presentation.receivers.FirmwareReceiver.FIRMWARE_DETAILS";

    /**
     * One id is used both to post the notification and to pass it to startForeground. The
     * foreground notification therefore replaces the posted one rather than adding a second entry.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "firmwareUpdateChannelId";
    private static final int NOTIFICATION_ID = 1000;
    /**
     * This marker is saved as the version string when the engine reports that an update is already
     * applied. After the next start, onCreate treats it like a saved version that matches the
     * installed one and clears the pending state.
     */
    private static final String SPECIAL_SCENARIO_CHECK_UPDATE = "special_scenario_check_update";
    /**
     * EMPTY is null, not an empty string. Assigning it to newUpdateVersionString clears the field,
     * so checkUpdate's busy test and setListener then see no update in flight.
     */
    private static final String EMPTY = null;
    private static final String IS_UPDATE_AVAILABLE = "is_update_available";
    private static final String POP_UP_MSG = "pop_up_msg";
    /**
     * The executor gets one worker thread. Tasks queued by checkUpdate, setToInitialstate,
     * ignoreDownload and onStatusUpdate therefore never overlap each other, and they run in the
     * order they were submitted.
     */
    private static final int MAXIMUM_NUMBER_OF_THREADS = 1;

    /**
     * Both connectivity receivers use this action. It is registered at runtime by
     * registeringNetworkCallback and by registerOrUnregisterNetworkConnectivityChangeReceiver.
     */
    private final String NETWORK_CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    private boolean isStandBy;
    /**
     * Holds the last analytics state sent from onPayloadApplicationComplete, so a repeated error
     * state is not sent twice. performABUpdate resets it to "-1", which lets each new attempt
     * report once.
     */
    private String prevState = "-1";
    /**
     * Holds the request type from the most recent onStartCommand. checkUpdate and
     * checkOptionalOrMandatory read it to treat FCM_REQUEST and STANDBY_FW_UPDATE_REQUEST
     * differently. It is set back to -1 after an optional FCM_REQUEST update is skipped.
     */
    private int type = -1;
    private IBinder binder = new MyBinder();
    /**
     * These hold the window from the three-AM broadcast. startTime and endTime are compared with
     * Calendar.HOUR_OF_DAY, so they are hours of the day. The window only counts while enable is
     * true. All three keep their defaults (false, 0, 0) until the first such broadcast arrives.
     */
    private boolean enable;
    private int startTime;
    private int endTime;

    private Handler cdsnObserverHandler;
    private Gson gsonObject;
    /**
     * These flags let onDestroy unregister only the receivers that were actually registered.
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private boolean ownNotificationReceiverRegistered = false;
    private boolean threeAmReceiverRegistred = false;
    /**
     * As UpdateEngineCallback is abstract class, We need to create
     * implementation class.
     */
    private UpdateEngineCallbackImpl mUpdateEngineCallback;
    private UpdateEngine mUpdateEngine;
    /**
     * Holds the version being offered, downloaded or waiting for a reboot, and is null when idle.
     * It is the key for updateMapNew and for the database rows. A non-null value on its own makes
     * checkUpdate treat the service as busy.
     */
    private String newUpdateVersionString;
    /**
     * Set once by resumeDownloadAndCheckUpdateState, so the restore-and-check sequence runs only
     * once per service instance. A later START_REQUEST or BOOT_REQUEST on the same instance skips
     * it.
     */
    private boolean isThisServiceRunning;
    private ExecutorService executor;
    private UpdateDbHelper dbHelperABUpdate;
    private UpdateNotificationListener listener;
    /**
     * Four key=value strings passed as the header array of UpdateEngine.applyPayload.
     * performABUpdate fills them from its arguments, and the IDLE branch of onStatusUpdate fills
     * them again from the stored UpdatePojo just before applying.
     */
    private String[] headerKeyValuePairs = new String[4];
    /**
     * Main-looper handler created in onCreate. Every listener callback is posted through it. It is
     * also the handler passed to UpdateEngine.bind, so engine callbacks are delivered on the main
     * thread.
     */
    private Handler handler;
    /**
     * Set in onCreate from Build.VERSION.INCREMENTAL. It is sent as currentVersion in the check
     * request and compared with the saved version string to detect a finished install.
     */
    private String currentVersionStringInstalled = "";
    private Handler analyticsUpdateHandler;
    /**
     * Started in onCreate. Every analytics database write and server post runs on this thread, in
     * the order posted.
     */
    private HandlerThread analyticsHandlerThread = new HandlerThread(ANALYTICS_HANDLER_THRAED_NAME);
    /**
     * One model object is reused for every message to the receiving component. Each sender sets a
     * scenario number before stamping the time and serialising the model with Gson: -1 after a
     * check offers a version, 0 when a download starts, 1 when the reboot screen opens and 2 after
     * a failed payload.
     */
    private FirmwareDetailsModel fwDetailsModel = new FirmwareDetailsModel();
    private String popupMsg;

    /**
     * CDSNObserver.onChange runs on this thread, so the serial lookup and any registration network
     * call it makes stay off the main thread.
     */
    private HandlerThread cdsnObserverHandlerThread = new HandlerThread(CDSN_HANDLER_THREAD_NAME);
    ContentObserver cdsnObserver;
    ContentResolver contentResolver;

    /**
     * Handler, HandlerThread and Runnable to schedule periodic check update.
     */
    private Handler periodicCheckHandler;
    /**
     * Runs periodicCheckRunnable. The runnable only queues work on the executor and reposts
     * itself, so network calls never block this thread.
     */
    private HandlerThread periodicCheckHandlerThread = new HandlerThread(PERIODIC_CHECK_HANDLER_THREAD);
    /**
     * Each run clears the boot flag and the FTI-process flag, queues a normal check and then
     * reposts itself using the stored pull frequency. Every scheduler calls removeCallbacks before
     * postDelayed, so at most one run stays pending. Whichever call schedules last decides when
     * the next run happens.
     */
    private Runnable periodicCheckRunnable = new Runnable() {
        @Override
        public void run() {

            DTLog.e(TAG, "periodicCheckRunnable: run called");

            // Cleared so that checkOptionalOrMandatory does not send the hook-end broadcast
            // reserved for boot requests.
            isBootRequest = false;

            UpdatePref.getInstance(getApplicationContext()).saveFTIProcess(false);

            checkUpdate(ProjectConstants.NORMAL_CHECK_UPDATE_FLAG);
            cancelOldAndSchedulePeriodicCheckTask();
        }
    };
    /**
     * In-memory UpdatePojo records keyed by version string, mirrored by rows in dbHelperABUpdate.
     * onCreate and resumeDownloadAndCheckUpdateState reload it from the database. The
     * status-update tasks change the stored objects in place. It is read on the main thread by
     * setListener and maintainBasedOnStatus, and written on the executor, which is why a
     * ConcurrentHashMap is used.
     */
    private ConcurrentHashMap<String, UpdatePojo> updateMapNew = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, String> downloadIdVsVersion = new ConcurrentHashMap<Long, String>();
    /**
     * These localised messages are filled by readValues in onCreate and handed to the listener
     * through notifyCheckUpdateFailed. They stay null until readValues has run.
     */
    private String noUpdateAvailableStr;
    private String serverDidntRespondErrorStr;
    private String noInternetStr;
    private String invalidStbStr;
    private String deviceBlacklistedStr;
    private String internalServerErrorStr;
    private String commonCheckUpdateErrStr;
    private String deviceNotScheduledStr;
    private String mandatoryParamsMissingStr;
    private String methodNotAllowedStr;
    private String invalidDataStr;
    private String registrationFailedStr;
    private String firmwareUpdaterUpgradeAvailable;
    private Resources resources;
    private AlarmManager alarm3AmUpdateManager;
    private PendingIntent update3AMPendingIntent;
    /**
     * True only while a BOOT_REQUEST is being handled, in which case checkOptionalOrMandatory
     * sends the hook-end broadcast with true. onStartCommand and the periodic runnable reset it.
     */
    private boolean isBootRequest;
    /**
     * Holds the service-level state. It is NORMAL_STATE when idle and CHECKING_STATE during a
     * check. Otherwise it holds the raw UpdateEngine status copied in onStatusUpdate or restored
     * from the database. checkUpdate only starts a new check when it is NORMAL_STATE.
     */
    private int state = ProjectConstants.NORMAL_STATE;
    private boolean isRegistrationSuccess;
    /**
     * Reassigned on the analytics thread each time the pending rows are read from the database.
     */
    List<AnalyticsEntry> analyticEntries = new ArrayList<>();
    /**
     * Created once during field initialisation and again in onCreate. The onCreate instance
     * replaces this one, and all later calls use it.
     */
    private AnalyticsDbHelper analyticsDbHelper = new AnalyticsDbHelper(this);
    /**
     * Tracks networkStateReceiverForAnalytics. That receiver stays registered while unsent
     * analytics remain, so that a connectivity change retries them.
     */
    private boolean isNetworkCallbackRegistered = false;

    /**
     * Any connectivity broadcast triggers a retry of every stored analytics entry. While offline,
     * sendAllPendingAnalytics returns without doing anything, so a disconnect broadcast costs only
     * the network test.
     */
    BroadcastReceiver networkStateReceiverForAnalytics = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DTLog.e(TAG, "onReceive: called for networkStateReceiverForAnalytics");
            sendAllPendingAnalytics();
        }
    };

    private AlarmManager alarmManager;

    private String senderID;
    /**
     * Registered after a check fails because there is no network. When a broadcast finds the
     * network connected, it waits 2000 ms, unregisters itself and lets scheduleOrCallCheckUpdate
     * choose between checking now and rescheduling. onReceive runs on the main thread, so the new
     * Handler() posts to the main looper. While still offline it only tells the listener.
     */
    BroadcastReceiver networkConnectivityChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (isNetworkAvailable()) {
                // NO NEED TO REGISTER ANY LONGER
                DTLog.e(TAG, "Network reconnected...");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        registerOrUnregisterNetworkConnectivityChangeReceiver(false);
                        scheduleOrCallCheckUpdate();
                    }
                }, 2000L);

            } else {
                notifyThatThereIsNoInternetConnectivity();
            }
        }
    };

    /**
     * Keeps registerOrUnregisterNetworkConnectivityChangeReceiver idempotent. Repeated failures
     * register the receiver once, and a second unregister is skipped.
     */
    private boolean netWorkConnectivityChangeReceiverRegistered;

    /**
     * Copies the window from the broadcast extras into enable, startTime and endTime. A broadcast
     * without the extras sets enable to false and both hours to 0, which disables the window in
     * checkOptionalOrMandatory.
     */
    private BroadcastReceiver threeAmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("net.mbcplus.tv.intent.action.OTA_3AM".equals(intent.getAction())) {

                DTLog.e(TAG, "three am broadcast received");
                enable = intent.getBooleanExtra("ota_3am",
                        false);

                startTime = intent.getIntExtra(
                        "ota_3am_window_start", 0);

                endTime = intent.getIntExtra("ota_3am_window_end",
                        0);

            }
        }
    };

    /**
     * This will send service to foreground, so that it will not get killed by
     * System
     */
    private void startServiceInForeground() {

        // createNotificationChannel can be called with an id that already exists; it then only
        // updates the name and description and keeps the user's settings. Creating the channel on
        // every onCreate is therefore acceptable. The channel must exist before notifications
        // posted to its id are shown.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "FirmwareUpdateChannel", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);

        Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(ResourceIds.ICON_RES_ID)
                .setContentTitle(getString(StringIds.NOTIFICATION_TITLE));

        // TvExtender marks the notification for display on TV devices.
        Notification.TvExtender tvExtender = new Notification.TvExtender();
        notificationBuilder.extend(tvExtender);

        Notification n = notificationBuilder.build();

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID, n);

        DTLog.e(TAG, "Starting service in the foreground...");
        // A service started with startForegroundService must call startForeground within the
        // platform's time limit, or the system stops it. This is why onCreate calls this method
        // first.
        startForeground(NOTIFICATION_ID, n);

    }

    /**
     * Acts only on upgrade notifications whose Type extra is Firmware. It always sets the
     * own-push-in-progress flag. If a notification-driven request is already active, it answers
     * with a Rejected broadcast carrying the UUID. Otherwise it saves the UUID and starts this
     * service with OWN_REQUEST, whose onStartCommand branch marks the request as
     * notification-driven and queues a check.
     */
    private BroadcastReceiver ownNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            DTLog.e("OwnNotificationReceiver", "Data Received for Firmware update from own push notification in BroadcastReceiver");
            String action = intent.getAction();
            String type = intent.getStringExtra("Type");

            if (action.equals("com.tataelxsi.icx.upgradeNotification") && type.equals("Firmware")) {

                UpdatePref.getInstance(context).saveIsOwnPushUpdateInProgress(true);

                DTLog.e("OwnNotificationReceiver", "upgradeFirmware Received from own push notification in BroadcastReceiverUuid: " + intent.getStringExtra("UUID"));
                if (UpdatePref.getInstance(context).isCalledByNotification()) {
                    DTLog.e("OwnNotificationReceiver", "Broadcast sent with REJECTED status from UpdateBroadcastReceiver!!!!");
                    Utility.sendBroadcastReceived(context, "Rejected", "Download in progress", null, true, intent.getStringExtra("UUID"));
                } else {
                    UpdatePref.getInstance(context).saveUUID(intent.getStringExtra("UUID"));
                    Intent serviceIntent = new Intent(context, UpdateService.class);
                    serviceIntent.putExtra(ProjectConstants.REQUEST_KEY, ProjectConstants.OWN_REQUEST);
                    context.startForegroundService(serviceIntent);
                }
            }
        }
    };

    /**
     * Reads the CDSN from the content provider for logging and returns the device serial.
     */
    @SuppressLint("MissingPermission")
    public static String fetchCDSN(Context context) {

        // The provider query only feeds the log line; the returned value always comes from
        // Build.getSerial(). The cursor is closed in finally, even when reading the _value column
        // throws.
        DTLog.e(TAG, "fetching CDSN...");
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            String message;
            if (resolver != null) {
                cursor = resolver.query(ProjectConstants.URI_CDSN, null, null, null, null);
                if (cursor != null) {
                    // The result of moveToFirst is not checked. On an empty cursor getString
                    // throws, and the catch below logs the exception.
                    cursor.moveToFirst();
                    message = "cdsn from cursor : " + cursor.getString(cursor.getColumnIndex("_value"));
                } else {
                    message = "fetchCDSN: cursor is null";
                }
            } else {
                message = "Content resolver is null";
            }
            DTLog.e(TAG, message);
        } catch (Exception e) {
            DTLog.e(TAG, "Exception while fetching CDSN !!!" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Build.getSerial();
    }

    /**
     * Every call builds the same broadcast intent to RebootDeviceAlarmReceiver, with a fixed
     * action and request code 0. The intents are therefore equal under Intent.filterEquals, which
     * is what lets removeScheduledAlarms cancel an alarm set by an earlier call.
     * FLAG_CANCEL_CURRENT replaces any existing PendingIntent with a new one. Android 12 and later
     * require a mutability flag such as FLAG_IMMUTABLE on every PendingIntent.
     */
    private PendingIntent getPendingIntentForRebootConfirmation() {

        Intent intent = new Intent(getApplicationContext(),
                RebootDeviceAlarmReceiver.class);

        intent.setAction("com.DT.otadownloader.reboot.RECEIVE");

        return PendingIntent
                .getBroadcast(
                        getApplicationContext(),
                        0,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Does nothing until onCreate has set alarmManager. AlarmManager.cancel matches on the intent,
     * so one call removes the alarm whichever call set it.
     */
    public void removeScheduledAlarms() {

        if (alarmManager != null) {
            alarmManager.cancel(getPendingIntentForRebootConfirmation());
        }
    }

    /**
     * Replaces any pending reboot-confirmation alarm with one set for wall-clock time now plus
     * delay milliseconds; for example, a delay of 600000 fires ten minutes later. AlarmManager.RTC
     * does not wake the device, so an alarm that comes due during sleep is delivered at the next
     * wake.
     */
    public void setAlarmForRebootConfirmation(int delay) {

        if (alarmManager != null) {
            removeScheduledAlarms();
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay,
                    getPendingIntentForRebootConfirmation());
        }
    }

    /**
     * Function to notify that new update is installed and the device needs a reboot.
     * In standby mode the device is rebooted directly.
     *
     * @param version version which is installed and needs a reboot
     */
    private void notifyRebootDevice(boolean onlyThisScreen, String version, String message, boolean isFromWaterMark) {

        // In standby the device reboots at once without asking. Otherwise the decision is posted
        // to the main thread. Outside the FTI flow, a registered listener gets needReboot, and
        // with no listener the reboot screen activity is launched. In the FTI flow the
        // update-available flag is set to NO and the device reboots, with or without a listener.
        if (UpdatePref.getInstance(getApplicationContext()).isSTBStandby()) {

            rebootNow();

        } else {

            popupMsg = message;

            handler.post(new Runnable() {

                @Override
                public void run() {

                    if (listener != null) {
                        if (!UpdatePref.getInstance(getApplicationContext()).isFTIFlow()) {
                            listener.needReboot(onlyThisScreen, version, message,
                                    isFromWaterMark);
                        } else {
                            UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");
                            rebootNow();
                        }
                    } else {
                        DTLog.e(TAG, "notifyRebootDevice : listener is null");
                        if (!UpdatePref.getInstance(getApplicationContext()).isFTIFlow()) {
                            launchSoftwareUpdateScreenForReboot();
                        } else {
                            UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");
                            rebootNow();
                        }
                    }
                }
            });
        }
    }

    /**
     * Pops up Reboot screen activity
     */
    public void launchSoftwareUpdateScreenForReboot() {

        // First cancels the pending reboot-confirmation alarm, because the screen is shown now.
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context.
        // REORDER_TO_FRONT brings an existing instance of the activity forward instead of stacking
        // a new one. Afterwards scenario 1 is sent to the receiving component.
        DTLog.e(TAG, "launchSoftwareUpdateScreenForReboot called");

        removeScheduledAlarms();

        Intent intent = new Intent();

        intent.setAction(REBOOT_CONFIRMATION_ACTION);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra("version", newUpdateVersionString);

        getApplicationContext().startActivity(intent);

        fwDetailsModel.setScenario(1);
        fwDetailsModel.stampTime();
        String objectStr = gsonObject.toJson(fwDetailsModel);

        DTLog.d(TAG, "FW reboot scenario to launcher app");
        sendFWDetailsToLauncher(objectStr);
    }

    /**
     * Function to notify that there is no new update
     */
    private void notifyThatThereIsNoUpdate() {

        // Posts noUpdate to the listener and clears the FTI-process flag. It then sends the
        // hook-end broadcast with false through Utility.sendIsFWUpdateBCToHookEnd. checkUpdate
        // calls it only after state is back at NORMAL_STATE.
        DTLog.e(TAG, "notifyThatThereIsNoUpdate");
        // Notify listeners that now there is no update
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (listener != null) {
                    listener.noUpdate();
                }
            }
        });

        if (!UpdatePref.getInstance(getApplicationContext()).isFTIFlow()) {
            DTLog.e(TAG, "Not FTI flow. So clearing Apps Updater flag");
        }

        DTLog.e(TAG, "There is no Firmware upgrade available. So checking for self upgrade");
        UpdatePref.getInstance(getApplicationContext()).saveFTIProcess(false);
        Utility.sendIsFWUpdateBCToHookEnd(getApplicationContext(), false);
    }

    /**
     * Function to notify that there is no internet connectivity
     */
    private void notifyThatThereIsNoInternetConnectivity() {

        // Like every notify method here, this posts to the main looper and drops the event when no
        // listener is registered. Nothing is kept for a listener that registers later; setListener
        // only replays the current update state.
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (listener != null) {
                    listener.noInternetAvailable();
                }
            }
        });

    }

    /**
     * Function to notify that check update is in progress
     */
    private void notifyListenersThatIamChecking() {

        // Sent after the access key has been checked and before registration. The listener
        // therefore shows checking while registration and the server request run.
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (listener != null) {
                    listener.checking();
                }
            }
        });

    }

    /**
     * To notify that, Checkupdate has been failed
     *
     * @param message
     */
    private void notifyCheckUpdateFailed(final String message) {

        // message is one of the localised strings loaded by readValues. Every failure branch of
        // checkUpdate sets state back to NORMAL_STATE before calling this.
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (listener != null) {
                    listener.checkUpdateFailed(message);
                }
            }
        });

    }

    /**
     * Called after a new serial number has been saved, from CDSNObserver and from registerSTB.
     */
    private void notifyCDSNavailable() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                if (listener != null) {
                    listener.CDSNavailable();
                }
            }
        });
    }

    /**
     * Called only for updates that are not optional. Outside the FTI flow the listener gets
     * updateAvailable. In the FTI flow nothing is posted, because downloadUpdate is called right
     * after.
     */
    private void notifyThatNewUpdateHasArrived(final String version) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                if (listener != null) {
                    if (!UpdatePref.getInstance(getApplicationContext()).isFTIFlow()) {
                        listener.updateAvailable(version);
                    } else {
                        // In the FTI flow the listener is not told. checkOptionalOrMandatory
                        // starts the download.
                    }
                }
            }
        });
    }

    /**
     * FINALIZING reports pass 100. DOWNLOADING reports pass the stored percentage, with
     * isIndeterminate true while that percentage is exactly 0.
     */
    private void notifyProgressUpdate(String version, float percentage, boolean isIndeterminate) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                if (listener != null) {
                    listener.updateABProgress(version, percentage, isIndeterminate);
                }
            }
        });

    }

    /**
     * Initialize all streings thru context
     *
     * @param context
     */
    private void readValues(Context context) {

        // Must run before any check reports a failure, because notifyCheckUpdateFailed passes
        // these fields and they stay null until loaded. onCreate calls it once, and context()
        // allows a reload.
        resources = context.getResources();

        serverDidntRespondErrorStr = resources.getString(StringIds.SERVER_DIDNT_RESPOND);
        noInternetStr = resources.getString(StringIds.NO_INTERNET);
        invalidStbStr = resources.getString(StringIds.INVALID_STB);
        deviceBlacklistedStr = resources.getString(StringIds.DEVICE_BLACKLISTED);
        internalServerErrorStr = resources.getString(StringIds.INTERNAL_SERVER_ERROR);
        deviceNotScheduledStr = resources.getString(StringIds.DEVICE_NOT_SCHEDULED);
        mandatoryParamsMissingStr = resources.getString(StringIds.MANDATORY_PARAMS_MISSING);
        methodNotAllowedStr = resources.getString(StringIds.METHOD_NOT_ALLOWED);
        invalidDataStr = resources.getString(StringIds.INVALID_DATA);
        commonCheckUpdateErrStr = resources.getString(StringIds.COMMON_CHECK_UPDATE_ERROR);
        registrationFailedStr = resources.getString(StringIds.REGISTRATION_FAILED);
        firmwareUpdaterUpgradeAvailable = resources.getString(StringIds.FIRMWARE_UPDATER_UPGRADE_AVAILABLE);
    }

    /*
     * Analytics are saved in a database before they are sent to the server,
     * so that they are not lost when there is no internet.
     * */

    private class UpdateEngineCallbackImpl extends UpdateEngineCallback {

        /**
         * UpdateEngine calls this on the handler given to bind when applying a payload ends.
         * SUCCESS only stores payloadApplied in the default preferences; the reboot prompt comes
         * separately, from onStatusUpdate with UPDATED_NEED_REBOOT. Every other code maps to a
         * display string for the listener and, except the generic ERROR, to an analytics state.
         * The service is then reset with failed set, and scenario 2 is sent.
         */
        @Override
        public void onPayloadApplicationComplete(final int errorCode) {

            DTLog.e(TAG, "onPayloadApplicationComplete: errorCode : " + errorCode);

            try {

                // "-1" means no analytics should be sent. It keeps that value on success and for
                // the generic ERROR code.
                String analyticsState = "-1";
                String message = resources.getString(StringIds.PAYLOAD_APPLICATION_FAILED);

                boolean failed = true;

                String errorCodeAsString = null;

                if (errorCode == UpdateEngine.ErrorCodeConstants.SUCCESS) {
                    errorCodeAsString = "Success";
                    DTLog.e(TAG, "Payload applied successfully**************************");
                    failed = false;

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    if (prefs != null) {

                        SharedPreferences.Editor editor = prefs.edit();

                        if (editor != null) {
                            DTLog.e(TAG, "saving payload applied to shared preference");
                            editor.putBoolean("payloadApplied", true);
                            // commit writes synchronously, so the payloadApplied flag is on disk
                            // before the callback returns.
                            editor.commit();
                        }
                    }
                } else {

                    switch (errorCode) {
                        case UpdateEngine.ErrorCodeConstants.ERROR:

                            DTLog.e(TAG, "onPayloadApplicationComplete: ERROR");
                            errorCodeAsString = "ERROR";
                            analyticsState = "-1";

                            sendErrorToListener("ERROR");

                            break;

                        case UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR:

                            DTLog.e(TAG, "onPayloadApplicationComplete: DOWNLOAD_TRANSFER_ERROR");

                            analyticsState = ProjectConstants.ANALYTICS_STREAMING_FAILED_DOWNLOAD_TRANSFER_ERROR;
                            errorCodeAsString = getString(StringIds.DOWNLOAD_TRANSFER_ERROR);

                            sendErrorToListener(errorCodeAsString);

                            break;

                        case UpdateEngine.ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR:

                            DTLog.e(TAG, "onPayloadApplicationComplete: PAYLOAD_HASH_MISMATCH_ERROR");
                            analyticsState = ProjectConstants.ANALYTICS_STREAMING_FAILED_PAYLOAD_HASH_MISMATCH_ERROR;
                            errorCodeAsString = "PAYLOAD_HASH_MISMATCH_ERROR";

                            sendErrorToListener(errorCodeAsString);

                            break;

                        case UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR:

                            DTLog.e(TAG, "onPayloadApplicationComplete: PAYLOAD_SIZE_MISMATCH_ERROR");
                            analyticsState = ProjectConstants.ANALYTICS_STREAMING_FAILED_PAYLOAD_SIZE_MISMATCH_ERROR;

                            errorCodeAsString = "PAYLOAD_SIZE_MISMATCH_ERROR";
                            sendErrorToListener(errorCodeAsString);

                            break;

                        case UpdateEngine.ErrorCodeConstants.FILESYSTEM_COPIER_ERROR:

                            DTLog.e(TAG, "onPayloadApplicationComplete: FILESYSTEM_COPIER_ERROR");
                            analyticsState = ProjectConstants.ANALYTICS_STREAMING_FAILED_FILE_SYSTEM_COPIER_ERROR;
                            errorCodeAsString = "FILESYSTEM_COPIER_ERROR";
                            sendErrorToListener(errorCodeAsString);

                            break;

                        case UpdateEngine.ErrorCodeConstants.POST_INSTALL_RUNNER_ERROR:

                            DTLog.e(TAG, "onPayloadApplicationComplete: POST_INSTALL_RUNNER_ERROR");
                            analyticsState = ProjectConstants.ANALYTICS_STREAMING_FAILED_POST_INSTALL_RUNNER_ERROR;
                            errorCodeAsString = "POST_INSTALL_RUNNER_ERROR";
                            sendErrorToListener(errorCodeAsString);

                            break;

                        case UpdateEngine.ErrorCodeConstants.KERNEL_DEVICE_OPEN_ERROR:

                            DTLog.e(TAG, "onPayloadApplicationComplete: KERNEL_DEVICE_OPEN_ERROR");
                            analyticsState = ProjectConstants.ANALYTICS_STREAMING_FAILED_KERNEL_DEVICE_OPEN_ERROR;
                            errorCodeAsString = "KERNEL_DEVICE_OPEN_ERROR";
                            sendErrorToListener(errorCodeAsString);

                            break;

                        case UpdateEngine.ErrorCodeConstants.PAYLOAD_MISMATCHED_TYPE_ERROR:

                            DTLog.e(TAG, "onPayloadApplicationComplete: PAYLOAD_MISMATCHED_TYPE_ERROR");
                            analyticsState = ProjectConstants.ANALYTICS_STREAMING_FAILED_INVALID_PAYLOAD_HEADER_DETAILS;
                            errorCodeAsString = "PAYLOAD_MISMATCHED_TYPE_ERROR";
                            sendErrorToListener(errorCodeAsString);

                            break;

                        case UpdateEngine.ErrorCodeConstants.INSTALL_DEVICE_OPEN_ERROR:

                            DTLog.e(TAG, "onPayloadApplicationComplete: INSTALL_DEVICE_OPEN_ERROR");
                            analyticsState = ProjectConstants.ANALYTICS_STREAMING_FAILED_INSTALL_DEVICE_OPEN_ERROR;
                            errorCodeAsString = "INSTALL_DEVICE_OPEN_ERROR";
                            sendErrorToListener(errorCodeAsString);

                            break;

                        case UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR:

                            DTLog.e(TAG, "onPayloadApplicationComplete: DOWNLOAD_PAYLOAD_VERIFICATION_ERROR");
                            analyticsState = ProjectConstants.ANALYTICS_STREAMING_FAILED_PAYLOAD_VERIFICATION_ERROR;
                            errorCodeAsString = "DOWNLOAD_PAYLOAD_VERIFICATION_ERROR";
                            sendErrorToListener(errorCodeAsString);

                            break;

                        default:

                            DTLog.e(TAG, "onPayloadApplicationComplete: Received some other error !!!");
                            analyticsState = ProjectConstants.ANALYTICS_STREAMING_FAILED_UNKNOWN_ERROR;

                            errorCodeAsString = "UNKNOWN_ERROR";
                            sendErrorToListener(errorCodeAsString);
                    }
                }

                DTLog.e(TAG, "onPayloadApplicationComplete: analyticsState : " + analyticsState + ", prevState : " + prevState);
                // A repeated failure state is sent only once per attempt. For example, two
                // DOWNLOAD_TRANSFER_ERROR completions in one attempt send a single entry, because
                // the second finds prevState equal. performABUpdate resets prevState, so the next
                // attempt reports again.
                if (!analyticsState.equals("-1")) {
                    if (!analyticsState.equals(prevState)) {
                        prevState = analyticsState;
                        sendAnalytics(newUpdateVersionString, analyticsState);
                    }
                }

                // errorCode 0 is UpdateEngine.ErrorCodeConstants.SUCCESS. This block therefore
                // runs for every failure, including codes the switch sent to default.
                if (errorCode != 0) {

                    if (UpdatePref.getInstance(getApplicationContext()).isCalledByNotification()) {
                        Utility.sendBroadcastReceived(getApplicationContext(), "Failed", errorCodeAsString, null, false, null);
                    }
                    // failed is true on every path that reaches this line, so the listener gets
                    // initialState with true, the same flag sendErrorToListener used above.
                    setToInitialstate(newUpdateVersionString, message, failed);

                    fwDetailsModel.setScenario(2);
                    fwDetailsModel.stampTime();
                    String objectStr = gsonObject.toJson(fwDetailsModel);

                    DTLog.d(TAG, "FW failed scenario to launcher app");
                    sendFWDetailsToLauncher(objectStr);
                }

            } catch (Exception e) {

                // An exception while handling the result still returns the service to its initial
                // state, but with the callback flag false.
                DTLog.e(TAG, "Exception in onPayloadApplicationComplete : " + e);
                setToInitialstate(newUpdateVersionString, "Exception in payloadApplication",
                        false);

            }
        }

        /**
         * Copies the engine status into state at once, then queues the bookkeeping on the executor
         * so it stays in order with checks and resets. maintainBasedOnStatus then reports progress
         * on the callback thread. Nothing is recorded while newUpdateVersionString is null or has
         * no entry in updateMapNew.
         */
        @Override
        public void onStatusUpdate(int status, final float percent) {

            try {

                DTLog.e(TAG, "onStatusUpdate called");
                state = status;

                if (executor != null) {

                    executor.execute(new Runnable() {

                        @Override
                        public void run() {

                            if (newUpdateVersionString == null) {
                                DTLog.e(TAG, "onStatusUpdate: newUpdateVersionString is null");
                            } else {

                                UpdatePojo temp = updateMapNew
                                        .get(newUpdateVersionString);

                                if (temp == null) {
                                    return;
                                }

                                // performABUpdate only binds the engine, so the payload actually
                                // starts here, when the engine reports IDLE. The offset is 0 and
                                // the length is the stored file size parsed as a long; for
                                // example, a FILE_SIZE of "1048576" gives a length of 1048576.
                                if (status == UpdateEngine.UpdateStatusConstants.IDLE) {

                                    DTLog.e(TAG, "IDLE");
                                    String payloadUrl = temp.getPayloadUrl();
                                    String payloadSize = temp.getFileSize();

                                    DTLog.e(TAG, "Setting up header details...");

                                    headerKeyValuePairs[0] = "FILE_HASH=" + temp.getFileHash();
                                    headerKeyValuePairs[1] = "FILE_SIZE=" + temp.getFileSize();
                                    headerKeyValuePairs[2] = "METADATA_HASH=" + temp.getMetadataHash();
                                    headerKeyValuePairs[3] = "METADATA_SIZE=" + temp.getMetadataSize();

                                    mUpdateEngine
                                            .applyPayload(
                                                    payloadUrl,
                                                    0L,
                                                    Long.parseLong(payloadSize),
                                                    headerKeyValuePairs);

                                } else if (status == UpdateEngine.UpdateStatusConstants.UPDATE_AVAILABLE) {

                                    // Recorded so that the first DOWNLOADING status after it can
                                    // be recognised and the download-started analytics sent once.
                                    temp.setState(status);

                                } else if (status == UpdateEngine.UpdateStatusConstants.DOWNLOADING) {

                                    // Only the change from UPDATE_AVAILABLE to DOWNLOADING sends
                                    // download-started. Later DOWNLOADING reports find the stored
                                    // state already set to DOWNLOADING.
                                    if (temp.getState() == UpdateEngine.UpdateStatusConstants.UPDATE_AVAILABLE) {
                                        DTLog.e(TAG, "Sending download started analytics...");
                                        sendAnalytics(newUpdateVersionString, ProjectConstants.ANALYTICS_DOWNLOAD_STARTED);
                                    }

                                    DTLog.e(TAG, "Updating percentage in ram...");
                                    temp.setPercentage(percent);
                                    temp.setState(status);

                                    // Stores state and percentage in the database, so a restart
                                    // can reload them into updateMapNew and setListener can replay
                                    // the progress.
                                    if (dbHelperABUpdate != null) {
                                        DTLog.e(TAG, "Updating state and percentage in database..." + percent);
                                        dbHelperABUpdate.updateStateAndPercentage(newUpdateVersionString, status, percent);
                                    }
                                    DTLog.e(TAG, "Updating state in ram...");

                                } else if (status == UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT) {
                                    DTLog.e(TAG, "UPDATED_NEED_REBOOT");
                                    DTLog.e(TAG, "******** updatePojo.getStatus() b4 notify reboot : " + temp.getState());

                                    // For notification-driven requests, the install-success flag
                                    // makes the next onCreate send the Success broadcast after the
                                    // reboot.
                                    if (UpdatePref.getInstance(getApplicationContext()).isCalledByNotification()) {
                                        UpdatePref.getInstance(getApplicationContext()).saveInstallSuccess(true);
                                    }
                                    notifyRebootDevice(true, newUpdateVersionString, "Reboot your device", false);

                                    temp.setState(UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT);

                                    /**
                                     * Updating Database with Updated_need_reboot state
                                     */
                                    if (dbHelperABUpdate != null) {
                                        DTLog.e(TAG, "Updating state in database..." + status);
                                        dbHelperABUpdate.updateState(
                                                newUpdateVersionString, status);
                                    }
                                } else if (status == UpdateEngine.UpdateStatusConstants.FINALIZING) {

                                    // Download-complete analytics are sent only when the previous
                                    // recorded state was DOWNLOADING, which is once per download.
                                    if (dbHelperABUpdate != null) {
                                        DTLog.e(TAG, "Updating state in database..." + status);
                                        dbHelperABUpdate.updateState(newUpdateVersionString, status);
                                    }
                                    if (temp.getState() == UpdateEngine.UpdateStatusConstants.DOWNLOADING) {
                                        DTLog.e(TAG, "Sending download completed analytics...");
                                        sendAnalytics(newUpdateVersionString, ProjectConstants.ANALYTICS_DOWNLOADING_COMPLETE);
                                    }
                                    temp.setState(status);

                                }
                            }
                        }
                    });
                }

                // Runs on the callback thread whether or not the queued task has run, and reports
                // the stored percentage for DOWNLOADING or 100 for FINALIZING.
                maintainBasedOnStatus(status);

            } catch (Exception e) {
                DTLog.e(TAG, "Exception in onStatusUpdate : " + e);
            }
        }
    }

    /**
     * Tells the listener through initialState with true. For failures, setToInitialstate later
     * sends initialState again with its own message.
     */
    private void sendErrorToListener(final String str) {

        if (listener != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.initialState(str, true);
                }
            });
        }
    }

    /**
     * Watches the provider URI registered in onCreate, on cdsnObserverHandlerThread. On each
     * change it compares Build.getSerial() with the stored number. A new number is saved, the
     * listener is told and the registration flag is cleared; when online, registration is redone
     * at once. A null serial, or the literal string "null", counts as not available.
     */
    private class CDSNObserver extends ContentObserver {

        public CDSNObserver(Handler handler) {
            super(handler);
            DTLog.e(TAG, "CDSNObserver: constructor called");
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            super.onChange(selfChange, uri);

            DTLog.e(TAG, "onChange called for CDSNObserver.. Fetch CDSN");
            String cdsn = Build.getSerial();

            String message;

            if (cdsn == null || "null".equalsIgnoreCase(cdsn)) {
                message = "onChange : cdsn number not available, Nothing to do !!!";
            } else if (!cdsn.equals(UpdatePref.getInstance(getApplicationContext()).getCdsnNumber())) {
                DTLog.e(TAG, "New CDSN number " + cdsn + " available, save it...");
                UpdatePref.getInstance(getApplicationContext()).saveCDSNNumber(cdsn);
                notifyCDSNavailable();
                DTLog.e(TAG, "Saving registration status to false...");
                UpdatePref.getInstance(getApplicationContext()).saveRegistrationSuccessStatus(false);
                if (isNetworkAvailable()) {
                    DTLog.e(TAG, "Network available, so register STB with new CDSN number");
                    boolean isSuccess = registerSTB();
                    message = isSuccess ? "Registration with new CDSN number is success" : "Registration with new CDSN number has been failed";
                } else {
                    message = "Network not available, Cannot do STB registration with new CDSN number";
                }
            } else {
                message = "Old CDSN and new CDSN are same. No need to save  " + cdsn;
            }

            DTLog.e(TAG, message);
        }
    }


    /**
     * Registers the STB with the server if it was not registered successfully before.
     *
     * @return returns true if success or else return false
     */
    private boolean registerSTB() {

        // Returns true at once when registration already succeeded. Otherwise, if the stored
        // number is the literal string "null", it fetches the serial first and returns false when
        // none is available; with a number in hand, it returns the result of doRegistration. A
        // stored Java null goes straight to doRegistration, because only the string is tested.
        isRegistrationSuccess = UpdatePref.getInstance(getApplicationContext()).getRegistrationStatus();

        if (!isRegistrationSuccess) {

            DTLog.e(TAG, "Registration was not success , I think it is first time.. so I have to register");

            String cdsnNumber = UpdatePref.getInstance(getApplicationContext()).getCdsnNumber();
            String cdsn;

            if ("null".equalsIgnoreCase(cdsnNumber)) {

                DTLog.e(TAG, "CDSN number is null, so I need to fetch CDSN...");

                cdsn = Build.getSerial();

                if (cdsn == null || "null".equalsIgnoreCase(cdsn)) {
                    DTLog.e(TAG, "failed to fetch CDSN !!!");
                    return false;

                } else {

                    DTLog.e(TAG, "CDSN number is not null, cdsn : " + cdsn + ", Saving CDSN");
                    UpdatePref.getInstance(getApplicationContext()).saveCDSNNumber(cdsn);
                    notifyCDSNavailable();
                    return doRegistration();
                }
            } else {
                DTLog.e(TAG, "CDSN number is available : " + cdsnNumber + ", So perform registration");
                return doRegistration();
            }
        } else {
            DTLog.e(TAG, "registerSTB: STB registration was success... So no need to register again...");
        }

        return true;
    }

    /**
     * Refreshes the access key first when isaccessKeyvalid reports it expired, then registers. On
     * failure it saves the failure and the current time as the last-check timestamp, then calls
     * scheduleOrCallCheckUpdate. With the timestamp at now the gap is 0, so the next check is
     * scheduled one full pull frequency later, e.g. 86,400,000 ms when 24 hours are stored.
     */
    private boolean doRegistration() {

        long tokenValidityTime = UpdatePref.getInstance(getApplicationContext()).getValidityTime();

        if (!isaccessKeyvalid(tokenValidityTime)) {
            doAuthentication();
        }

        boolean isSuccess = Utility.registerWithServer(getApplicationContext());


        if (!isSuccess) {

            DTLog.e(TAG, "Registration failed : I was not able register with server.. ");
            DTLog.e(TAG, " So rescheduling");

            UpdatePref.getInstance(getApplicationContext()).saveRegistrationSuccessStatus(isSuccess);
            UpdatePref.getInstance(getApplicationContext()).saveTimeStamp(System.currentTimeMillis());

            scheduleOrCallCheckUpdate();

        } else {
            DTLog.e(TAG, "Registration is success, Saving registration status ");
            isRegistrationSuccess = isSuccess;
            UpdatePref.getInstance(getApplicationContext()).saveRegistrationSuccessStatus(isSuccess);
        }

        return isSuccess;
    }

    /**
     * Internal function which contains code and logic for checking update and getting response from the server. It is called by checkUpdate method
     *
     * @return checkUpdateResponse which contains responseCode and firmwares list
     */
    @SuppressLint("MissingPermission")
    private CheckUpdateResponse internalCheckForUpdate(String version, int autoCheck) {

        // Builds a form-encoded body with model, manufacturer, pseudonymised id, category, push
        // flag, current version and the autoCheck flag. It posts this to /application/checkupdates
        // on the stored server with the stored access key and parses the reply with Gson. Any
        // exception while encoding or posting is caught and returns null, which checkUpdate
        // handles like no reply.
        try {

            String pid = UpdatePref.getInstance(
                    getApplicationContext()).getPseudonymisedId();
            // When no pseudonymised id is stored, Utility.getPidUsingSerial is asked for one.
            // serialNumber below is read from preferences again after that call.
            if (pid == null) {
                Utility.getPidUsingSerial(getApplicationContext());
            }

            String cdsnNumber = UpdatePref.getInstance(
                    getApplicationContext()).getCdsnNumber();
            if (cdsnNumber == null || cdsnNumber.isEmpty()) {
                Build.getSerial();
            }

            String serialNumber = UpdatePref.getInstance(
                    getApplicationContext()).getPseudonymisedId();
            if (serialNumber == null) {
                Utility.getPidUsingSerial(getApplicationContext());
            }

            String isPush = null;

            // pushCheckUpdate is "1" when the saved push-update flag is set and "0" otherwise.
            if (UpdatePref.getInstance(getApplicationContext()).getIsPushUpdate()) {
                isPush = "1";
            } else {
                isPush = "0";
            }

            String info = "stbModel="
                    + ProjectConstants.MODEL
                    + "&stbMake="
                    + URLEncoder.encode(Build.MANUFACTURER, "UTF-8")
                    + "&serialNumber="
                    + URLEncoder.encode(serialNumber, "UTF-8")
                    + "&category="
                    + URLEncoder.encode(ProjectConstants.FIRMWARE_UPDATE, "UTF-8")
                    + "&pushCheckUpdate="
                    + URLEncoder.encode(isPush, "UTF-8")
                    + "&currentVersion="
                    + URLEncoder.encode(version, "UTF-8")
                    + "&manualCheckUpdate="
                    + URLEncoder.encode(String.valueOf(autoCheck), "UTF-8");
            String response = HttpPoster.post(info,
                    UpdatePref.getInstance(getApplicationContext()).getSeverIP(),
                    "/application/checkupdates",
                    UpdatePref.getInstance(getApplicationContext()).getAccessKey());

            /**
             * Json is converted to objects here itself.
             */
            if (response != null) {

                CheckUpdateResponse checkUpdateResponse = gsonObject.fromJson(
                        response, CheckUpdateResponse.class);

                if (checkUpdateResponse != null) {

                    DTLog.i(TAG, "Check update response: >> " + checkUpdateResponse.toString());
                    DTLog.e(TAG, "Check update response code: >> " + checkUpdateResponse.getResponseCode());

                    return checkUpdateResponse;
                }

            } else {
                DTLog.e(TAG, "Check update response: >> is null");
                // resetting IsUpdate to NO
                UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");
            }

            // resetting push update mode
            if (UpdatePref.getInstance(getApplicationContext()).getIsPushUpdate()) {
                UpdatePref.getInstance(getApplicationContext()).saveIsPushUpdate(false);
            }
        } catch (Exception e) {

            DTLog.e(TAG, "Exception , reason : " + e.getMessage());

        }

        return null;
    }

    /**
     * Authenticates with the server and reschedules the check when it fails
     */
    public void doAuthentication() {

        // Authenticates only when a pseudonymised id is stored or can be obtained now. The ||
        // short-circuits, so getPidUsingSerial is called only when no id is stored. On failure it
        // stores the current time as the last-check timestamp, and scheduleOrCallCheckUpdate
        // pushes the next check one pull period away.
        DTLog.e(TAG, "doAuthentication called");

        boolean isSuccess = false;

        String pid = UpdatePref.getInstance(getApplicationContext()).getPseudonymisedId();

        if (pid != null || Utility.getPidUsingSerial(getApplicationContext())) {
            isSuccess = Utility.authenticateWithServer(getApplicationContext());
        }

        DTLog.e(TAG, "is Authentication success: " + isSuccess);

        if (!isSuccess) {

            DTLog.e(TAG, "Authentication not success, so rescheduling");
            UpdatePref.getInstance(getApplicationContext()).saveTimeStamp(System.currentTimeMillis());
            scheduleOrCallCheckUpdate();
        }
    }

    /**
     * Takes milliseconds; callers convert the server's hours, e.g. a pullFrequency of 6 becomes
     * 21,600,000 ms. The value is stored before the periodic timer restarts, so the timer uses it.
     */
    private void savePullFrequencyAndScheduleTask(long firmwarePullFrequency) {

        DTLog.e(TAG, "saving new pull frequency value if not zero...");
        UpdatePref.getInstance(getApplicationContext()).saveFirmwarePullFrequency(firmwarePullFrequency);
        DTLog.e(TAG, "New pull frequency has been received, so I have to schedule periodic task");

        cancelOldAndSchedulePeriodicCheckTask();
    }

    /**
     * At startup it is called. If time stamp is available, it checks the gap between current time and time stamp
     */
    private void scheduleOrCallCheckUpdate() {

        // Decides from the saved last-check timestamp whether to check now or wait. With no
        // timestamp (-1) it checks at once. With the clock past the timestamp, a gap of at least
        // one pull frequency checks now, and a shorter gap reposts the periodic runnable for the
        // remainder. For example, a timestamp of 10:00, a 24-hour frequency and a current time of
        // 20:00 give a 14-hour delay.
        final long oldTS = UpdatePref.getInstance(getApplicationContext())
                .getTimeStamp();

        String message;

        if (oldTS != -1L) {

            // If the clock reads earlier than the saved timestamp, this call returns without
            // checking, and the decision is retried after 120000 ms (two minutes) on the main
            // looper.
            if (System.currentTimeMillis() < oldTS) {

                DTLog.e(TAG, "Current Time: " + System.currentTimeMillis());
                DTLog.e(TAG, "Current time is less than old time stamp, so delaying 2 mins to schedule the task");

                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // If the clock is still behind after the wait, a full pull frequency is
                        // scheduled from now instead of the remainder.
                        if (System.currentTimeMillis() < UpdatePref.getInstance(getApplicationContext()).getTimeStamp()) {

                            DTLog.e(TAG, "Getting Kernel time after 2 mins delay..");

                            //cancelling old runnables
                            DTLog.e(TAG, "cancelling earlier scheduled tasks...");
                            periodicCheckHandler.removeCallbacks(periodicCheckRunnable);

                            DTLog.e(TAG, "Current Time after 2 mins delay: " + System.currentTimeMillis());
                            DTLog.e(TAG, "After 2 mins delay..., Current time is less than old time stamp, so scheduling periodic check update task with pull frequency: " + UpdatePref.getInstance(getApplicationContext()).getFirmwarePullFrequency());

                            //scheduling runnable
                            periodicCheckHandler.postDelayed(periodicCheckRunnable, UpdatePref.getInstance(getApplicationContext()).getFirmwarePullFrequency());

                        } else {

                            long timeDiff = System.currentTimeMillis() - oldTS;
                            long firmwarePullFrequency = UpdatePref.getInstance(getApplicationContext()).getFirmwarePullFrequency();

                            DTLog.e(TAG, "time difference : " + timeDiff + ", saved firmwarePullFrequency : " + firmwarePullFrequency);

                            if (timeDiff >= firmwarePullFrequency) {

                                DTLog.e(TAG, "After 2 mins delay, time Gap is greater than: " + firmwarePullFrequency + ",  so check for update");
                                checkUpdate(ProjectConstants.NORMAL_CHECK_UPDATE_FLAG);

                            } else {

                                DTLog.e(TAG, "U have recently checked [within " + UpdatePref.getInstance(getApplicationContext()).getFirmwarePullFrequency() + " hrs], so i won't check");

                                //cancelling old runnables
                                if (periodicCheckHandler == null) {
                                    return;
                                }

                                DTLog.e(TAG, "cancelling scheduled tasks ...");
                                periodicCheckHandler.removeCallbacks(periodicCheckRunnable);

                                long remainingSheduleTime = UpdatePref.getInstance(getApplicationContext()).getTimeStamp() + UpdatePref.getInstance(getApplicationContext()).getFirmwarePullFrequency() - System.currentTimeMillis();

                                DTLog.e(TAG, "After 2 mins delay,  Current time is greater than old time stamp, so scheduling periodic check update task with remainingSheduleTime: " + remainingSheduleTime);
                                //scheduling runnable
                                periodicCheckHandler.postDelayed(periodicCheckRunnable, Math.abs(remainingSheduleTime));

                            }
                        }
                    }
                }, 120000L);

                return;

            } else {

                long timeDiff = System.currentTimeMillis() - oldTS;
                long firmwarePullFrequency = UpdatePref.getInstance(getApplicationContext()).getFirmwarePullFrequency();
                DTLog.e(TAG, "time difference : " + timeDiff + ", saved firmwarePullFrequency : " + firmwarePullFrequency);

                if (timeDiff >= firmwarePullFrequency) {

                    message = "time Gap is greater than " + firmwarePullFrequency + ",  so check for update";

                } else {

                    DTLog.e(TAG, "U have recently checked [within " + UpdatePref.getInstance(getApplicationContext()).getFirmwarePullFrequency() + " hrs], so i won't check");

                    //cancelling old runnables

                    if (periodicCheckHandler == null) {
                        return;
                    }

                    DTLog.e(TAG, "cancelling scheduled tasks...");
                    periodicCheckHandler.removeCallbacks(periodicCheckRunnable);

                    // The remainder is timestamp plus frequency minus now, which is positive here
                    // because the gap is below the frequency. For example, 86,400,000 - 36,000,000
                    // = 50,400,000 ms when ten hours have passed.
                    long remainingSheduleTime = UpdatePref.getInstance(getApplicationContext()).getTimeStamp() + UpdatePref.getInstance(getApplicationContext()).getFirmwarePullFrequency() - System.currentTimeMillis();

                    DTLog.e(TAG, "so scheduling periodic check update task with remainingSheduleTime: " + remainingSheduleTime);
                    //scheduling runnable
                    periodicCheckHandler.postDelayed(periodicCheckRunnable, Math.abs(remainingSheduleTime));

                    return;
                }
            }

        } else {
            message = "old time stamp in empty  so checking for update";
        }

        DTLog.e(TAG, message);

        // Reached with no saved timestamp, or when a full period has passed since the last check.
        checkUpdate(ProjectConstants.NORMAL_CHECK_UPDATE_FLAG);

    }

    /**
     * At first when it is called, executor will call this function. Internally, internalCheckForUpdate() will be called to get update response from
     * the server and parse and call it's callback which will notify methods of listener which is registered.
     */
    public void checkUpdate(final int autoCheck) {

        // Queues the whole check on the single executor thread, so checks never overlap each other
        // or the reset tasks. autoCheck is sent unchanged as the manualCheckUpdate field of the
        // request. Every run, whatever its outcome, ends by retrying stored analytics.
        executor.execute(new Runnable() {

            @Override
            public void run() {

                DTLog.e(TAG, "thread id: " + Thread.currentThread().getId());
                DTLog.e(TAG, "Executor executing check Update Function");
                DTLog.e(TAG, "Firmware pull frequency : " + UpdatePref.getInstance(getApplicationContext()).getFirmwarePullFrequency());

                // isCalledByNotification decides whether each outcome is also broadcast through
                // Utility.sendBroadcastReceived, as Accepted, Rejected or Failed with a reason.
                boolean isCalledByNotification = UpdatePref.getInstance(getApplicationContext()).isCalledByNotification();

                /**
                 * If already new version is downloaded/being downloaded, no need to check update, No need to do any authentication or registration or anything..
                 * because service is already doing something
                 */
                if (state != ProjectConstants.NORMAL_STATE || newUpdateVersionString != null) {
                    // While a check is running, an engine state is held or an update version is
                    // pending, no new check starts. A notification-driven caller gets Rejected,
                    // and the engine is unbound and bound again to the current callback and the
                    // main handler.
                    if (isCalledByNotification) {
                        Utility.sendBroadcastReceived(getApplicationContext(), "Rejected", "Download in progress", null, false, null);
                    }
                    DTLog.e(TAG, "Service is busy in some other state: " + state);

                    try {
                        if (mUpdateEngine == null) {
                            mUpdateEngine = new UpdateEngine();
                        } else {
                            DTLog.e(TAG, "unbinding");
                            mUpdateEngine.unbind();
                            DTLog.e(TAG, "binding again");
                            mUpdateEngine = new UpdateEngine();
                        }
                        mUpdateEngine.bind(mUpdateEngineCallback, handler);
                        DTLog.e(TAG, "Update Engine Reinitialize");
                    } catch (Exception e) {
                        DTLog.e(TAG, "Catch Update Engine Reinitialize" + e.getMessage());
                    }

                } else {

                    if (isCalledByNotification) {
                        DTLog.e(TAG, "Sending info to Broadcast function for Accepted status....");
                        Utility.sendBroadcastReceived(getApplicationContext(), "Accepted", null, null, false, null);
                    }
                    // checking state
                    state = ProjectConstants.CHECKING_STATE;

                    DTLog.e(TAG, "Service Was in NORMAL STATE , so i will Check");

                    // Offline, state returns to NORMAL_STATE so the next trigger can run. The
                    // connectivity receiver is registered to call scheduleOrCallCheckUpdate once
                    // the network returns.
                    if (!isNetworkAvailable()) {

                        DTLog.e(TAG, "Network not available");
                        if (isCalledByNotification) {
                            Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Network not available", null, false, null);
                        }
                        state = ProjectConstants.NORMAL_STATE;
                        notifyCheckUpdateFailed(noInternetStr);

                        UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");

                        registerOrUnregisterNetworkConnectivityChangeReceiver(true);

                    } else {

                        long tokenValidityTime = UpdatePref.getInstance(getApplicationContext()).getValidityTime();

                        // The access key is refreshed before registration and the check request,
                        // both of which send it to the server.
                        if (isaccessKeyvalid(tokenValidityTime)) {
                            DTLog.e(TAG, "Authentication is valid, so I will continue");
                        } else {
                            doAuthentication();
                        }

                        notifyListenersThatIamChecking();

                        // Do Registration only for first time or if it is not already registered
                        boolean isSuccess = registerSTB();

                        // Failed registration ends the check in NORMAL_STATE. The connectivity
                        // receiver is armed only when the failure coincides with a lost network.
                        if (!isSuccess) {

                            DTLog.e(TAG, "Registration failed, reverting back to normal state...");
                            if (isCalledByNotification) {
                                Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "STB registration failed", null, false, null);
                            }
                            state = ProjectConstants.NORMAL_STATE;
                            notifyCheckUpdateFailed(registrationFailedStr);

                            /**
                             * Registration can fail because of network connectivity. So for that scenario, we need to register the network broadcast receiver
                             */

                            if (!isNetworkAvailable()) {
                                DTLog.e(TAG, "Registration failed due to no internet connection, so register for network connectivity change receiver");
                                registerOrUnregisterNetworkConnectivityChangeReceiver(true);
                            }

                            UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");

                        } else {

                            CheckUpdateResponse checkUpdateResponse = internalCheckForUpdate(currentVersionStringInstalled, autoCheck);

                            // A null reply and a reply without a response code are handled the
                            // same way. The periodic timer restarts with the stored frequency, and
                            // the listener is told either that the server did not answer or that
                            // there is no internet. The no-internet case also arms the
                            // connectivity receiver.
                            if (checkUpdateResponse == null || TextUtils.isEmpty(checkUpdateResponse.getResponseCode())) {

                                DTLog.e(TAG, "checkUpdateResponse is null !!!!!!!!!");

                                UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");

                                if (isCalledByNotification) {
                                    Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Update response is null", null, false, null);
                                }
                                // Since this is failed, we need to schedule
                                cancelOldAndSchedulePeriodicCheckTask();

                                state = ProjectConstants.NORMAL_STATE;

                                if (Utility.isNetworkAvailable(getApplicationContext())) {
                                    DTLog.e(TAG, "Network is available but server didn't respond");
                                    notifyCheckUpdateFailed(serverDidntRespondErrorStr);
                                } else {
                                    DTLog.e(TAG, "NO Internet boss.... sorry ");
                                    notifyCheckUpdateFailed(noInternetStr);
                                    registerOrUnregisterNetworkConnectivityChangeReceiver(true);
                                }

                            } else {

                                DTLog.e(TAG, "checkUpdateResponse not null");
                                if (checkUpdateResponse.getResponseCode().equals(
                                        ProjectConstants.SUCCESS_RESPONSE_CODE)) {

                                    DTLog.e(TAG, "Update available");

                                    // A success code with an empty or missing firmware list counts
                                    // as a failure, and the timer keeps the stored frequency.
                                    if (checkUpdateResponse.getFirmwares() == null || checkUpdateResponse.getFirmwares().isEmpty()) {

                                        DTLog.e(TAG, "List of firmwares is null");
                                        // Since this is failed, we need to schedule
                                        cancelOldAndSchedulePeriodicCheckTask();
                                        state = ProjectConstants.NORMAL_STATE;

                                        if (isCalledByNotification) {
                                            DTLog.e(TAG, "Sending info to Broadcast function for Failed status for List of firmware is null ....");
                                            Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "List of firmware is null", null, false, null);
                                        }
                                        notifyCheckUpdateFailed(commonCheckUpdateErrStr);

                                    } else {

                                        // Only the first firmware is used.
                                        FirmwareInfo firmwareInfo = checkUpdateResponse.getFirmwares().get(0);

                                        // The server's pull frequency, in hours, replaces the
                                        // stored one before any of the early returns below. Even a
                                        // refused or invalid offer therefore changes when the next
                                        // check runs.
                                        savePullFrequencyAndScheduleTask(TimeUnit.HOURS.toMillis(checkUpdateResponse.getPullFrequency()));

                                        // Outside the FTI flow, an update offered during the
                                        // maintenance window is refused, reported to analytics and
                                        // reset with the callback flag false. In the FTI flow the
                                        // window is ignored.
                                        if (!UpdatePref.getInstance(getApplicationContext()).isFTIFlow() && Utility.isMaintenancePeriod(firmwareInfo.getMaintenanceDay(), firmwareInfo.getMaintenanceStart(), firmwareInfo.getMaintenanceEnd())) {
                                            DTLog.e(TAG, "It is maintenance period. So ignoring update");
                                            sendAnalytics(firmwareInfo.getVersion(), ProjectConstants.ANALYTICS_REQUEST_REJECTED_MAINTENANCE_PERIOD);
                                            if (isCalledByNotification) {
                                                Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Request rejected maintenance period", null, false, null);
                                            }
                                            setToInitialstate(firmwareInfo.getVersion(), "Request rejected maintenance period", false);
                                            return;
                                        }

                                        /*
                                         * You have to check hashes only when you have update to download
                                         */
                                        if (firmwareInfo.getFileHash() == null || firmwareInfo.getMetadataHash() == null) {

                                            // A missing file hash or metadata hash aborts before
                                            // anything is saved. Analytics get the unknown-error
                                            // state, and the reset tells the listener with the
                                            // invalid-hash message.
                                            DTLog.e(TAG, "Invalid hash values response");
                                            if (isCalledByNotification) {
                                                Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Some other reason", null, false, null);
                                            }
                                            sendAnalytics(firmwareInfo.getVersion(), ProjectConstants.ANALYTICS_STREAMING_FAILED_UNKNOWN_ERROR);
                                            setToInitialstate(firmwareInfo.getVersion(), getString(StringIds.INVALID_HASH_VALUES), true);
                                            return;
                                        }

                                        // From here the update is in flight. YES and the version
                                        // string are saved for the next onCreate, and the non-null
                                        // newUpdateVersionString makes later checks take the busy
                                        // path.
                                        UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("YES");
                                        UpdatePref.getInstance(getApplicationContext()).saveVersionString(firmwareInfo.getVersion());
                                        newUpdateVersionString = firmwareInfo.getVersion();

                                        // -24: to be downloaded state
                                        UpdatePojo updatePojo = new UpdatePojo(
                                                firmwareInfo.getVersion(),
                                                firmwareInfo.getDownloadUrl(),
                                                firmwareInfo.getMandatory(),
                                                firmwareInfo.getFlag(),
                                                ProjectConstants.TO_BE_DOWNLOADED_STATE,
                                                -1,
                                                firmwareInfo.getFileHash(),
                                                firmwareInfo.getFileSize(),
                                                firmwareInfo.getMetadataHash(),
                                                firmwareInfo.getMetadataSize(),
                                                0.0F);

                                        // Any earlier map entry for the same version is replaced,
                                        // so the map starts from TO_BE_DOWNLOADED_STATE with 0
                                        // progress. The same record is saved through
                                        // dbHelperABUpdate.
                                        if (updateMapNew != null) {
                                            if (updateMapNew.get(firmwareInfo
                                                    .getVersion()) != null) {
                                                updateMapNew.remove(firmwareInfo
                                                        .getVersion());
                                            }
                                            updateMapNew.put(
                                                    firmwareInfo.getVersion(), updatePojo);
                                        }
                                        if (dbHelperABUpdate != null) {
                                            dbHelperABUpdate.saveUpdate(updatePojo);
                                        }

                                        // FOR SKIP VERSION

                                        int skipCount = UpdatePref.getInstance(getApplicationContext()).getPostponedCount();
                                        // The server's postponed duration and limit are stored on
                                        // every successful offer. checkOptionalOrMandatory
                                        // compares the stored skip count with this limit.
                                        UpdatePref.getInstance(getApplicationContext()).setPostponedDuration(firmwareInfo.getPostponedDuration());
                                        UpdatePref.getInstance(getApplicationContext()).setPostponedLimit(firmwareInfo.getPostponedLimit());
                                        // A non-zero skipCount means an optional version was
                                        // skipped before. With a skip pending, an FCM_REQUEST for
                                        // a non-optional update resets the count and downloads
                                        // directly, without sending scenario -1. An optional one
                                        // goes through checkOptionalOrMandatory, which may skip it
                                        // again or apply the postponed limit. Other request types
                                        // always take that path.
                                        if (skipCount != 0) {
                                            DTLog.d(TAG, "Already skipped version is there..");
                                            if (type == ProjectConstants.FCM_REQUEST) {
                                                if (firmwareInfo.getMandatory() != 0) {
                                                    DTLog.d(TAG, "it is FCM and mandatory update so i am downloading");
                                                    UpdatePref.getInstance(getApplicationContext()).setPostponedCount(0);
                                                    downloadUpdate(firmwareInfo.getVersion());
                                                } else {
                                                    DTLog.d(TAG, "Ignoring FCM trigger since there is skipped version");
                                                    DTLog.d(TAG, "Next pull frequency or manual update only will be acceptable.");
                                                    checkOptionalOrMandatory(firmwareInfo.getMandatory(), newUpdateVersionString);
                                                }
                                            } else {
                                                checkOptionalOrMandatory(firmwareInfo.getMandatory(), newUpdateVersionString);
                                            }

                                        } else {
                                            DTLog.d(TAG, "It is normal flow..");
                                            checkOptionalOrMandatory(firmwareInfo.getMandatory(), newUpdateVersionString);
                                        }

                                    }

                                } else if (checkUpdateResponse.getResponseCode()
                                        .equals(ProjectConstants.INVALID_STB_OR_AUTHENTICATION_FAILED_CODE) /* Invalid Stb or Failed To Authenticate */) {

                                    // Clears the stored registration and the default-preference
                                    // sentTokenToServer flag. With the registration status false,
                                    // registerSTB registers again at the next check before asking
                                    // for updates.
                                    DTLog.e(TAG, "Invalid STB or authentication failed");

                                    cancelOldAndSchedulePeriodicCheckTask();

                                    UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");

                                    UpdatePref.getInstance(getApplicationContext()).saveRegistrationSuccessStatus(false);
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("sentTokenToServer", false);
                                    editor.commit();
                                    state = ProjectConstants.NORMAL_STATE;
                                    if (isCalledByNotification) {
                                        Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Invalid stb or authentication failed", null, false, null);
                                    }
                                    notifyCheckUpdateFailed(getApplicationContext().getString(StringIds.INVALID_STB));

                                } else if (checkUpdateResponse.getResponseCode()
                                        .equals(ProjectConstants.NO_UPDATES_AVAILABLE) /* No updates available */) {

                                    // Unlike the error branches below it, this branch stores the
                                    // server's pull frequency and the current time as the
                                    // last-check timestamp. A later scheduleOrCallCheckUpdate
                                    // therefore waits out the period instead of checking again.
                                    DTLog.e(TAG, "No updates available... pull frequency" + checkUpdateResponse.getPullFrequency());

                                    savePullFrequencyAndScheduleTask(TimeUnit.HOURS.toMillis(checkUpdateResponse.getPullFrequency()));

                                    state = ProjectConstants.NORMAL_STATE;
                                    notifyThatThereIsNoUpdate();

                                    UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");

                                    DTLog.e(TAG, "Updates are not available so Saving time stamp ");
                                    UpdatePref.getInstance(getApplicationContext()).saveTimeStamp(System.currentTimeMillis());

                                    if (isCalledByNotification) {
                                        Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "NO update available", null, false, null);
                                    }
                                } else if (checkUpdateResponse.getResponseCode()
                                        .equals(ProjectConstants.DEVICE_BLACKLISTED_ERROR_CODE) /*
                         * Device is blacklisted
                         */) {

                                    // The remaining error codes share one pattern. They restart
                                    // the timer with the stored frequency, mark no update, return
                                    // to NORMAL_STATE, broadcast Failed with a reason for
                                    // notification-driven callers and give the listener the
                                    // matching localised string. The last-check timestamp is left
                                    // unchanged, except for device-not-scheduled, which saves it
                                    // like the no-update branch.
                                    DTLog.e(TAG, "Device is blacklisted...");

                                    cancelOldAndSchedulePeriodicCheckTask();

                                    UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");

                                    state = ProjectConstants.NORMAL_STATE;
                                    if (isCalledByNotification) {
                                        Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Device is blacklisted", null, false, null);
                                    }
                                    notifyCheckUpdateFailed(deviceBlacklistedStr);

                                } else if (checkUpdateResponse.getResponseCode()
                                        .equals(ProjectConstants.DEVICE_NOT_SCHEDULED_ERROR_CODE) /* Device not scheduled */) {

                                    DTLog.e(TAG, "Device not scheduled...");
                                    savePullFrequencyAndScheduleTask(TimeUnit.HOURS.toMillis(checkUpdateResponse.getPullFrequency()));

                                    UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");

                                    state = ProjectConstants.NORMAL_STATE;

                                    notifyCheckUpdateFailed(deviceNotScheduledStr);

                                    DTLog.e(TAG, "Device is not scheduled, so Saving time stamp ");
                                    UpdatePref.getInstance(getApplicationContext()).saveTimeStamp(System.currentTimeMillis());

                                    if (isCalledByNotification) {
                                        Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Device not scheduled", null, false, null);
                                    }
                                } else if (checkUpdateResponse.getResponseCode().equals(ProjectConstants.INTERNAL_SERVER_ERROR_CODE)) {

                                    DTLog.e(TAG, "Internal server error...");
                                    cancelOldAndSchedulePeriodicCheckTask();

                                    UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");

                                    state = ProjectConstants.NORMAL_STATE;
                                    if (isCalledByNotification) {
                                        Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Internal server error", null, false, null);
                                    }
                                    notifyCheckUpdateFailed(internalServerErrorStr);

                                } else if (checkUpdateResponse.getResponseCode()
                                        .equals(ProjectConstants.PARAMETER_MISSING_ERROR_CODE) /*
                         * Mandatory params missing
                         */) {

                                    DTLog.e(TAG, "Parameter missing...");
                                    cancelOldAndSchedulePeriodicCheckTask();

                                    UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");

                                    state = ProjectConstants.NORMAL_STATE;
                                    if (isCalledByNotification) {
                                        Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Parameter missing", null, false, null);
                                    }
                                    notifyCheckUpdateFailed(mandatoryParamsMissingStr);

                                } else if (checkUpdateResponse.getResponseCode()
                                        .equals(ProjectConstants.METHOD_NOT_ALLOWED_ERROR_CODE) /*
                         * Method not allowed
                         */) {

                                    DTLog.e(TAG, "Method not allowed..");

                                    UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");

                                    cancelOldAndSchedulePeriodicCheckTask();

                                    state = ProjectConstants.NORMAL_STATE;
                                    if (isCalledByNotification) {
                                        Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Method not allowed", null, false, null);
                                    }
                                    notifyCheckUpdateFailed(methodNotAllowedStr);

                                } else if (checkUpdateResponse.getResponseCode()
                                        .equals(ProjectConstants.INVALID_DATA_SENT_CODE) /*
                         * Invalid data
                         */) {

                                    DTLog.e(TAG, "Invalid data..");

                                    UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");

                                    cancelOldAndSchedulePeriodicCheckTask();

                                    state = ProjectConstants.NORMAL_STATE;
                                    if (isCalledByNotification) {
                                        Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Invalid data", null, false, null);
                                    }
                                    notifyCheckUpdateFailed(invalidDataStr);

                                } else {

                                    // Any response code not listed above is reported with the
                                    // common check-update error string.
                                    DTLog.e(TAG, "Received some other error code...");

                                    UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");

                                    cancelOldAndSchedulePeriodicCheckTask();

                                    state = ProjectConstants.NORMAL_STATE;
                                    if (isCalledByNotification) {
                                        Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Some other reason", null, false, null);
                                    }
                                    notifyCheckUpdateFailed(commonCheckUpdateErrStr);

                                }
                            }
                        }
                    }
                }

                // Runs on every path, including the busy one, so each check also retries stored
                // analytics while online.
                sendAllPendingAnalytics();
            }
        });
    }

    /**
     * This method checks whether the existing version is mandatory or optional.
     * If it is optional, whether it is pulled regularly or FTI case.
     *
     * @param field   The field which tells whether the version is mandatory or optional.
     * @param version The version that is present on server.
     */
    private void checkOptionalOrMandatory(int field, String version) {
        // First sends scenario -1 with the offered version and the mandatory field, then decides
        // how to proceed. field 0 means optional. Any other value, or the replacement below,
        // starts the download at once.
        updateFwModel(field, version);

        DTLog.e(TAG, "enable " + enable + "start time " + startTime + "end time " + endTime);

        /*
         * Check current time and start and end time from three-AM screen.
         * If present time is between start and end time, then sync the version.
         * */
        if ((enable && startTime <= Calendar.getInstance().get(Calendar.HOUR_OF_DAY) && Calendar.getInstance().get(
                Calendar.HOUR_OF_DAY) <= endTime) || type == ProjectConstants.STANDBY_FW_UPDATE_REQUEST) {
            // Inside the enabled three-AM window, or for a standby request, field is replaced by
            // FirmwareInfo.getOptionalValue() + 1, so the field == 0 test no longer sees the
            // server's value. For example, a start of 2, an end of 5 and a current hour of 3
            // satisfy 2 <= 3 <= 5.
            field = FirmwareInfo.getOptionalValue() + 1;
        } else {

            /*
             * If user hasn't updated the version after skip it for the alloted number,
             * then make it as a mandatory flag to do update.
             *
             * */

            int skipCount = UpdatePref.getInstance(getApplicationContext()).getPostponedCount();
            // The same replacement applies once the stored skip count reaches the limit, e.g.
            // three skips against a limit of "3". The limit is parsed with Integer.parseInt, so it
            // must be stored as a decimal string.
            int limit = Integer.parseInt(UpdatePref.getInstance(getApplicationContext()).getPostponedLimit());

            if (skipCount >= limit) {
                field = FirmwareInfo.getOptionalValue() + 1;
                DTLog.d(TAG, "Postponed count(" + skipCount + ") is exceeds than limit(" + limit + ") so marking update as mandatory");
            }
        }

        /*
         * The field is optional.
         * */
        if (field == 0) {
            DTLog.e(TAG, "Update is optional...");
            // The non-mandatory flag is set for every optional offer and cleared again below when
            // the FTI flow downloads it.
            boolean ftiFlow = UpdatePref.getInstance(this).isFTIFlow();
            boolean launcherFlow = UpdatePref.getInstance(this).isFromLauncher();
            DTLog.d(TAG, "is Update From FTI? : " + ftiFlow + " is Update From Launcher App : " + launcherFlow);

            /*
             * Set optional flag to send notification to Launcher.
             * */
            UpdatePref.getInstance(getApplicationContext()).setNonMandatoryUpdate(true);

            /*
             * Send notification to launcher and show pop-up to user if it isn't FTI or FTI initiated from launcher screen.
             * */
            if (!UpdatePref.getInstance(this).isFTIFlow() || launcherFlow) {
                /*
                 * In case of FCM
                 * The version should be skipped and update should be ignored.
                 * */
                if (type == ProjectConstants.FCM_REQUEST) {
                    // An optional update triggered by FCM_REQUEST is skipped. The skip count rises
                    // by one, and ignoreDownload and setToInitialstate are queued on the executor,
                    // in that order, behind the current task. newUpdateVersionString is passed
                    // before ignoreDownload clears it. type is set to -1 before the reset runs, so
                    // the reset does call mUpdateEngine.cancel().
                    int skipCount = UpdatePref.getInstance(getApplicationContext()).getPostponedCount();
                    UpdatePref.getInstance(this).setPostponedCount(skipCount + 1);
                    state = ProjectConstants.NORMAL_STATE;
                    ignoreDownload(version);
                    type = -1;
                    setToInitialstate(newUpdateVersionString, "Ignoring FCM update", false);
                } else {
                    // Other request types open the download confirmation activity.
                    // launchSoftwareUpdateScreen does nothing in the FTI flow, so a
                    // launcher-started FTI check shows no screen here.
                    launchSoftwareUpdateScreen(version);
                }
                DTLog.e(TAG, "Not FTI flow. Update is optional and version is : " + version);
            } else {
                /*
                 * In FTI flow the optional flag is reset and the update is downloaded.
                 * */
                DTLog.e(TAG, "FTI flow and Update is optional and version is : " + version);
                DTLog.e(TAG, "Therefore, download will automatically start ");

                // In the FTI flow without the launcher flag, an optional update is downloaded
                // without asking, like a mandatory one.
                UpdatePref.getInstance(getApplicationContext()).setNonMandatoryUpdate(false);
                downloadUpdate(version);
            }
        } else {
            // notifyThatNewUpdateHasArrived tells the listener only outside the FTI flow, and the
            // download starts in both cases.
            notifyThatNewUpdateHasArrived(version);
            // If it is mandatory, no need to show Software update screen
            UpdatePref.getInstance(getApplicationContext()).setNonMandatoryUpdate(false);
            DTLog.e(TAG, "Update is mandatory, so i will start download automatically without notification and version is : " + version);
            DTLog.e(TAG, "Start download");
            downloadUpdate(version);
        }

        // This can be used only for boot request
        if (isBootRequest) {
            // Only a BOOT_REQUEST check reaches this with true; the periodic runnable and
            // onStartCommand clear the flag for every other request.
            Utility.sendIsFWUpdateBCToHookEnd(this, true);
        }
    }

    private void upgradeFirmwareUpdaterApp(String appUrl, String version) {

        Intent i = new Intent();
        i.setAction("com.tataelxsi.icx.upgradeNotification");
        i.putExtra("Location", appUrl);
        i.putExtra("PackageName", "com.te.mbcfirmware.update");
        i.putExtra("Version", version);
        i.putExtra("Type", version);
        this.sendBroadcast(i);
    }

    /**
     * Pops up Updater screen activity
     */
    private void launchSoftwareUpdateScreen(String newVersion) {

        // Starting an activity from the service context requires FLAG_ACTIVITY_NEW_TASK. The whole
        // launch is skipped in the FTI flow.
        if (!UpdatePref.getInstance(getApplicationContext()).isFTIFlow()) {

            DTLog.e(TAG, "launchSoftwareUpdateScreen called");

            Intent intent = new Intent();

            intent.setAction(DOWNLOAD_CONFIRMATION_ACTION);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("version", newVersion);

            startActivity(intent);

        }
    }

    /**
     * Fills the shared model for a new offer: current incremental version, mandatory field as
     * text, scenario -1 and the offered version. It then runs the model's default, reset,
     * time-stamp and label helpers before serialising and sending it.
     */
    private void updateFwModel(int isMandatory, String version) {
        fwDetailsModel.setCurrentVersion(String.valueOf(Build.VERSION.INCREMENTAL));
        fwDetailsModel.setMandatory(String.valueOf(isMandatory));
        fwDetailsModel.setScenario(-1);
        fwDetailsModel.setNewVersion(version);
        fwDetailsModel.fillTypeDefaults();
        fwDetailsModel.resetFlags();
        fwDetailsModel.stampTime();
        fwDetailsModel.fillLabels();

        String objectStr = gsonObject.toJson(fwDetailsModel);

        DTLog.d(TAG, "FW downloading scenario to launcher app");
        sendFWDetailsToLauncher(objectStr);
    }

    /**
     * Setting the component makes this an explicit broadcast delivered only to that receiver class
     * in the named package. Explicit broadcasts also reach manifest-declared receivers, which
     * Android 8 and later block for most implicit broadcasts. The JSON string is the whole
     * payload, under the data extra.
     */
    private void sendFWDetailsToLauncher(String data) {
        Intent intent = new Intent();
        intent.setAction(FW_DETAILS_TO_LAUNCHER_ACTION);
        intent.putExtra("PackageName", "net.mbcplus.tv");
        intent.putExtra("data", data);

        ComponentName cn = new ComponentName("net.mbcplus.tv", "net.mbcplus.tv.presentation.receivers.FirmwareReceiver");
        intent.setComponent(cn);
        sendBroadcast(intent);
        DTLog.d(TAG, "sendFWDetailsToLauncher : called : " + data);
    }

    /*
     * Notifies the listener about the progress for the given update engine status.
     * */
    private void maintainBasedOnStatus(int status) {

        // Runs on the callback handler's thread after onStatusUpdate has queued its executor task.
        // DOWNLOADING reports the stored percentage, flagged indeterminate while it is exactly 0.
        // FINALIZING reports 100, and other statuses are only logged.
        boolean isIndeterminate = false;

        switch (status) {

            case UpdateEngine.UpdateStatusConstants.DOWNLOADING:

                DTLog.e(TAG, "onStatusUpdate: version which is currently installing : " + newUpdateVersionString);

                if (newUpdateVersionString != null) {
                    UpdatePojo tempObject = updateMapNew.get(newUpdateVersionString);

                    if (tempObject != null) {

                        // A stored percentage of 0 means no progress has been recorded yet, so the
                        // listener is asked to show an indeterminate bar.
                        if (tempObject.getPercentage() == 0) {
                            isIndeterminate = true;
                            notifyProgressUpdate(newUpdateVersionString,
                                    tempObject.getPercentage(), isIndeterminate);

                        } else {
                            notifyProgressUpdate(newUpdateVersionString,
                                    tempObject.getPercentage(), isIndeterminate);
                        }
                    }
                }

                break;

            case UpdateEngine.UpdateStatusConstants.FINALIZING:
                notifyProgressUpdate(newUpdateVersionString, 100, isIndeterminate);
                break;

            default:
                DTLog.e(TAG, "onStatusUpdate: UpdateEngine is in some other status" + status);
                break;

        }

    }

    /**
     * External function used to initialize the strings
     *
     * @param context only need for initializing strings
     */
    public void context(Context context) {

        // Lets a bound client reload the message strings through readValues, using its own
        // Context's resources.
        readValues(context);

    }

    /**
     * PowerManager.reboot with a null reason performs a normal reboot. It requires the REBOOT
     * permission, and rebooting is immediate; nothing after this line is expected to run.
     */
    public void rebootNow() {

        PowerManager powerManager = (PowerManager) getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);

        if (powerManager != null) {
            powerManager.reboot(null);

        } else {

            DTLog.e(TAG, "PowerManager is returning null !!!!!!!!!!!");
        }

    }


    /**
     * Registers the listener and brings it up to date with the state of the current update.
     */
    public void setListener(final UpdateNotificationListener listener) {

        // Read before anything else, so the catch block can use it too.
        final boolean isCalledByNotification = UpdatePref.getInstance(getApplicationContext()).isCalledByNotification();

        try {

            DTLog.e(TAG, "setListener called");

            // A null listener raises an exception that the catch below handles like any other
            // failure, by resetting to the initial state.
            if (listener == null) {
                throw new IllegalArgumentException(
                        "setListener : Parameter is null");
            }

            this.listener = listener;

            // With an update in flight, the new listener is brought up to date from the stored
            // UpdatePojo. Active download states rebind the engine, so its callbacks reach this
            // service again. DOWNLOADING and FINALIZING replay progress, UPDATED_NEED_REBOOT asks
            // for a reboot, TO_BE_DOWNLOADED_STATE repeats the optional-or-mandatory decision and
            // IDLE restarts performABUpdate.
            if (newUpdateVersionString != null) {

                DTLog.e(TAG, "setListener: newUpdateVersionString not null");
                UpdatePojo temp = updateMapNew.get(newUpdateVersionString);

                if (temp != null) {

                    DTLog.e(TAG, "temp is not null, state: " + temp.getState());

                    // Rebinding discards the old UpdateEngine object and binds a new one with the
                    // same callback and main handler.
                    if (temp.getState() == UpdateEngine.UpdateStatusConstants.DOWNLOADING || temp.getState() == UpdateEngine.UpdateStatusConstants.FINALIZING || temp.getState() == UpdateEngine.UpdateStatusConstants.VERIFYING || temp.getState() == ProjectConstants.TO_BE_DOWNLOADED_STATE) {

                        DTLog.e(TAG, "setListener: 1    >>>>>>>>>>>>>>>>");

                        // initialise mUpdateEngine object again
                        if (mUpdateEngine == null) {
                            mUpdateEngine = new UpdateEngine();
                        } else {

                            DTLog.e(TAG, "unbinding");
                            mUpdateEngine.unbind();
                            DTLog.e(TAG, "binding again");
                            mUpdateEngine = new UpdateEngine();
                        }

                        mUpdateEngine.bind(mUpdateEngineCallback, handler);

                    }

                    if (temp.getState() == UpdateEngine.UpdateStatusConstants.DOWNLOADING) {

                        DTLog.e(TAG, "setListener: DOWNLOADING");
                        if (newUpdateVersionString == null) {
                            DTLog.e(TAG, "onStatusUpdate: newUpdateVersionString is null");
                        } else {
                            UpdatePojo tempObject = updateMapNew.get(newUpdateVersionString);

                            if (tempObject != null) {

                                if (tempObject.getPercentage() == 0) {
                                    notifyProgressUpdate(newUpdateVersionString,
                                            tempObject.getPercentage(), true);
                                } else {
                                    notifyProgressUpdate(newUpdateVersionString,
                                            tempObject.getPercentage(), false);
                                }
                            }
                        }

                    } else if (temp.getState() == UpdateEngine.UpdateStatusConstants.FINALIZING) {
                        DTLog.e(TAG, "setListener: FINALIZING");
                        notifyProgressUpdate(newUpdateVersionString, 100, false);

                    } else if (temp.getState() == UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT) {

                        DTLog.e(TAG, "******** notify reboot in setListener");
                        if (isCalledByNotification) {
                            UpdatePref.getInstance(getApplicationContext()).saveInstallSuccess(true);
                        }
                        notifyRebootDevice(false, newUpdateVersionString, "Reboot your device", false);

                    } else if (temp.getState() == ProjectConstants.TO_BE_DOWNLOADED_STATE) {
                        DTLog.e(TAG, "setListener: TO_BE_DOWNLOADED_STATE");
                        checkOptionalOrMandatory(temp.getMandatory(), newUpdateVersionString);
                    } else if (temp.getState() == UpdateEngine.UpdateStatusConstants.IDLE) {
                        performABUpdate(temp.getFileHash(), temp.getFileSize(), temp.getMetadataHash(),
                                temp.getMetadataSize(), temp.getPayloadUrl());
                    }

                }

            } else {

                // With nothing in flight, the listener gets initialState with false, the same flag
                // a reset decided by the service would use.
                DTLog.e(TAG, "setListener: newUpdateVersionString null");
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (listener != null) {
                            listener.initialState("Initial state callback", false);
                        }
                    }
                });
            }

        } catch (Exception e) {
            // Any exception, including the one for a null listener, sends Failed to
            // notification-driven callers and queues a reset with the callback flag false.
            DTLog.e(TAG, " exception in setListener: " + e);
            if (isCalledByNotification) {
                Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "DeadSystemException occured", null, false, null);
            }
            setToInitialstate(newUpdateVersionString, "DeadSystemException occured", false);
        }
    }

    /**
     * After this, events are dropped by the notify methods. The next setListener replays only the
     * current update state.
     */
    public void removeListener() {

        DTLog.d("Listener", "----->removed listener");

        listener = null;

    }

    /**
     * Sends the firmware details to the launcher and binds to the update engine for the given version.
     *
     * @param version version to be downloaded
     */
    public synchronized void downloadUpdate(String version) {

        // synchronized, so two callers cannot interleave the model update and the engine
        // rebinding. Does nothing when updateMapNew has no UpdatePojo for the version, so
        // checkUpdate must store it first or it must be restored from the database. It sends
        // scenario 0, then binds; the payload starts on the IDLE status.
        DTLog.e(TAG, "download: newVersion : : " + version);
        if (updateMapNew != null) {

            UpdatePojo updatePojo = updateMapNew.get(version);

            if (updatePojo != null) {

                fwDetailsModel.setCurrentVersion(String.valueOf(Build.VERSION.INCREMENTAL));
                fwDetailsModel.setScenario(0);
                fwDetailsModel.setNewVersion(version);
                fwDetailsModel.fillTypeDefaults();
                fwDetailsModel.stampTime();
                fwDetailsModel.fillLabels();

                String objectStr = gsonObject.toJson(fwDetailsModel);

                DTLog.d(TAG, "FW downloading scenario to launcher app");
                sendFWDetailsToLauncher(objectStr);

                performABUpdate(updatePojo.getFileHash(), updatePojo.getFileSize(), updatePojo.getMetadataHash(), updatePojo.getMetadataSize(), updatePojo.getPayloadUrl());
            } else {
                DTLog.e(TAG, "Update pojo is null, unable to schedule update with update engine");
            }

        }
    }

    /**
     * Resets prevState so this attempt can report analytics, fills the header array and replaces
     * any existing UpdateEngine binding with a new one. Nothing is applied here; the IDLE branch
     * of onStatusUpdate calls applyPayload. A null argument puts the text "null" into the matching
     * header entry.
     */
    private void performABUpdate(String fileHash, String fileSize, String metadataHash, String metadataSize, String payloadUrl) {

        boolean isCalledByNotification = UpdatePref.getInstance(getApplicationContext()).isCalledByNotification();
        try {
            prevState = "-1";
            DTLog.e(TAG, "Setting up header details...");

            headerKeyValuePairs[0] = "FILE_HASH=" + fileHash;
            headerKeyValuePairs[1] = "FILE_SIZE=" + fileSize;
            headerKeyValuePairs[2] = "METADATA_HASH=" + metadataHash;
            headerKeyValuePairs[3] = "METADATA_SIZE=" + metadataSize;


            // before initialise mUpdateEngine, unbind, if possible.
            if (mUpdateEngine == null) {
                mUpdateEngine = new UpdateEngine();
            } else {

                DTLog.e(TAG, "unbinding");
                mUpdateEngine.unbind();
                DTLog.e(TAG, "binding again");
                mUpdateEngine = new UpdateEngine();
            }

            DTLog.e(TAG, "Binding to update engine...");
            mUpdateEngine.bind(mUpdateEngineCallback, handler);
            /*
             * We are binding but we are not applying payload unless we get IDLE.
             * */

        } catch (Exception e) {
            DTLog.e(TAG, "Exeption in performABUpdate : " + e);

            // A ServiceSpecificException saying an update is already applied is handled apart from
            // other failures. The marker SPECIAL_SCENARIO_CHECK_UPDATE replaces the version both
            // in preferences and in the field, the database row for the previous version is
            // deleted and the user is asked to reboot. After the reboot, onCreate treats the
            // marker as a finished install.
            if (e instanceof ServiceSpecificException) {
                String message = e.getMessage();
                if (message.equals("An update already applied, waiting for reboot")) {
                    DTLog.e(TAG, "An update already applied , waiting for reboot");
                    UpdatePref.getInstance(getApplicationContext()).saveVersionString(SPECIAL_SCENARIO_CHECK_UPDATE);
                    deleteVersionFromDB(newUpdateVersionString);
                    newUpdateVersionString = SPECIAL_SCENARIO_CHECK_UPDATE;
                    if (isCalledByNotification) {
                        Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "An update already applied", null, false, null);
                    }
                    notifyRebootDevice(true, newUpdateVersionString, "An update already applied, waiting for reboot", false);
                    return;
                } else {
                    if (isCalledByNotification) {
                        Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Update has been failed", null, false, null);
                    }
                    setToInitialstate(newUpdateVersionString, "Update has been failed because of Service Specific Exception", true);
                }
            } else {
                if (isCalledByNotification) {
                    Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Update has been failed", null, false, null);
                }
                setToInitialstate(newUpdateVersionString, "Update has been failed", true);
            }
        }

    }

    /**
     * Cancels the update of the given version on request from outside.
     */
    public void cancelABUpdate(String newUpdateVersion) {

        // Throws IllegalArgumentException for a null version before any side effect. Otherwise it
        // records cancelled-by-user analytics, reports Failed to notification-driven callers and
        // queues a reset with the callback flag true. The reset also cancels the engine unless the
        // request type is FCM_REQUEST.
        DTLog.e(TAG, "Cancel function called From Outside");
        if (newUpdateVersion == null) {
            throw new IllegalArgumentException(" Parameter is null ");
        }

        DTLog.e(TAG, "Streaming cancelled manually by user, so send analytics..");
        sendAnalytics(newUpdateVersion, ProjectConstants.ANALYTICS_DOWNLOAD_CANCELLED_MANUALLY_BY_USER);

        if (UpdatePref.getInstance(getApplicationContext()).isCalledByNotification()) {
            Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Update cancelled", null, false, null);
        }
        setToInitialstate(newUpdateVersion, "Update cancelled", true);

    }

    /**
     * removes from updateMapNew
     * <p>
     * removes from DateBase
     * <p>
     * cancels the update in progress
     * <p>
     * clears shared preference
     * <p>
     * reset state to NORMAL_STATE
     * <p>
     * notifies state to listeners, so that UI can also be set to initial state
     */
    private void setToInitialstate(String newUpdateVersion, final String message, final boolean isFromCallback) {

        // Queued on the executor, so it runs after any check or status task already waiting. The
        // finally block runs even when removal or cancel throws. It sets newUpdateVersionString to
        // null, clears the saved version, sets update-available to NO, returns state to
        // NORMAL_STATE and posts initialState to the listener.
        executor.execute(new Runnable() {

            @Override
            public void run() {

                try {
                    if (updateMapNew != null) {
                        DTLog.e(TAG, "Removing " + newUpdateVersion + " from mapping...");
                        if (updateMapNew.get(newUpdateVersion) != null) {
                            updateMapNew.remove(newUpdateVersion);
                        }
                    }

                    if (dbHelperABUpdate != null) {
                        DTLog.e(TAG, "Removing entry for " + newUpdateVersion + " from database...");
                        deleteVersionFromDB(newUpdateVersion);
                    }

                    // For an FCM_REQUEST, the engine is left running and only the bookkeeping is
                    // cleared.
                    if (type != ProjectConstants.FCM_REQUEST && mUpdateEngine != null) {
                        DTLog.e(TAG, "Cancelling the in-progress update for " + newUpdateVersion);
                        mUpdateEngine.cancel();
                    }


                } catch (Exception e) {
                    DTLog.e(TAG, "exception in setToInitialstate : " + e);
                } finally {
                    newUpdateVersionString = EMPTY;
                    UpdatePref.getInstance(getApplicationContext()).saveVersionString(newUpdateVersionString);
                    UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");
                    state = ProjectConstants.NORMAL_STATE;
                    notifyInitialState(message, isFromCallback);
                }

            }
        });

    }

    /**
     * Deletes a row only when one exists. dbHelperABUpdate is used without a null check, so
     * callers must run after onCreate has created it.
     */
    private void deleteVersionFromDB(String newVersion) {
        UpdatePojo oldVersionFromDb = dbHelperABUpdate.getUpdate(newVersion);
        if (oldVersionFromDb != null) {
            // This should be deleted here
            DTLog.e(TAG, "OLD DATA EXIST , so I will remove ..");
            dbHelperABUpdate.deleteUpdate(newVersion);
        }
    }

    /**
     * For current update
     *
     * @param newVersion
     */
    public void setToInitialStateWrapper(String newVersion, String reason, boolean isFromCallbackCancel) {

        // Public entry point for bound clients; it queues the same reset on the executor.
        DTLog.e(TAG, "calling setToInitialState for: " + newVersion);
        setToInitialstate(newVersion, reason, isFromCallbackCancel);
    }

    /**
     * Notifies the listener that the service is back in its initial state.
     *
     * @param message
     * @param fromCallbackCancel
     */
    private void notifyInitialState(final String message, final boolean fromCallbackCancel) {

        // fromCallbackCancel is true for engine failures, invalid hashes and user cancels. It is
        // false for resets the service decides itself, such as a maintenance refusal, an ignored
        // FCM_REQUEST offer or an exception.
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (listener != null) {
                    listener.initialState(message, fromCallbackCancel);
                }
            }
        });
    }

    /**
     * This function is called at startup from onStartCommand of UpdateService. It restores the state of a pending update
     * and then checks for update.
     */
    public void resumeDownloadAndCheckUpdateState() {


        // Restores a pending update from the database and copies its stored state into state. It
        // then continues according to that state: TO_BE_DOWNLOADED_STATE repeats the offer
        // decision, IDLE rebinds the engine, DOWNLOADING waits for engine callbacks and
        // UPDATED_NEED_REBOOT is reported as a failure to boot into the new version. Finally it
        // checks or schedules when online, or arms the connectivity receiver when offline.
        if (!isThisServiceRunning) {

            isThisServiceRunning = true;

            UpdatePojo updatePojo;

            DTLog.e(TAG, "Handling reboot scenario >>>>>>>>");

            if (newUpdateVersionString != null) {

                if (updateMapNew != null) {

                    updatePojo = dbHelperABUpdate.getUpdate(newUpdateVersionString);

                    if (updatePojo != null) {
                        if (updateMapNew.get(newUpdateVersionString) != null) {
                            updateMapNew.remove(newUpdateVersionString);
                        }
                        updateMapNew.put(newUpdateVersionString, updatePojo);
                    }

                    updatePojo = updateMapNew.get(newUpdateVersionString);

                    if (updatePojo != null) {

                        // Because state takes the stored value, a later checkUpdate takes the busy
                        // path for any stored state other than NORMAL_STATE.
                        state = updatePojo.getState();

                        if (updatePojo.getState() == UpdateEngine.UpdateStatusConstants.DOWNLOADING) {
                            DTLog.e(TAG, "DOWNLOADING state");
                        } else if (updatePojo.getState() == ProjectConstants.TO_BE_DOWNLOADED_STATE) {
                            /*
                             * Getting checkOptionalOrMandatory for update.
                             * */
                            checkOptionalOrMandatory(updatePojo.getMandatory(), newUpdateVersionString);
                        } else if (updatePojo.getState() == UpdateEngine.UpdateStatusConstants.IDLE) {
                            /*
                             * Getting performABUpdate with fileHash and payloadUrl.
                             * */
                            performABUpdate(updatePojo.getFileHash(), updatePojo.getFileSize(), updatePojo.getMetadataHash(),
                                    updatePojo.getMetadataSize(), updatePojo.getPayloadUrl());
                        } else if (updatePojo.getState() == UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT) {

                            // Still finding UPDATED_NEED_REBOOT on start means the running build
                            // did not change. The entry is dropped, and notification-driven
                            // callers get Failed.
                            DTLog.e(TAG, "UPDATED_NEED_REBOOT state even after reboot :(((((((((((((");

                            if (UpdatePref.getInstance(getApplicationContext()).isCalledByNotification()) {
                                Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Failed to boot into new  FW version", null, false, null);
                            }
                            setToInitialstate(newUpdateVersionString, "Failed to boot into new  FW version", false);

                        } else {
                            DTLog.e(TAG, "onStartCommand: some other state >>>>>>>>");
                        }
                    }
                }

            } else {
                DTLog.e(TAG, "onStartCommand: newUpdateVersionString null >>>>>>>>");
            }

            // The network test decides between deciding on a check now and waiting for the
            // connectivity receiver to do it.
            if (isNetworkAvailable()) {
                scheduleOrCallCheckUpdate();

            } else {
                DTLog.e(TAG, "onStartCommand: Network not available on reboot scenario. Registering the network receiver");
                registerOrUnregisterNetworkConnectivityChangeReceiver(true);
            }
        }
    }

    /**
     * validityTime is in seconds. For example, a validity time of 5,000 and a current time of
     * 5,600 s give 600 <= 900, so the method returns true; at 6,000 s the difference of 1,000
     * makes it false. A missing access key is invalid and leaves the saved flag unchanged.
     * Otherwise the result is also saved as the authentication-status flag.
     */
    public boolean isaccessKeyvalid(long validityTime) {
        String access = UpdatePref.getInstance(getApplicationContext()).getAccessKey();
        if (access == null) {
            return false;
        } else {
            // The access key stays valid for 900 seconds from its validity time
            if (System.currentTimeMillis() / 1000 - validityTime <= 900L) {
                UpdatePref.getInstance(getApplicationContext()).saveIsAuthenticationStatusValid(true);
                return true;
            } else {
                UpdatePref.getInstance(getApplicationContext()).saveIsAuthenticationStatusValid(false);
            }
        }
        return false;
    }

    /**
     * Queued on the executor. It drops the version from memory and the database, clears
     * newUpdateVersionString and the saved version, reports "User declined to update" to
     * notification-driven callers and returns to NORMAL_STATE. Unlike setToInitialstate, it
     * neither cancels the engine nor changes the update-available flag.
     */
    public void ignoreDownload(final String newUpdateVersion) {

        DTLog.e(TAG, "ignoreDownload called");

        executor.execute(new Runnable() {

            @Override
            public void run() {


                if (updateMapNew != null) {
                    updateMapNew.remove(newUpdateVersion);
                }

                if (dbHelperABUpdate != null) {
                    deleteVersionFromDB(newUpdateVersion);
                }

                newUpdateVersionString = EMPTY;
                UpdatePref.getInstance(getApplicationContext()).saveVersionString(newUpdateVersionString);

                if (UpdatePref.getInstance(getApplicationContext()).isCalledByNotification()) {
                    Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "User declined to update", null, false, null);
                }
                state = ProjectConstants.NORMAL_STATE;

                notifyInitialState("Ignore download", false);


            }
        });
    }

    /**
     * Schedules this service to start again after mills milliseconds with an
     * ELAPSED_REALTIME_WAKEUP alarm, which fires even during sleep. It then clears the standby
     * flag and calls PowerManager.goToSleep, found by reflection; a failed lookup or call is only
     * logged. The restart intent has no request extra, so onStartCommand treats it as
     * BOOT_REQUEST, and with standby now false it takes the normal boot path.
     */
    public void sleepFor(long mills, Context mContext) {
        Intent alarmIntent = new Intent(mContext, getClass());
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingAlarmIntent = PendingIntent.getForegroundService(mContext, 1, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() +
                mills), pendingAlarmIntent); //here time is in milliseconds
        PowerManager pm = (PowerManager) mContext.getSystemService(POWER_SERVICE);

        UpdatePref.getInstance(mContext).setSTBStandby(false);

        DTLog.d(TAG, "Go to sleep ..");
        try {
            Method m = pm.getClass().getMethod("goToSleep", long.class);
            m.invoke(pm, SystemClock.uptimeMillis());
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            DTLog.d(TAG, "Error at : " + e.toString());
        }
    }

    /**
     * Every bind returns the same MyBinder, whose getService hands the caller this instance
     * directly. That works only for clients in the same process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public synchronized ComponentName startForegroundServiceAsUser(Intent intent, UserHandle handle) {
        return null;
    }

    public class MyBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    /**
     * The order of steps matters. The foreground notification comes first, then receivers, the
     * observer thread and the periodic timer, then Gson, the analytics thread, the engine, the
     * main handler, the executor and the databases. The install check and later calls depend on
     * all of these existing. The method then detects a finished install, reloads any pending
     * update into updateMapNew and registers the three-AM receiver.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {

        super.onCreate();
        startServiceInForeground();
        DTLog.e(TAG, "onCreate called for FWUpdateService >>>>>>>>>>>");

        // Build.getSerial() requires the READ_PRIVILEGED_PHONE_STATE permission on recent Android
        // versions, hence the lint suppression on this method.
        UpdatePref.getInstance(getApplicationContext()).saveCDSNNumber(Build.getSerial());

        readValues(this);

        alarmManager = (AlarmManager) getApplicationContext().getSystemService(
                Context.ALARM_SERVICE);

        IntentFilter mFilter = new IntentFilter("com.tataelxsi.icx.upgradeNotification");
        // Registered with a broadcast permission, so only senders holding that permission reach
        // this receiver.
        registerReceiver(ownNotificationReceiver, mFilter, "com.tataelxsi.icx.BROADCAST_PERMISSION", null);
        ownNotificationReceiverRegistered = true;

        cdsnObserverHandlerThread.start();
        cdsnObserverHandler = new Handler(cdsnObserverHandlerThread.getLooper());
        // If observer registration fails, the exception is logged and the service keeps running
        // without serial-change updates.
        try {
            cdsnObserver = new CDSNObserver(cdsnObserverHandler);
            contentResolver = getApplicationContext().getContentResolver();
            if (contentResolver != null) {
                //adding cdsn observer
                contentResolver.registerContentObserver(ProjectConstants.URI_CDSN, true, cdsnObserver);
            }

        } catch (SecurityException e) {
            DTLog.e(TAG, "SecurityException while registering for CDSN observer");
        } catch (Exception e) {
            DTLog.e(TAG, "Exception while registering for CDSN observer");
        }

        periodicCheckHandlerThread.start();
        periodicCheckHandler = new Handler(periodicCheckHandlerThread.getLooper());
        DTLog.e(TAG, "I have to schedule periodic check task here...");
        // The periodic timer is armed here with the stored frequency, independent of which start
        // command follows.
        cancelOldAndSchedulePeriodicCheckTask();

        gsonObject = new GsonBuilder().create();

        // ANALYTICS
        analyticsHandlerThread.start();
        // This handler must exist before the install check below calls sendAnalytics, which posts
        // to it.
        analyticsUpdateHandler = new Handler(analyticsHandlerThread.getLooper());
        // everything else
        mUpdateEngine = new UpdateEngine();

        mUpdateEngineCallback = new UpdateEngineCallbackImpl();

        handler = new Handler(Looper.getMainLooper());

        executor = Executors.newFixedThreadPool(MAXIMUM_NUMBER_OF_THREADS);

        analyticsDbHelper = new AnalyticsDbHelper(this);

        state = ProjectConstants.NORMAL_STATE;

        dbHelperABUpdate = new UpdateDbHelper(getApplicationContext());

        currentVersionStringInstalled = String.valueOf(Build.VERSION.INCREMENTAL);

        DTLog.e(TAG, "Incremental Version installed... : "
                + currentVersionStringInstalled);

        String tempVersionValueInPrefs = UpdatePref.getInstance(
                getApplicationContext()).getVersionString();

        DTLog.e("UpdateServiceABUpdate", "onCreate: installed version string :  : : " + tempVersionValueInPrefs);

        // A saved version equal to the running incremental version, ignoring case, or the
        // already-applied marker means the last update is installed. Success analytics are sent,
        // the hook control flag and the saved version are cleared, and a pending Success broadcast
        // goes out once. The last-check timestamp ends at now, so the next check waits a full
        // period.
        if (tempVersionValueInPrefs != null) {

            if (currentVersionStringInstalled
                    .equalsIgnoreCase(tempVersionValueInPrefs) || tempVersionValueInPrefs.equalsIgnoreCase(SPECIAL_SCENARIO_CHECK_UPDATE)) {

                DTLog.e(TAG, "Update was installed .. so i need to clear old ");
                sendAnalytics(currentVersionStringInstalled, ProjectConstants.ANALYTICS_SUCCUSSFULL_INSTALLATION);

                UpdatePref.getInstance(getApplicationContext()).setHookControl(false);

                UpdatePref.getInstance(getApplicationContext()).saveTimeStamp(-1L);


                UpdatePref.getInstance(getApplicationContext()).saveVersionString(EMPTY);


                if (UpdatePref.getInstance(getApplicationContext()).isInstallSuccess()) {
                    UpdatePref.getInstance(getApplicationContext()).saveInstallSuccess(false);
                    Utility.sendBroadcastReceived(getApplicationContext(), "Success", null, tempVersionValueInPrefs, false, null);
                }

                UpdatePref.getInstance(this).saveIsUpdateAvailable("NO");

                DTLog.e(TAG, "Saving time stamp after installation");
                UpdatePref.getInstance(getApplicationContext()).saveTimeStamp(System.currentTimeMillis());

                // The database row is deleted on the PostingThread thread. For the marker no row
                // is deleted here, because performABUpdate already deleted the row for the
                // previous version.
                PostingThread.getInstance().postTask(new Runnable() {
                    @Override
                    public void run() {
                        if (!tempVersionValueInPrefs.equalsIgnoreCase(SPECIAL_SCENARIO_CHECK_UPDATE)) {
                            DTLog.e(TAG, "OLD DATA EXIST , so I will remove ..");
                            deleteVersionFromDB(currentVersionStringInstalled);
                        } else {
                            DTLog.e(TAG, "Special scenario: data was deleted before");
                        }
                    }
                });
                state = ProjectConstants.NORMAL_STATE;
            }
        }

        DTLog.e(TAG, "Application installed version Name : "
                + currentVersionStringInstalled);

        // Reads the in-flight version back from preferences; after a detected install this is the
        // value just cleared.
        newUpdateVersionString = UpdatePref.getInstance(getApplicationContext()).getVersionString();

        if (newUpdateVersionString != null) {
            DTLog.e(TAG, "New Version is available..... : "
                    + newUpdateVersionString);
            if (dbHelperABUpdate != null) {

                UpdatePojo updatePojo = dbHelperABUpdate
                        .getUpdate(newUpdateVersionString);
                if (updatePojo != null) {
                    if (updateMapNew != null) {

                        if (updateMapNew.get(newUpdateVersionString) != null) {
                            updateMapNew.remove(newUpdateVersionString);
                        }

                        updateMapNew.put(newUpdateVersionString, updatePojo);
                    }
                }
            }

        } else {

            DTLog.e(TAG, "NULLLLLLLLLLLLLLLLLLLLLLLLL");
        }

        final Calendar calendar = Calendar.getInstance();
        int amPm = calendar.get(Calendar.AM_PM);
        if (amPm == Calendar.AM) {
            DTLog.d(TAG, "It is " + calendar.get(Calendar.HOUR) + "AM");
        }
        IntentFilter threeAmFilter = new IntentFilter(
                "net.mbcplus.tv.intent.action.OTA_3AM");
        // Registered with the same broadcast permission as the notification receiver, and
        // unregistered in onDestroy through threeAmReceiverRegistred.
        registerReceiver(threeAmReceiver, threeAmFilter, "com.tataelxsi.icx.BROADCAST_PERMISSION", null);
        threeAmReceiverRegistred = true;
    }


    /**
     * On start of the service, onStartCommand is called. The "req123" extra of the intent tells the type of request.
     * Without it, the request is considered as BOOT_REQUEST.
     */
    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {

        // A missing request extra defaults to BOOT_REQUEST, and the non-mandatory flag is cleared
        // for every request. START_REDELIVER_INTENT asks the system to restart the service after a
        // process kill and deliver the last intent again, so that request's branch runs again.
        type = intent.getIntExtra(ProjectConstants.REQUEST_KEY, ProjectConstants.BOOT_REQUEST);

        DTLog.e(TAG, "onStartCommand called for FWUpdateService: Type: " + type);
        UpdatePref.getInstance(getApplicationContext()).saveCDSNNumber(Build.getSerial());
        isBootRequest = false;

        UpdatePref.getInstance(this).setNonMandatoryUpdate(false);

        switch (type) {

            case ProjectConstants.BOOT_REQUEST:
                DTLog.d(TAG, "Boot request called..");
                // In standby the service only puts the device to sleep and schedules its own
                // restart 1 ms later. The restart then runs the normal boot path.
                if (UpdatePref.getInstance(getApplicationContext()).isSTBStandby()) {
                    DTLog.d(TAG, "It is standby mode");
                    sleepFor(1L, getApplicationContext());
                    return START_REDELIVER_INTENT;
                }
                isBootRequest = true;
                DTLog.e(TAG, "onStartCommand UpdateService BOOT_REQUEST: "
                        + isThisServiceRunning);
                resumeDownloadAndCheckUpdateState();
                break;

            case ProjectConstants.ON_UPGRADE_REQUEST:

                DTLog.e(TAG, "onStartCommand ON_UPGRADE_REQUEST ");

                /*
                 * State may be downloading or something else - No matter, let us
                 * clear the entry from db, then we will call setListener from
                 * activity when activity is redrawn after upgrade. Anyhow, that
                 * method is considering null values
                 */
                setToInitialstate(newUpdateVersionString, "Clearing state on upgrade", false);
                // The reset is queued first and the check after it on the same executor. The check
                // therefore starts from NORMAL_STATE with no version pending.
                checkUpdate(ProjectConstants.NOTIFICATION_CHECK_UPDATE_FLAG);
                break;

            case ProjectConstants.START_REQUEST:
                DTLog.e(TAG, "onStartCommand START_REQUEST: " + isThisServiceRunning);
                resumeDownloadAndCheckUpdateState();
                break;

            case ProjectConstants.RMA_REQUEST:
                DTLog.e(TAG, "onStartCommand FMA_REQUEST");
                /*
                 * Setting up isCalledByNotification in shared preference based on whether
                 * checkupdate is called from clicking FMA button
                 * */
                UpdatePref.getInstance(getApplicationContext()).saveCalledByNotification(true);
                checkUpdate(ProjectConstants.NOTIFICATION_CHECK_UPDATE_FLAG);
                break;

            case ProjectConstants.FCM_REQUEST:

                DTLog.e(TAG, "onStartCommand FCM_REQUEST");
                /*
                 * Setting up isCalledByNotification in shared preference based on whether
                 * checkupdate is called by FCM
                 * */
                UpdatePref.getInstance(getApplicationContext()).saveCalledByNotification(false);
                // FCM_REQUEST clears the notification-driven flag, so no result broadcasts are
                // sent, and type stays FCM_REQUEST for the skip logic.
                checkUpdate(ProjectConstants.NORMAL_CHECK_UPDATE_FLAG);
                break;

            case ProjectConstants.OWN_REQUEST:

                DTLog.e(TAG, "onStartCommand OWN_REQUEST");
                /*
                 * Setting up isCalledByNotification in shared preference based on whether
                 * checkupdate is called by own push notification
                 * */
                UpdatePref.getInstance(getApplicationContext()).saveCalledByNotification(true);
                checkUpdate(ProjectConstants.NOTIFICATION_CHECK_UPDATE_FLAG);
                break;

            case ProjectConstants.FTI_REQUEST:

                DTLog.e(TAG, "onStartCommand FTI_REQUEST");
                checkUpdate(ProjectConstants.NOTIFICATION_CHECK_UPDATE_FLAG);
                break;

            case ProjectConstants.SELF_CARE_FW_UPDATE_REQUEST:
                DTLog.e(TAG, "onStartCommand SELF_CARE_FW_UPDATE_REQUEST");
                checkUpdate(ProjectConstants.NOTIFICATION_CHECK_UPDATE_FLAG);
                break;

            case ProjectConstants.ALARM_REBOOT_REQUEST:

                if (!UpdatePref.getInstance(getApplicationContext()).isFTIFlow()) {
                    launchSoftwareUpdateScreenForReboot();
                }
                break;


            case ProjectConstants.STANDBY_FW_UPDATE_REQUEST:
                DTLog.e(TAG, "onStartCommand STANDBY_FW_UPDATE_REQUEST");
                // Only a request whose stand_by_screen_mode extra is true starts a check. type
                // stays STANDBY_FW_UPDATE_REQUEST, which checkOptionalOrMandatory uses to replace
                // the mandatory field.
                isStandBy = intent.getBooleanExtra("stand_by_screen_mode", false);
                if (isStandBy) {
                    checkUpdate(ProjectConstants.NORMAL_CHECK_UPDATE_FLAG);
                }
                break;

            case ProjectConstants.THREE_AM_FW_UPDATE_REQUEST:
                DTLog.e(TAG, "onStartCommand THREE_AM_FW_UPDATE_REQUEST");
                checkUpdate(ProjectConstants.NORMAL_CHECK_UPDATE_FLAG);
                break;
            default:
                break;
        }

        return START_REDELIVER_INTENT;
    }


    /**
     * When this service is destroyed, it will unbind update engine and unregister the receivers and observers.
     */
    @Override
    public void onDestroy() {

        // Stops threads and timers, unbinds the engine and unregisters each receiver only when its
        // flag says it is registered. After executor.shutdown, already queued tasks still run, but
        // new submissions are rejected with RejectedExecutionException.
        super.onDestroy();

        if (analyticsHandlerThread != null) {
            DTLog.e(TAG, "Stopping handler thread");
            // HandlerThread.quit discards messages still queued, so pending analytics posts are
            // dropped. Rows already written stay in the database for the next run.
            analyticsHandlerThread.quit();
        }

        if (mUpdateEngine != null) {

            DTLog.e(TAG, "Unbinding update engine");
            mUpdateEngine.unbind();
        }

        if (periodicCheckHandler != null) {
            periodicCheckHandler.removeCallbacks(periodicCheckRunnable);
        }
        periodicCheckHandlerThread.quit();

        if (executor != null) {
            executor.shutdown();
        }

        registerOrUnregisterNetworkConnectivityChangeReceiver(false);

        if (isNetworkCallbackRegistered) {
            isNetworkCallbackRegistered = false;
            unregisterReceiver(networkStateReceiverForAnalytics);
        }

        if (ownNotificationReceiverRegistered) {
            DTLog.e(TAG, "Own Notification Receiver Was registered , so i will unregister");
            ownNotificationReceiverRegistered = false;
            unregisterReceiver(ownNotificationReceiver);
        }

        if (threeAmReceiverRegistred) {
            DTLog.e(TAG, "three Am Receiver Was registered , so i will unregister");
            threeAmReceiverRegistred = false;
            unregisterReceiver(threeAmReceiver);
        }

        if (cdsnObserverHandlerThread != null) {
            cdsnObserverHandlerThread.quit();
        }

        if (contentResolver != null) {
            contentResolver.unregisterContentObserver(cdsnObserver);
        }
    }


    /**
     * removeCallbacks first guarantees at most one pending periodic run. The delay is the stored
     * pull frequency in milliseconds, e.g. 86,400,000 for 24 hours. Before onCreate creates the
     * handler, the call does nothing.
     */
    private void cancelOldAndSchedulePeriodicCheckTask() {

        DTLog.e(TAG, "cancelOldAndSchedulePeriodicCheckTask called");
        if (periodicCheckHandler != null) {

            //cancelling old runnables
            DTLog.e(TAG, "cancelling scheduled tasks");
            periodicCheckHandler.removeCallbacks(periodicCheckRunnable);

            //scheduling runnable
            DTLog.e(TAG, "scheduling periodic check update task...");
            long firmwarePullFrequency = UpdatePref.getInstance(getApplicationContext()).getFirmwarePullFrequency();
            periodicCheckHandler.postDelayed(periodicCheckRunnable, firmwarePullFrequency);
        }
    }

    /**
     * Looks only at whether the active network is connected, not whether the server is reachable.
     * checkUpdate therefore reports a server that did not answer separately.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /*
     * ANALYTICS
     * */
    private void sendAllPendingAnalytics() {
        // Offline it does nothing. Online it reads every stored entry on the analytics thread and
        // posts one send per entry. Each send deletes its row once it gets a final answer.
        if (isNetworkAvailable()) {
            analyticsUpdateHandler.post(new Runnable() {
                @Override
                public void run() {
                    analyticEntries = analyticsDbHelper.getAllAnalytics();
                    DTLog.e(TAG, "analyticEntries size : " + analyticEntries.size());
                    if (analyticEntries.size() > 0) {
                        for (AnalyticsEntry entry : analyticEntries) {
                            sendAppUpdateAnalyticsToServer(entry.getVersion(), entry.getState());
                        }
                    } else {
                        DTLog.e(TAG, "analyticEntries size : 0");
                    }
                }
            });
        }
    }

    /**
     * Both posts go to the same analytics looper, so the entry is stored before the send runs. A
     * failed send leaves the row for sendAllPendingAnalytics to retry.
     */
    private void sendAnalytics(String version, String state) {

        analyticsUpdateHandler.post(new Runnable() {
            @Override
            public void run() {
                DTLog.e(TAG, "Saving (" + version + "," + state + ") entry into database");
                analyticsDbHelper.addAnalytics(new AnalyticsEntry(AnalyticsIdHelper.buildId(version, state),
                        version, state, AnalyticsIdHelper.currentTime()));
            }
        });

        sendAppUpdateAnalyticsToServer(version, state);

    }

    /**
     * Keeps networkStateReceiverForAnalytics registered while rows remain. An empty database with
     * the receiver registered unregisters it; in every other case the receiver is registered if it
     * is not already.
     */
    private void registerOrUnregisterAnalytics() {
        if (analyticsDbHelper.getAnalyticsCount() == 0 && isNetworkCallbackRegistered) {
            DTLog.e(TAG, "Firmware update analytics database is empty");
            DTLog.e(TAG, "Firmware Unregistering networkStateReceiverForAnalytics...");
            unregisterReceiver(networkStateReceiverForAnalytics);
            isNetworkCallbackRegistered = false;
        } else {
            registeringNetworkCallback();
        }
    }

    /**
     * Runs on the analytics thread. It refreshes the access key and registration if needed, then
     * posts version and state to /application/fwupdateconfirmation. The row is deleted on success,
     * on the invalid-STB code (which also clears registration) and on the two codes treated as
     * final. Other codes, an empty reply or an exception keep the row for a later retry.
     */
    private void sendAppUpdateAnalyticsToServer(final String version, final String state) {

        analyticsUpdateHandler.post(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {

                DTLog.e(TAG, "Sending firmware update analytics to server...");
                try {

                    long tokenValidityTime = UpdatePref.getInstance(getApplicationContext()).getValidityTime();
                    if (!isaccessKeyvalid(tokenValidityTime)) {
                        doAuthentication();
                    }

                    boolean res = UpdatePref.getInstance(getApplicationContext()).getRegistrationStatus();
                    if (!res) {
                        res = doRegistration();
                        UpdatePref.getInstance(getApplicationContext()).saveRegistrationSuccessStatus(res);
                    }

                    String cdsnNumber = UpdatePref.getInstance(getApplicationContext()).getCdsnNumber();
                    if (cdsnNumber == null || cdsnNumber.isEmpty()) {
                        Build.getSerial();
                    }

                    String pid = UpdatePref.getInstance(getApplicationContext()).getPseudonymisedId();
                    if (pid == null) {
                        Utility.getPidUsingSerial(getApplicationContext());
                        pid = UpdatePref.getInstance(getApplicationContext()).getPseudonymisedId();
                    }

                    String info = "stbModel="
                            + ProjectConstants.MODEL
                            + "&stbMake="
                            + URLEncoder.encode(Build.MANUFACTURER, "UTF-8")
                            + "&serialNumber="
                            + URLEncoder.encode(pid, "UTF-8")
                            + "&category="
                            + URLEncoder.encode(ProjectConstants.FIRMWARE_UPDATE, "UTF-8")
                            + "&version="
                            + URLEncoder.encode(version, "UTF-8")
                            + "&mode="
                            + URLEncoder.encode(ProjectConstants.MODE_NORMAL, "UTF-8")
                            + "&state="
                            + URLEncoder.encode(state, "UTF-8");

                    final String response = HttpPoster.post(
                            info,
                            UpdatePref.getInstance(getApplicationContext()).getSeverIP(),
                            "/application/fwupdateconfirmation",
                            UpdatePref.getInstance(getApplicationContext()).getAccessKey());

                    /**
                     * Json is converted to objects here itself.
                     */
                    if (!TextUtils.isEmpty(response)) {

                        DTLog.i(TAG, "Firmware Send analytics Response : " + response);

                        JSONObject jsonObject = new JSONObject(response);
                        String responseCode = jsonObject.getString("responseCode");
                        DTLog.e(TAG, "Firmware Send analytics Response code : " + responseCode);


                        if (!TextUtils.isEmpty(responseCode)) {
                            if (responseCode.equals(ProjectConstants.SUCCESS_RESPONSE_CODE)) {
                                DTLog.e(TAG, "Firmware update analytics sent successfully");
                                analyticsDbHelper.deleteAnalytics(version, state);

                            } else if (responseCode.equals(ProjectConstants.INVALID_STB_OR_AUTHENTICATION_FAILED_CODE)) {
                                DTLog.e(TAG, "Invalid STB or authentication failed");
                                UpdatePref.getInstance(getApplicationContext()).saveRegistrationSuccessStatus(false);
                                analyticsDbHelper.deleteAnalytics(version, state);

                            } else if ((responseCode.equals("104")) || responseCode.equals(ProjectConstants.INVALID_DATA_SENT_CODE)) {

                                DTLog.e(TAG, "Firmware update analytics is not successful with 107 or 104 error: Deleting from DB as it can never be successful.");
                                analyticsDbHelper.deleteAnalytics(version, state);

                            } else {
                                DTLog.e(TAG, "Firmware Sending update analytics is not successful, nothing to do");
                            }
                        }
                    } else {
                        DTLog.e(TAG, "Analytics response: >> is null");
                        // resetting IsUpdate to NO
                        UpdatePref.getInstance(getApplicationContext()).saveIsUpdateAvailable("NO");
                    }

                    registerOrUnregisterAnalytics();
                } catch (Exception e) {

                    // A reply without a responseCode field makes JSONObject.getString throw. That
                    // lands here, and the row is kept.
                    DTLog.e(TAG, "Exception in sendAnalyticsToserver, reason : " + e.getMessage());
                    registerOrUnregisterAnalytics();
                }
                DTLog.e(TAG, "End of sending firmware analytics");
            }
        });
    }

    /**
     * Idempotent: a second call while the receiver is registered only logs.
     */
    private void registeringNetworkCallback() {
        if (!isNetworkCallbackRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(NETWORK_CONNECTIVITY_ACTION);
            registerReceiver(networkStateReceiverForAnalytics, filter);
            isNetworkCallbackRegistered = true;
        } else {
            DTLog.e(TAG, "networkStateReceiverForAnalytics is already registerd, no need to register again");
        }
    }

    /**
     * Both registration and removal are guarded by the flag, so either can be called repeatedly.
     * On Android 7 and later, apps receive CONNECTIVITY_CHANGE only through a receiver registered
     * at runtime like this one.
     */
    private void registerOrUnregisterNetworkConnectivityChangeReceiver(
            boolean isRegisterTask) {

        if (isRegisterTask) {
            if (netWorkConnectivityChangeReceiverRegistered) {
                return;
            } else {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(NETWORK_CONNECTIVITY_ACTION);
                registerReceiver(networkConnectivityChangeReceiver, intentFilter);
                netWorkConnectivityChangeReceiverRegistered = true;
            }
        } else {
            if (!netWorkConnectivityChangeReceiverRegistered) {
                return;
            } else {
                unregisterReceiver(networkConnectivityChangeReceiver);
                netWorkConnectivityChangeReceiverRegistered = false;

            }
        }
    }

}
