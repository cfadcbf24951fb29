package com.te.mbcfirmware.update.hook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.util.UpdatePref;

/**
 * This activity waits for the update status and starts
 * the firmware updater when an update is available.
 */
public class HookPostNetworkFollowupActivity extends BaseActivity {

    private final static String logTag = "HookPostNetworkFollowupActivity";

    Runnable pendingRunnable;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * "YES" starts the updater and "NO" closes with OK. Any other value sets OK but keeps the
     * activity open, so a PENDING status can still be polled.
     */
    private void handleUpdateStatus(Context context) {
        String updateStatus = UpdatePref.getInstance(this).getIsUpdateAvailable();
        if(updateStatus.equalsIgnoreCase("YES")) {
            DTLog.e(logTag, "Firmware Update is available so starting the Agent");
            launchFirmwareUpdater(context);
        } else if (updateStatus.equalsIgnoreCase("NO")) {
            // No update, nothing to launch
        } else {
            DTLog.e(logTag, "Update Status: " + updateStatus);
            setResult(RESULT_OK);
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * While the status is PENDING, pendingRunnable is posted again on the main looper after 1000
     * ms, giving one check per second.
     */
    private void checkUpdateStatus() {
        String updateStatus = UpdatePref.getInstance(this).getIsUpdateAvailable();
        if (!updateStatus.equalsIgnoreCase("PENDING")) {
            handleUpdateStatus(this);
        } else {
            DTLog.e(logTag, "mRunnable updateStatus is: PENDING");
            handler.postDelayed(pendingRunnable, 1000);
        }
    }

    private void launchFirmwareUpdater(Context context) {
        try {
            pendingRunnable = null;
            Log.e(logTag, "FirmwareUpdateApp opened");
            // The FTI process is flagged as running before the updater is started.
            UpdatePref.getInstance(context).saveFTIProcess(true);
            Intent intent = new Intent("com.te.dmsFirmware.updater.LAUNCHER_UPDATE");
            intent.putExtra("launcher", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 100);
        } catch (Exception e) {
            DTLog.e(logTag, "Exception in startFirmwareUpdaterApp: " + e.getMessage());
            // The updater did not start, so the FTI process is not running.
            UpdatePref.getInstance(context).saveFTIProcess(false);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DTLog.e(logTag, "Hi HookPostNetworkFollowUpActivity created..");
        handleUpdateStatus(this);

        // pendingRunnable must be assigned before run(), because a PENDING status posts this
        // field. A YES or NO status was already handled above and finished the activity.
        pendingRunnable = () -> checkUpdateStatus();
        if (!isFinishing()) {
            pendingRunnable.run();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the once-a-second poll of a PENDING status.
        handler.removeCallbacks(pendingRunnable);
    }
}
