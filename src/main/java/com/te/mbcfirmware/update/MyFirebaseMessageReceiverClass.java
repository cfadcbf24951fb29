/*
 * Handles Firebase Cloud Messaging callbacks. Incoming messages become background work that starts
 * the update flow, and each new registration token is stored and forwarded to the server once
 * registration is confirmed. Both paths write to UpdatePref before doing anything else.
 */
package com.te.mbcfirmware.update;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dt.otadownloader.constants.ProjectConstants;
import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.util.UpdatePref;
import com.dt.otadownloader.util.Utility;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dt.otadownloader.workmanager.LaunchServiceWorker;

/**
 * Any message with a data map marks a push update and enqueues a single LaunchServiceWorker run
 * with req123 4. The payload contents are not read.
 */
public class MyFirebaseMessageReceiverClass extends FirebaseMessagingService {

    private final static String TAG = MyFirebaseMessageReceiverClass.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DTLog.e(TAG, "FCM notification received: " + remoteMessage);
        // The push flag is saved before the request is queued. Each message enqueues a new
        // independent request with no unique name, so repeated messages queue repeated runs.
        if (remoteMessage.getData() != null) {
            DTLog.d(TAG, "starting update ");
            UpdatePref.getInstance(getApplicationContext()).saveIsPushUpdate(true);
            Data.Builder builder = new Data.Builder();
            builder.putInt(ProjectConstants.REQUEST_KEY, ProjectConstants.FCM_REQUEST);
            Data data = builder.build();
            WorkManager.getInstance(getApplicationContext()).enqueue(
                    new OneTimeWorkRequest.Builder(LaunchServiceWorker.class).setInputData(data).build()
            );
        }
    }

    /**
     * Follows the same save-then-send rule as the token fetch in MainActivity: until registration
     * is confirmed, the token is only stored.
     */
    @Override
    public void onNewToken(String token) {
        DTLog.i(TAG, "token received");
        DTLog.e(TAG, "send token to server");
        UpdatePref.getInstance(getApplicationContext()).saveFcmToken(token);
        // Check whether we already get the confirmation of successful registration
        if (UpdatePref.getInstance(getApplicationContext()).getRegistrationStatus()) {
            Utility.sendFcmTokenToServer(getApplicationContext(), token);
        }
    }
}
