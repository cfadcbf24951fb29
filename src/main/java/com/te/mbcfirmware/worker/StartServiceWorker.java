package com.te.mbcfirmware.worker;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dt.otadownloader.UpdateService;

/**
 * Starts UpdateService with the "req123" code and the "stand_by_screen_mode" flag of its input
 * data, as UnlockReceiver does directly on screen off.
 */
public class StartServiceWorker extends Worker {

    public StartServiceWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        Intent intent = new Intent(getApplicationContext(), UpdateService.class);
        intent.putExtra("req123", input.getInt("req123", 0));
        intent.putExtra("stand_by_screen_mode", input.getBoolean("stand_by_screen_mode", false));
        getApplicationContext().startForegroundService(intent);
        return Result.success();
    }
}
