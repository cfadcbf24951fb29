/*
 * Turns an alarm broadcast into a one-time WorkManager job run by LaunchServiceWorker. The
 * intent's THREE_AM_UPDATE_INTENT extra picks the request code stored under REQUEST_KEY: true
 * gives the three-AM firmware update code, and false or a missing extra gives the alarm reboot
 * code.
 */
package com.dt.otadownloader;

import static com.dt.otadownloader.constants.ProjectConstants.ALARM_REBOOT_REQUEST;
import static com.dt.otadownloader.constants.ProjectConstants.REQUEST_KEY;
import static com.dt.otadownloader.constants.ProjectConstants.THREE_AM_FW_UPDATE_REQUEST;
import static com.dt.otadownloader.constants.ProjectConstants.THREE_AM_UPDATE_INTENT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.workmanager.LaunchServiceWorker;

public class RebootDeviceAlarmReceiver extends BroadcastReceiver
{
  private boolean threeAmUpdate = false;

  @Override
  public void onReceive (Context context, Intent intent)
  {
      // Assigned on every broadcast before it is read, so no value carries over from an earlier
      // call.
      threeAmUpdate = intent.getBooleanExtra(THREE_AM_UPDATE_INTENT,false);
    DTLog.e("DeviceAlarmReceiver", "onReceive called>>>>>>>>>>>>>");
    Data.Builder builder = new Data.Builder();
    if(threeAmUpdate)
    {
      DTLog.e("DeviceAlarmReceiver", "onReceive called for 3AM FW update.");
      builder.putInt(REQUEST_KEY, THREE_AM_FW_UPDATE_REQUEST);
    }
    else
    {
      DTLog.e("DeviceAlarmReceiver", "onReceive called for RebootDeviceAlarmReceiver>>>>>>>>>>>>>");
      builder.putInt(REQUEST_KEY, ALARM_REBOOT_REQUEST);
    }
    Data data = builder.build();
    OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(LaunchServiceWorker.class)
        .setInputData(data)
        .build();
    // Each broadcast enqueues its own request, and onReceive returns without waiting for the work
    // to run.
    WorkManager.getInstance(context).enqueue(work);
  }
}
