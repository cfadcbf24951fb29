/*
 * Runs as a WorkManager job that starts UpdateService as a foreground service, copying the request
 * code and stand by screen flag from the job's input data into the service intent.
 */
package com.dt.otadownloader.workmanager;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dt.otadownloader.constants.ProjectConstants;
import com.dt.otadownloader.UpdateService;

/**
 * Turns a queued work request into an UpdateService start and passes on the "req123" code and the
 * "stand_by_screen_mode" flag from its input data.
 */
public class LaunchServiceWorker extends Worker {
    private final Context context;
    private final Data inputData;

    public LaunchServiceWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
        inputData = params.getInputData();

    }

    @NonNull
    @Override
    public Result doWork() {
        Intent intent = new Intent(context, UpdateService.class);
        // A job enqueued without a request code falls back to BOOT_REQUEST, and a missing stand by
        // flag reads as false.
        intent.putExtra(ProjectConstants.REQUEST_KEY, inputData.getInt(ProjectConstants.REQUEST_KEY, ProjectConstants.BOOT_REQUEST));
        intent.putExtra(ProjectConstants.STANDBY_SCREEN_MODE, inputData.getBoolean(ProjectConstants.STANDBY_SCREEN_MODE, false));
        context.startForegroundService(intent);
        // Success is reported as soon as the start is handed to the system.
        return Result.success();
    }
}
