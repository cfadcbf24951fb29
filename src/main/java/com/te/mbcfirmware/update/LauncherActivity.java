/*
 * Shows the progress of an update check run by a bound UpdateService and reports each stage on one
 * screen. onCreate binds the service. Once it connects, the activity becomes the service's
 * listener and starts a check, and from then on the service drives the UI through the listener
 * callbacks, each of which switches between the checking, downloading and status layouts.
 * Connectivity arrives separately through NetworkStatusNotifier and is cached for the retry
 * button. The close broadcast, the close image or a reboot result finishes the screen, and
 * onDestroy releases the receivers, the listener and the binding.
 */
package com.te.mbcfirmware.update;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.dt.otadownloader.constants.ProjectConstants;
import com.dt.otadownloader.UpdateNotificationListener;
import com.dt.otadownloader.UpdateService;
import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.util.UpdatePref;
import com.te.mbcfirmware.network.NetworkStatusReceiver;

import app.network2.NetworkStatusNotifier;
import toast.InfoToast;

public class LauncherActivity extends FragmentActivity implements UpdateNotificationListener, View.OnClickListener, NetworkStatusNotifier.NetworkStatusListener {

    /**
     * Null until onServiceConnected runs, so any use outside the connection callbacks has to allow
     * for a service that has not arrived yet.
     */
    private UpdateService updateService;
    /**
     * Holds this activity itself, set in onCreate after bindViews; it is what the service receives
     * through context().
     */
    private Context context;
    private ProgressBar downloadProgressBar, loaderProgressBar;
    private TextView percentageText;
    private TextView statusText;
    private ImageView statusImage;
    private RelativeLayout statusLayout;
    private Button retryButton;
    private ConstraintLayout checkingLayout, downloadingLayout, parentLayout;
    /**
     * isServiceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onDestroy, and it decides whether onDestroy calls removeListener.
     */
    private boolean isServiceBound = false, isStopped;
    private InfoToast errorDialog;
    private NetworkStatusReceiver networkReceiver;
    /**
     * Starts false and changes only in onNetworkChanged, so retry shows the no-internet toast
     * until the notifier has reported a connection.
     */
    private boolean isNetworkAvailable = false;

    /**
     * Produces the same layout state as checkUpdateFailed but with the fixed no-internet text;
     * focus moves to retry so a remote or keyboard can press it at once.
     */
    private void showNoInternetError() {
        downloadingLayout.setVisibility(View.GONE);
        checkingLayout.setVisibility(View.GONE);
        parentLayout.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
        loaderProgressBar.setVisibility(View.GONE);
        statusImage.setVisibility(View.VISIBLE);
        statusImage.setBackgroundResource(R.drawable.icn_error_red);
        statusText.setText(getString(R.string.no_internet_error_msg));
        retryButton.setVisibility(View.VISIBLE);
        retryButton.requestFocus();
    }

    /**
     * The listener and context are set before checkUpdate so that whatever the check reports
     * has this screen to land on. The check starts as soon as the binding completes.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.e("LauncherActivity", "onServiceConnected >>>>. ");
            UpdateService.MyBinder binder = (UpdateService.MyBinder) iBinder;
            updateService = binder.getService();
            isServiceBound = true;
            updateService.setListener(LauncherActivity.this);
            updateService.context(context);
            updateService.checkUpdate(ProjectConstants.NORMAL_CHECK_UPDATE_FLAG);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("LauncherActivity", "onServiceDisconnected >>>.");
            isServiceBound = false;
            updateService.removeListener();
        }
    };

    /**
     * Must run after setContentView, since every lookup here reads the inflated launcher_activity
     * layout.
     */
    private void bindViews() {
        percentageText = findViewById(R.id.downloading_percentage);
        downloadProgressBar = findViewById(R.id.download_progress_bar);
        statusImage = findViewById(R.id.status_image_view);
        statusText = findViewById(R.id.status_text_view);
        statusLayout = findViewById(R.id.status_layout);
        downloadingLayout = findViewById(R.id.downloading_layout);
        ImageView closeButton = findViewById(R.id.close_image);
        ImageView darkBackground = findViewById(R.id.dark_background_image_view);
        loaderProgressBar = findViewById(R.id.loader_progress_bar);
        // The launcher extra defaults to false, so an intent without it also gets the dark overlay
        // drawable; only launcher=true leaves the background as laid out.
        boolean val = getIntent().getBooleanExtra("launcher", false);
        if (!val) {
            darkBackground.setBackgroundResource(R.drawable.popup_overlay_new);
        }
        retryButton = findViewById(R.id.retry_btn);
        closeButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        // Sets the download bar's range before any progress arrives, and animateProgress relies on
        // the same hundredfold scale.
        setProgressMax(downloadProgressBar, 100);
        checkingLayout = findViewById(R.id.checking_layout);
        parentLayout = findViewById(R.id.parent_layout);
    }

