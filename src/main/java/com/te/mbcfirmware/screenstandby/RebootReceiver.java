/*
 * Registers an UnlockReceiver for screen on/off and a custom permission action whenever this
 * receiver gets any broadcast.
 */
package com.te.mbcfirmware.screenstandby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dt.otadownloader.logger.DTLog;

public class RebootReceiver extends BroadcastReceiver {
    private UnlockReceiver unlockReceiver = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        DTLog.e("onReceive", "reboot receiver");

        // Registers the unlock receiver for screen on/off and permission broadcasts
        try {
            // Screen on/off broadcasts reach only receivers registered at runtime.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF );
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction("com.te.mbcfirmware.update.BROADCAST_PERMISSION");
            unlockReceiver = new UnlockReceiver();
            // The context given to onReceive cannot register receivers, so the application context
            // is used.
            context.getApplicationContext().registerReceiver(unlockReceiver, filter);
        }catch(Exception ex){}
    }
}
