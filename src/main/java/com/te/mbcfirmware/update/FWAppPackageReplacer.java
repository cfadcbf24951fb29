/*
 * Handles the app's own package-replaced broadcast by scanning the running processes for entries
 * that list this package, and starts UpdateService in the foreground with START_REQUEST when the
 * package name matches the updater's. getActivityManager returns a manager only for
 * ACTION_MY_PACKAGE_REPLACED, so other broadcasts end without work. Any exception during the scan
 * is caught and logged.
 */
package com.te.mbcfirmware.update;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dt.otadownloader.constants.ProjectConstants;
import com.dt.otadownloader.UpdateService;
import com.dt.otadownloader.logger.DTLog;

import java.util.List;

public class FWAppPackageReplacer extends BroadcastReceiver {

    /**
     * Returns null for a null intent, a null action or any other action, which is how onReceive
     * filters what it handles.
     */
    private ActivityManager getActivityManager(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED))
                return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            else
                return null;
        }
        return null;
    }

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            ActivityManager manager = getActivityManager(context, intent);
            if (manager != null) {
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
                if (!runningProcesses.isEmpty()) {
                    Intent serviceIntent = new Intent(context, UpdateService.class);

                    // The same service intent is reused, so if this package appears in several
                    // process entries, startForegroundService is called once per match.
                    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                        //List of apps running in same process
                        for (String packageName : processInfo.pkgList) {
                            if (context.getPackageName().equals(packageName)) {
                                String currentPackageName = context.getPackageName();
                                DTLog.e("FWAppPackageReplacer", "Background Apps update" + " :" + currentPackageName);

                                // The service starts only when this app's package name equals this
                                // literal, ignoring case; otherwise a match is just logged.
                                if (currentPackageName.equalsIgnoreCase("com.te.mbcfirmware.update")) {
                                    DTLog.e("FWAppPackageReplacer", "It is Firmware Updater App. So starting the service");
                                    serviceIntent.putExtra(ProjectConstants.REQUEST_KEY, ProjectConstants.START_REQUEST);
                                    //Start the updater service in the foreground
                                    context.startForegroundService(serviceIntent);
                                }
                            } else {
                                DTLog.e("FWAppPackageReplacer", "Some other application");
                            }
                        }
                    }
                } else {
                    DTLog.e("FWAppPackageReplacer", "Running tasks list is empty");
                }
            }
        } catch (Exception e) {
            // Any exception ends the scan and is only logged.
            DTLog.e("FWAppPackageReplacer", e.getMessage());
        }
    }
}
