/*
 * Handles firmware-update broadcasts from other apps. For the upgrade action it clears the
 * own-push-in-progress flag, then either answers with a "Rejected" broadcast, when a
 * notification-started update is already running, or stores the sender's UUID and queues a
 * one-time worker tagged as an RMA request. Any other action only sets the FTI flag in UpdatePref.
 */
package com.dt.otadownloader.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dt.otadownloader.constants.ProjectConstants;
import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.workmanager.LaunchServiceWorker;

public class UpdateBroadcastReceiver extends BroadcastReceiver {

    private static String TAG = UpdateBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        DTLog.e(TAG, "Data Received for Firmware update from External App in BroadcastReceiver");
        if (intent.getAction().equals("com.tataelxsi.icx.upgradeFirmware")) {
            // The flag is cleared before branching, so it ends up false on both the reject path
            // and the launch path.
            UpdatePref.getInstance(context).saveIsOwnPushUpdateInProgress(false);
            DTLog.e(TAG, "upgradeFirmware Received from External App in BroadcastReceiver" + "Uuid: " + intent.getStringExtra(UpdatePref.UUID));
            // A true called_by_notification flag means an update started from a notification is
            // already in progress, so this request is refused rather than queued.
            if (UpdatePref.getInstance(context).isCalledByNotification()) {
                DTLog.e(TAG, "Broadcast sent with REJECTED status from UpdateBroadcastReceiver!!!!");
                Utility.sendBroadcastReceived(context, "Rejected",  "Download in progress", null, true, intent.getStringExtra(UpdatePref.UUID));
            } else {
                enqueueLaunchWorker(context, intent, ProjectConstants.RMA_REQUEST);
            }
        } else {
            DTLog.e(TAG, "Data Received for Firmware update from FTI Request");
            UpdatePref.getInstance(context).saveFTIProcess(true);
        }
    }

    /**
     * Saves the received UUID and enqueues the LaunchServiceWorker
     *
     * @param context -- Receiver context
     */
    private void enqueueLaunchWorker(Context context, Intent intent, int requestCode) {
        // The UUID is saved before the work is enqueued so the launched worker can read it back
        // from preferences. saveUUID uses apply, which updates the in-memory value at once.
        UpdatePref.getInstance(context).saveUUID(intent.getStringExtra(UpdatePref.UUID));
        Data.Builder builder = new Data.Builder();
        // The worker receives only the request code in its input data; the UUID travels through
        // preferences instead.
        builder.putInt(ProjectConstants.REQUEST_KEY, requestCode);
        Data reqData = builder.build();

        OneTimeWorkRequest serviceLaunchWorker =
                new OneTimeWorkRequest.Builder(LaunchServiceWorker.class)
                        .setInputData(reqData)
                        .build();

        WorkManager.getInstance().enqueue(serviceLaunchWorker);
    }
}
