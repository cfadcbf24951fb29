/*
 * Records in UpdatePref whether the setup wizard hook is running: HOOK_BEGIN saves true, HOOK_END
 * saves false, and any other action changes nothing.
 */
package com.te.mbcfirmware.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.util.UpdatePref;

public class HookControlReceiver extends BroadcastReceiver {
    private static final String TAG = HookControlReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        DTLog.e(TAG, "received HookControlBroadcast");
        //Saves whether the setup wizard hook has begun or ended.
        if (intent.getAction().equals("com.android.setupwizard.action.HOOK_BEGIN")) {
            DTLog.e(TAG, "HOOK_BEGIN");
            UpdatePref.getInstance(context).saveFTIProcess( true);
        } else if (intent.getAction().equals("com.android.setupwizard.action.HOOK_END")) {
            DTLog.e(TAG, "HOOK_END");
            UpdatePref.getInstance(context).saveFTIProcess( false);
        }

    }
}
