/*
 * Asks the user to confirm a device reboot, using UpdateService both for the reboot and for a
 * later reminder. onCreate takes the version from the extras, substitutes a special marker when it
 * is missing, builds the dialog texts and then binds to the service. The dialog appears only once
 * the connection delivers the service, because both buttons need it. Reboot resets the postponed
 * count and reboots at once, while cancel asks the service for a reminder alarm and closes the
 * screen.
 */
package com.te.mbcfirmware.update;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;

import com.dt.otadownloader.UpdateService;
import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.util.UpdatePref;
import com.dt.otadownloader.util.Utility;

public class RebootConfirmationActivity extends Activity {

    private static final String TAG = "RebootConfirmationActivity";
    private String version;
    private ConfirmationDialog confirmationDialog;
    private String message;
    private String rebootLabel;
    private String cancelLabel;
    private UpdateService updateService;
    private boolean isServiceBound = false;

    /**
     * version must already be non-null. The marker value selects the fixed text, and any other
     * value is formatted into the template; for example, version "2.1" fills the template's
     * placeholder.
     */
    private void loadDialogTexts() {
        Resources resources = getResources();
        if (version.equalsIgnoreCase("special_scenario_check_update")) {
            message = resources.getString(R.string.reboot_confirmation_new_text);
        } else {
            String confirmationTextTemplate = resources.getString(R.string.reboot_confirmation_text);
            message = String.format(confirmationTextTemplate, version);
        }
        rebootLabel = resources.getString(R.string.reboot);
        cancelLabel = resources.getString(R.string.cancel);
    }

    /**
     * Before the user chooses anything, this clears the FTI process flag, sends the
     * safe-to-upgrade broadcast with true and stores NO as update-available. These effects stay in
     * place even if the user then cancels.
     */
    private void showRebootDialog() {
        confirmationDialog.setMessage(message);
        confirmationDialog.setPositiveText(rebootLabel);
        confirmationDialog.setNegativeText(cancelLabel);
        confirmationDialog.setCancelable(false);
        UpdatePref.getInstance(getApplicationContext()).saveFTIProcess(false);
        DTLog.e(TAG, "showing reboot dialog");
        Utility.sendSafeToUpgradeBroadcast(getApplicationContext(), true);
        UpdatePref.getInstance(this).saveIsUpdateAvailable("NO");
        confirmationDialog.setCallback(new ConfirmationDialog.ConfirmationCallback() {
            @Override
            public void onPositive() {
                DTLog.e(TAG, "safe to upgrade broadcast sent");
                DTLog.d(TAG, "Reboot confirmation called, so marking postponed count is 0");
                UpdatePref.getInstance(getBaseContext()).setPostponedCount(0);
                confirmationDialog.cancel();
                updateService.rebootNow();
            }

            @Override
            public void onNegative() {
                DTLog.e(TAG, "safe to upgrade broadcast sent");
                confirmationDialog.cancel();
                updateService.setAlarmForRebootConfirmation(3600000);
                finish();
            }

            // Back does nothing, and with setCancelable(false) the dialog closes only through its
            // two buttons.
            @Override
            public void onBack() {
            }
        });
        DTLog.e(TAG, "Showing reboot confirmation dialog...");
        // Prevents a second show if the connection is delivered again while the dialog is still
        // open.
        if (!confirmationDialog.isShowing()) {
            confirmationDialog.show();
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DTLog.e(TAG, "onServiceConnected >>>>. ");
            UpdateService.MyBinder binder = (UpdateService.MyBinder) iBinder;
            updateService = binder.getService();
            isServiceBound = true;
            showRebootDialog();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            DTLog.e(TAG, "onServiceDisconnected >>>.");
            isServiceBound = false;
            updateService.removeListener();
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        DTLog.e(TAG, "onCreate called for " + TAG);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        if (b != null) {
            version = b.getString("version");
        }
        DTLog.e(TAG, "version value" + version);
        // Both a missing bundle and a missing version reach this branch. The marker is saved to
        // prefs and used as the version, so loadDialogTexts never calls equalsIgnoreCase on null.
        if (version == null) {
            DTLog.e(TAG, "Special scenario: version is null, hence storing the value as SSCU");
            UpdatePref.getInstance(getApplicationContext()).saveVersionString("special_scenario_check_update");
            version = "special_scenario_check_update";
        }
        confirmationDialog = new ConfirmationDialog(this, this);
        loadDialogTexts();

        Intent serviceIntent = new Intent(this, UpdateService.class);
        // Binding is asynchronous. The dialog appears once onServiceConnected has set
        // updateService, which both of its buttons use.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed only while connected. The binding made in onCreate is released
        // whether or not it ever connected.
        if (isServiceBound) {
            isServiceBound = false;
            updateService.removeListener();
        }
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
