/*
 * Reacts only to the firmware wake-up action by enqueueing a one-time LaunchServiceWorker job
 * whose input holds the boot request code under REQUEST_KEY; a broadcast with any other action
 * does nothing.
 */
package com.dt.otadownloader;

import static com.dt.otadownloader.constants.ProjectConstants.BOOT_REQUEST;
import static com.dt.otadownloader.constants.ProjectConstants.FIRMWARE_UPDATE_WAKE_UP_ACTION;
import static com.dt.otadownloader.constants.ProjectConstants.REQUEST_KEY;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.workmanager.LaunchServiceWorker;

public class WakeUpBroadcastReceiver extends BroadcastReceiver
{
  /**
   * Public no-argument constructor lets the platform create the receiver.
   */
  public WakeUpBroadcastReceiver ()
  {
  }

  @Override
  public void onReceive (Context context, Intent intent)
  {
    String action = intent.getAction();
    if (action.equals(FIRMWARE_UPDATE_WAKE_UP_ACTION))
    {
      DTLog.e("WakeUpBroadcastReceiver", "WakeUpBroadcastReceiver: " + " onReceive called ");
      Data.Builder builder = new Data.Builder();
      // Code 0 differs from the alarm receiver's 2 and 10, so the input data still shows which
      // receiver started the work.
      builder.putInt(REQUEST_KEY, BOOT_REQUEST);
      Data data = builder.build();
      OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(LaunchServiceWorker.class)
          .setInputData(data)
          .build();
      WorkManager.getInstance(context).enqueue(work);
    }
  }
}