    /**
     * Animates from the bar's current value to progress times 100, matching the range from
     * setProgressMax, so the bar moves in finer steps than whole percents. For example, 42
     * animates to 4200 of 10000 over 500 ms and slows as it nears the end.
     */
    private void animateProgress(ProgressBar progressBar, int progress) {
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progress * 100);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * A max of 100 becomes 10000, so any value later written to this bar must use the same
     * hundredfold units.
     */
    private void setProgressMax(ProgressBar progressBar, int max) {
        progressBar.setMax(max * 100);
    }

    @Override
    public void CDSNavailable() {

    }

    /**
     * Reached when the service's check fails; the service's error text is shown unchanged and
     * retry takes focus.
     */
    @Override
    public void checkUpdateFailed(String errorMsg) {
        DTLog.d("LauncherActivity", "checkUpdateFailed.." + errorMsg);
        downloadingLayout.setVisibility(View.GONE);
        checkingLayout.setVisibility(View.GONE);
        parentLayout.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
        loaderProgressBar.setVisibility(View.GONE);
        statusImage.setVisibility(View.VISIBLE);
        statusImage.setBackgroundResource(R.drawable.icn_error_red);
        statusText.setText(errorMsg);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.requestFocus();
    }

    /**
     * The searching state shows only the checking layout and the spinner, and it hides the retry
     * button so no second check can be started from here while this one runs.
     */
    @Override
    public void checking() {
        parentLayout.setVisibility(View.GONE);
        checkingLayout.setVisibility(View.VISIBLE);
        downloadingLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        loaderProgressBar.setVisibility(View.VISIBLE);
        statusImage.setVisibility(View.GONE);
        statusText.setText(getString(R.string.check_updates_searching));
        retryButton.setVisibility(View.GONE);
    }


    /**
     * status is the connectivity state, cached for the retry button. Only a loss changes the UI.
     * Regaining the network does not clear the error, so the user still has to press retry.
     */
    @Override
    public void onNetworkChanged(int networkType, boolean status, int signalLevel) {
        DTLog.e("LauncherActivity", "onNetworkStatusChanged called" + status);
        isNetworkAvailable = status;
        if (!status) {
            showNoInternetError();
        }
    }

    /**
     * Retry appears only for the DOWNLOAD_TRANSFER_ERROR message, compared case-insensitively. The
     * message itself is shown only when toBeDisplayed is true; otherwise a generic wait text is
     * shown.
     */
    @Override
    public void initialState(String message, boolean toBeDisplayed) {
        DTLog.e("LauncherActivity", " initialState called" + message);
        downloadingLayout.setVisibility(View.GONE);
        checkingLayout.setVisibility(View.GONE);
        parentLayout.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
        loaderProgressBar.setVisibility(View.GONE);
        if ("DOWNLOAD_TRANSFER_ERROR".equalsIgnoreCase(message)) {
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setFocusable(true);
        }
        if (toBeDisplayed) {
            statusText.setText(message);
        } else {
            statusText.setText(getString(R.string.please_wait_msg));
        }
    }

    /**
     * Acts only once the service is bound; otherwise the callback is ignored and the screen stays
     * open. In the FTI flow the stored update flag is set to NO and the device reboots at once;
     * outside it the software update screen is launched to handle the reboot.
     */
    @Override
    public void needReboot(boolean shouldLaunchReboot, String version, String message, boolean toBeDisplayed) {
        DTLog.d("LauncherActivity", "Need Reboot");
        if (updateService != null) {
            if (UpdatePref.getInstance(this).isFTIFlow()) {
                UpdatePref.getInstance(this).saveIsUpdateAvailable("NO");
                updateService.rebootNow();
            } else {
                updateService.launchSoftwareUpdateScreenForReboot();
            }
            finish();
        }
    }

    @Override
    public void noInternetAvailable() {
    }

