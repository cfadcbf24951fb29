/*
 * Logs each broadcast it receives and then asks the shared NetworkStatusNotifier to refresh,
 * running that refresh in a posted Runnable rather than inside onReceive.
 */
package com.te.mbcfirmware.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dt.otadownloader.logger.DTLog;

import app.network2.NetworkStatusNotifier;

public class NetworkStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DTLog.e("NetworkStatusReceiver", "NetworkStatusReceived : " + intent.getAction());
        // The Handler is tied to the looper of the thread running onReceive, so the refresh runs
        // on that thread after onReceive returns.
        new Handler().post(new ContextRunnable(context));
    }


    class ContextRunnable implements Runnable {
        private Context context;

        private ContextRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            NetworkStatusNotifier.getInstance(context).refresh();
        }
    }
}
