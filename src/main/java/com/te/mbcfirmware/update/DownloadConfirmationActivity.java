/*
 * Asks the user whether to download an offered firmware version and acts on the answer through a
 * bound UpdateService. onCreate reads the version and flags from the launching intent, binds the
 * service, shows a toast and, unless closeActivity is set, a yes/no dialog. Yes starts the
 * download; No or leaving the screen counts a postponement, ignores the version and resets the
 * service. With closeActivity set, onServiceConnected does that cleanup itself, queues a stand by
 * check and finishes.
 */
package com.te.mbcfirmware.update;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dt.otadownloader.constants.ProjectConstants;
import com.dt.otadownloader.UpdateService;
import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.util.UpdatePref;
import com.te.mbcfirmware.worker.StartServiceWorker;

import state.AppState;
import toast.InfoToast;

public class DownloadConfirmationActivity extends Activity {
    private boolean serviceBound = false;
    private UpdateService updateService;
    private int downloadState = -1;
    /**
     * When true the activity is opened only to cancel the pending offer: no dialog is shown and
     * the connection callback cleans up and finishes.
     */
    private Boolean closeActivity = false;
    private boolean hookEndCalled;
    private ConfirmationDialog confirmationDialog;
    private Context appContext;
    String version;

    /**
     * Kept in one final field so onDestroy unbinds the same connection object that onCreate bound.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DTLog.e("DownloadConfirmationActivity", "onServiceConnected >>>>. ");
            UpdateService.MyBinder binder = (UpdateService.MyBinder) service;
            updateService = binder.getService();
            serviceBound = true;
            // Service connection callbacks arrive on the main thread after onCreate has returned,
            // so closeActivity is already set when this runs.
            if (closeActivity) {
                // The version here comes from UpdatePref, not the intent; when none is stored the
                // activity simply finishes without touching the service.
                if(UpdatePref.getInstance(appContext).getVersionString() != null){
                    updateService.ignoreDownload(UpdatePref.getInstance(appContext).getVersionString());
                    updateService.setToInitialStateWrapper(UpdatePref.getInstance(appContext).getVersionString(), "Initial State CallBack", false);

                    Data.Builder requestData = new Data.Builder();
                    requestData.putInt(ProjectConstants.REQUEST_KEY, ProjectConstants.STANDBY_FW_UPDATE_REQUEST);
                    requestData.putBoolean(ProjectConstants.STANDBY_SCREEN_MODE, true);
                    Data dataToRequest = requestData.build();
                    // The job's input matches what UnlockReceiver sends on screen off:
                    // STANDBY_FW_UPDATE_REQUEST with the stand by flag true.
                    OneTimeWorkRequest callCheckUpgradeRequest = new OneTimeWorkRequest.Builder(StartServiceWorker.class).setInputData(dataToRequest).build();

                    WorkManager.getInstance(getApplicationContext())
                            .enqueue(callCheckUpgradeRequest);

                }
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DTLog.e("DownloadConfirmationActivity", "onServiceDisconnected >>>.");
            serviceBound = false;
            updateService.removeListener();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_up_background);
        appContext = getApplicationContext();
        DTLog.d("DownloadConfirmationActivity", "onCreate");
        // The launching intent must carry extras; a missing version leaves it null, which later
        // makes a No skip the service calls.
        hookEndCalled = getIntent().getExtras().getBoolean("is_hook_end_called");
        version = getIntent().getExtras().getString("version");
        closeActivity = getIntent().getExtras().getBoolean("closeActivity", false);
        Intent intent = new Intent(appContext, UpdateService.class);
        // BIND_AUTO_CREATE creates the service if needed; updateService stays null until
        // onServiceConnected runs.
        appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        String newUpdateAvailable = getResources().getString(R.string.new_update_available, version);
        DTLog.e("DownloadConfirmationActivity", newUpdateAvailable);
        InfoToast infoToast = new InfoToast(this);
        infoToast.setDuration(Toast.LENGTH_SHORT);
        infoToast.setIcon(R.drawable.ic_info);
        infoToast.setMessage(newUpdateAvailable);
        infoToast.show();

        // AppState slot 1 is set TRUE here and reset to FALSE in moveToInitialState.
        AppState.getInstance().setState(1, Boolean.TRUE);

        if (!closeActivity) {
            showConfirmationDialog(version);
        }


    }

    private void showConfirmationDialog(final String version) {
        DTLog.e("DownloadConfirmationActivity", "Showing confirmation dialog");
        String message = getResources().getString(R.string.download_update_message);
        String positive = getResources().getString(R.string.text_yes);
        String negative = getResources().getString(R.string.text_no);
        confirmationDialog = new ConfirmationDialog(this, this);
        confirmationDialog.setMessage(message);
        confirmationDialog.setPositiveText(positive);
        confirmationDialog.setNegativeText(negative);
        confirmationDialog.setCancelable(true);

        confirmationDialog.setCallback(new ConfirmationDialog.ConfirmationCallback() {
            @Override
            public void onPositive() {
                confirmationDialog.dismiss();
                DTLog.e("DownloadConfirmationActivity", "onPositive: user clicked yes..So we can start downloading version : " + version);
                // If the service has not connected yet, Yes only dismisses the dialog and the
                // activity stays open.
                if (updateService != null) {
                    downloadState = -5;
                    updateService.downloadUpdate(version);
                    finish();
                }
            }

            @Override
            public void onNegative() {
                DTLog.d("DownloadConfirmationActivity", "onNegative callback called");
                handleNegativeButton();
            }

            @Override
            public void onBack() {

            }
        });

        confirmationDialog.show();
    }

    /**
     * Undoes the onCreate state: downloadState back to -1 and AppState slot 1 to FALSE; the toast
     * appears only when showToast is true, and the one caller here passes false.
     */
    private void moveToInitialState(String message, boolean showToast) {
        DTLog.e("DownloadConfirmationActivity", "moveToInitialState: toBeDisplayed : " + showToast);
        DTLog.e("DownloadConfirmationActivity", "Moving to Initial State");
        downloadState = -1;
        DTLog.e("DownloadConfirmationActivity", message);
        AppState.getInstance().setState(1, Boolean.FALSE);
        if (showToast) {
            InfoToast infoToast = new InfoToast(this);
            infoToast.setDuration(Toast.LENGTH_SHORT);
            infoToast.setIcon(R.drawable.ic_info);
            infoToast.setMessage(message);
            infoToast.show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (confirmationDialog != null) confirmationDialog.dismiss();
        // The dialog is dismissed first so it is not left on a destroyed window, then the bind
        // from onCreate is released.
        appContext.unbindService(serviceConnection);
    }


    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        DTLog.d("DownloadConfirmationActivity", "onUserLeaveHint called");
        handleNegativeButton();
    }

    private void handleNegativeButton() {

        DTLog.d("DownloadConfirmationActivity", "negativeButtonMethod called");
        // Each call adds one to the stored postponed count, for example 2 becomes 3.
        int count = UpdatePref.getInstance(appContext).getPostponedCount();
        UpdatePref.getInstance(appContext).setPostponedCount(count + 1);
        // The dialog is never created when the activity was opened only to close
        if (confirmationDialog != null) {
            confirmationDialog.dismiss();
        }

        // Without a connected service or a version, the offer is neither ignored nor reset, but
        // the postponement is still counted and the activity still closes.
        if (updateService != null) {
            if(version != null){
                updateService.ignoreDownload(version);
                updateService.setToInitialStateWrapper(version, "Initial State CallBack", false);
            }

        }

        moveToInitialState("User denied the download, so moving to initial state", false);
        Intent closeActivity = new Intent();
        closeActivity.setAction("Update.close.launcher.ACTIVITY");
        appContext.sendBroadcast(closeActivity);
        finish();
    }
}
