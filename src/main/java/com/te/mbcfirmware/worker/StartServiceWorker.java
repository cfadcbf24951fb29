package com.te.mbcfirmware.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.dt.otadownloader.workmanager.LaunchServiceWorker;

/**
 * LaunchServiceWorker under the name DownloadConfirmationActivity queues the standby check with:
 * it starts UpdateService with the "req123" code and the "stand_by_screen_mode" flag, as
 * UnlockReceiver does directly on screen off.
 */
public class StartServiceWorker extends LaunchServiceWorker {

    public StartServiceWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }
}
