/*
 * Reacts to screen off and screen on broadcasts by storing the stand by state in UpdatePref and
 * starting UpdateService with a stand by firmware request. The flag sent is true when the screen
 * turns off and false when it turns on. Any other action, or an action differing only in case, is
 * matched with equalsIgnoreCase and otherwise ignored.
 */
package com.te.mbcfirmware.screenstandby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dt.otadownloader.constants.ProjectConstants;
import com.dt.otadownloader.UpdateService;
import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.util.UpdatePref;

public class UnlockReceiver extends BroadcastReceiver {

    private static final String TAG = UnlockReceiver.class.getSimpleName();


    /**
     * Both screen events send the same STANDBY_FW_UPDATE_REQUEST; only the boolean differs, so the
     * service has to tell the two apart by that flag.
     */
    public void requestStandByCheck(final Context context, boolean isStandByModeAllowed) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra(ProjectConstants.REQUEST_KEY, ProjectConstants.STANDBY_FW_UPDATE_REQUEST);
        intent.putExtra(ProjectConstants.STANDBY_SCREEN_MODE, isStandByModeAllowed);
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        //Filter Only Screen OFF & ON
        // Events, Not Other Events
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
            DTLog.d(TAG, "Screen is off so performing stand by mode check update.");
            // The preference is written before the service start is requested, so it already holds
            // the new state when the request is sent.
            UpdatePref.getInstance(context).setSTBStandby(true);
            //Perform Check Update
            requestStandByCheck(context, true);
        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
            DTLog.d(TAG, "Screen is on so enabling Normal flow.");
            UpdatePref.getInstance(context).setSTBStandby(false);
            requestStandByCheck(context, false);
        }
    }
}
