/*
 * Ends the FTI upgrade. If the stored update status is "YES", it launches the firmware updater
 * activity. It then always broadcasts a stop request, restricted to receivers holding the FTI
 * broadcast permission, and closes with RESULT_OK in the same onCreate call. A later RESULT_OK
 * from the updater, under request code 100, also closes the hook.
 */
package com.te.mbcfirmware.update.hook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.util.UpdatePref;

/**
 * This activity comes at the end of the
 * FTI upgrade process.
 */
public class HookEndActivity extends HookActivity {

    private final static String logTag = "HookEndActivity";
    private int timeoutSeconds = 60;

    /**
     * Uses an implicit intent, so whichever activity handles the updater action starts, with
     * launcher=false and NEW_TASK|CLEAR_TOP. Any exception, such as no matching activity, is
     * logged and swallowed so the hook still closes.
     */
    private void launchFirmwareUpdater(Context context) {
        try {
            Log.e(logTag, "FirmwareUpdateApp opened");
            Intent intent = new Intent("com.te.dmsFirmware.updater.LAUNCHER_UPDATE");
            intent.putExtra("launcher", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 100);
        } catch (Exception e) {
            DTLog.e(logTag, "Exception in startFirmwareUpdaterApp: " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 100 is handled, and only RESULT_OK closes the hook; other results
        // leave it as is.
        switch (requestCode) {
            case 100:
                DTLog.e(logTag, "It is Firmware Updater App");
                if (resultCode == RESULT_OK) {
                    //Closing the hook
                    setResultOk();
                    finish();
                }
                break;
        }
    }

    /**
     * Leaves out super, so the back key does nothing while this hook is shown.
     */
    @Override
    public void onBackPressed(){
        DTLog.e(logTag, "onBackPressed called");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DTLog.e(logTag, " HookEndActivity called -->");

        String updateStatus = UpdatePref.getInstance(this).getIsUpdateAvailable();
        // The match ignores case, so "yes" also launches; "NO", "PENDING" or any other value skips
        // the updater.
        if(updateStatus.equalsIgnoreCase("YES")) {
            DTLog.d(logTag, "update available");
            launchFirmwareUpdater(this);
        }
        // Sent whether or not the updater launched; only receivers holding the named permission
        // receive it.
        Intent broadcastStartIntent = new Intent();
        broadcastStartIntent.setAction("com.te.mbcapps.updater.hook.HookPostNetworkFollowupActivity.START_ACTION");
        broadcastStartIntent.putExtra("stop_firmware_updater_upgrade",true);
        this.sendBroadcast(broadcastStartIntent,"com.te.mbcapps.updater.FTI_BROADCAST_PERMISSION");

        //Closing the hook
        setResultOk();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DTLog.d(logTag, "onDestroy called");
    }

}