    /**
     * Unlike the other status callbacks, this leaves the downloading layout's visibility
     * unchanged.
     */
    @Override
    public void noUpdate() {
        DTLog.d("LauncherActivity", "No Update Available");
        checkingLayout.setVisibility(View.GONE);
        parentLayout.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
        loaderProgressBar.setVisibility(View.GONE);
        statusImage.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.system_is_up_to_date_msg));
        statusImage.setBackgroundResource(R.drawable.icn_success_tick);
    }

    /**
     * During the FTI flow back presses are swallowed, so the screen can close only through the
     * close image, a reboot or the close broadcast.
     */
    @Override
    public void onBackPressed() {
        if (UpdatePref.getInstance(this).isFTIFlow()) {
            DTLog.d("LauncherActivity", "Disabling onBackPress...");
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Both the close image and retry are routed here; clicks on any other id are ignored.
        if (view.getId() == R.id.close_image) {
            DTLog.d("LauncherActivity", "close button onclick called..");
            finish();
        } else if (view.getId() == R.id.retry_btn) {
            DTLog.d("LauncherActivity", "Retry button triggered.");
            // With a connection, the screen switches to the downloading layout and sets the
            // retrying text before asking the service to check again.
            if (isNetworkAvailable) {
                retryButton.setVisibility(View.GONE);
                checkingLayout.setVisibility(View.GONE);
                parentLayout.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.GONE);
                downloadingLayout.setVisibility(View.VISIBLE);
                loaderProgressBar.setVisibility(View.GONE);
                statusText.setText(getString(R.string.retrying_msg));
                // Before the binding completes, onServiceConnected runs the check itself.
                if (updateService != null) {
                    updateService.context(context);
                    updateService.checkUpdate(ProjectConstants.NORMAL_CHECK_UPDATE_FLAG);
                }
            } else {
                // An offline retry leaves the error screen in place and only shows the short info
                // toast.
                errorDialog.setMessage(getString(R.string.no_internet_error_msg));
                errorDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_activity);
        // The launcher flag stays true from here until onDestroy clears it, so the stored flag
        // marks that this screen exists.
        UpdatePref.getInstance(this).saveLauncherFlag(true);
        bindViews();
        context = LauncherActivity.this;
        Intent serviceIntent = new Intent(context, UpdateService.class);
        // BIND_AUTO_CREATE starts the service if needed; the first check begins in
        // onServiceConnected, not here.
        context.bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        Log.d("LauncherActivity", "onCreate of Launcher Activity");

        IntentFilter intentFilter = new IntentFilter();
        // Any broadcast with this action closes the screen through closeReceiver.
        intentFilter.addAction("Update.close.launcher.ACTIVITY");
        registerReceiver(closeReceiver, intentFilter);

        networkReceiver = new NetworkStatusReceiver();
        IntentFilter intentFilterNew = new IntentFilter();
        intentFilterNew.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registers for connectivity broadcasts and separately subscribes to
        // NetworkStatusNotifier, whose callbacks land in onNetworkChanged.
        registerReceiver(networkReceiver, intentFilterNew);
        NetworkStatusNotifier.getInstance(this).addListener(this);
        // Built once and reused by every offline retry; only the message is set before each show.
        errorDialog = new InfoToast(this);
        errorDialog.setDuration(Toast.LENGTH_SHORT);
        errorDialog.setIcon(R.drawable.ic_info);
    }

    /**
     * Undoes each registration made in onCreate: both receivers, the notifier listener and the
     * service binding.
     */
    @Override
    protected void onDestroy() {
        Log.e("LauncherActivity", "onDestroy called for LA");
        UpdatePref.getInstance(this).saveLauncherFlag(false);
        unregisterReceiver(closeReceiver);
        super.onDestroy();
        unregisterReceiver(networkReceiver);
        NetworkStatusNotifier.getInstance(this).removeListener(this);
        NetworkStatusNotifier.release();
        // The listener is removed only while connected, but unbindService runs whether or not the
        // connection was ever made.
        if (isServiceBound) {
            isServiceBound = false;
            updateService.removeListener();
        }
        unbindService(serviceConnection);
    }

    /**
     * Finishes the screen on the close broadcast unless the activity is already destroyed.
     */
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("broadcastReceiver", "onReceive");
            if (!isDestroyed()) {
                finish();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the checking view when the screen leaves the foreground; the next service callback
        // sets the layouts again.
        checkingLayout.setVisibility(View.GONE);
        DTLog.e("LauncherActivity", "onPause called");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }

    /**
     * progress arrives either as a fraction or already as a percent. A value that rounds to 100 is
     * taken as a percent, and anything else is multiplied by 100. For example, 0.42 gives 42 and
     * the bar animates to 4200, 1.0 gives 100, and 99.6 rounds to 100, so it is kept as is and
     * shown as 100%.
     */
    @Override
    public void updateABProgress(String version, float progress, boolean isIndeterminate) {
        Log.d("LauncherActivity", "Update AB Progress");
        checkingLayout.setVisibility(View.GONE);
        parentLayout.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.GONE);
        downloadingLayout.setVisibility(View.VISIBLE);
        float percentage;
        if (Math.round(progress) == 100) {
            percentage = progress;
        } else {
            percentage = progress * 100;
        }
        animateProgress(downloadProgressBar, Math.round(percentage));
        StringBuilder sb = new StringBuilder();
        sb.append(Math.round(percentage));
        sb.append("%");
        percentageText.setText(sb);
        Log.d("LauncherActivity", "Download %%" + sb);
    }

    /**
     * version is formatted into the message resource. The loader stays visible while the
     * service continues.
     */
    @Override
    public void updateAvailable(String version) {
        DTLog.d("LauncherActivity", "Update Available");
        downloadingLayout.setVisibility(View.GONE);
        checkingLayout.setVisibility(View.GONE);
        parentLayout.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
        loaderProgressBar.setVisibility(View.VISIBLE);
        statusImage.setVisibility(View.GONE);
        statusText.setText(getString(R.string.new_update_available, version));
    }
}
