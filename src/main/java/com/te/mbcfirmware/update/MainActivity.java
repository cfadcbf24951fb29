/*
 * Entry activity that sends an update-screen intent and then, in the same onCreate, starts
 * UpdateService in the foreground with a request type chosen from the launching intent. It also
 * stores the device serial, waits until a pseudonymised id is stored, fetches the FCM token and
 * adds FirmwareUpdateFragment with the hook-end flag. hookEndCalled is set from the intent and
 * later by EventDispatcher event 1, and it blocks the back button. A no-internet dialog follows
 * connectivity from NetworkStatusNotifier while the screen is not stopped.
 */
package com.te.mbcfirmware.update;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dt.otadownloader.constants.ProjectConstants;
import com.dt.otadownloader.UpdateService;
import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.util.UpdatePref;
import com.dt.otadownloader.util.Utility;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.te.mbcfirmware.network.NetworkStatusReceiver;

import app.dialog.NoInternetDialog;
import events.EventDispatcher;
import app.network2.NetworkStatusNotifier;

public class MainActivity extends FragmentActivity implements NetworkStatusNotifier.NetworkStatusListener, EventDispatcher.EventListener {

    private static final String TAG = "MainActivity";
    private NetworkStatusReceiver networkReceiver;
    private NoInternetDialog networkDialog;
    private static boolean isCreated = false;
    /**
     * True from onStop until onResume; while it is true, updateNetworkDialog never shows the
     * dialog.
     */
    private boolean isStopped;
    private boolean hookEndCalled;

    /**
     * Runs on a worker thread started in onCreate and calls getPidUsingSerial only when no id is
     * stored yet, so later launches skip the lookup.
     */
    private void ensurePseudonymisedId() {
        if (UpdatePref.getInstance(getApplicationContext()).getPseudonymisedId() == null) {
            Utility.getPidUsingSerial(getApplicationContext());
        }
    }

    /**
     * Request code 0 is how onActivityResult recognises the return from Settings.
     */
    private void openSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            Log.e(TAG, "FirmwareUpdateApp opened");
            Intent i = new Intent("com.te.dmsFirmware.updater.LAUNCHER_UPDATE");
            i.putExtra("launcher", false);
            // finish() only schedules this activity to close, so the rest of onCreate still runs:
            // the service starts and the fragment is added anyway. A failed launch is caught,
            // logged and skipped.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 100);
            finish();
        } catch (Exception e) {
            DTLog.e(TAG, "Exception in startFirmwareUpdaterApp: " + e.getMessage());
        }

        // Only the presence of these extras counts and their values are never read, so an extra
        // set to false still counts.
        hookEndCalled = getIntent().hasExtra("is_hook_end_called");
        boolean checkUpdateCalled = getIntent().hasExtra("check_update");

        UpdatePref.getInstance(getApplicationContext()).saveCDSNNumber(Build.getSerial());

        Intent intentService = new Intent(MainActivity.this, UpdateService.class);

        // Chooses the request type. Hook-end with a non-mandatory update gives FTI_REQUEST, a
        // missing check_update gives START_REQUEST, and everything else gives
        // SELF_CARE_FW_UPDATE_REQUEST. For example, an intent with both extras and a mandatory
        // update gets SELF_CARE.
        if (hookEndCalled && UpdatePref.getInstance(MainActivity.this).isNonMandatoryUpdate()) {
            intentService.putExtra(ProjectConstants.REQUEST_KEY, ProjectConstants.FTI_REQUEST);
            DTLog.e(TAG, "call from FTI_REQUEST");
        } else if (!checkUpdateCalled) {
            intentService.putExtra(ProjectConstants.REQUEST_KEY, ProjectConstants.START_REQUEST);
        } else {
            intentService.putExtra(ProjectConstants.REQUEST_KEY, ProjectConstants.SELF_CARE_FW_UPDATE_REQUEST);
            DTLog.e(TAG, "call from SELF_CARE_FW_UPDATE_REQUEST");
        }
        startForegroundService(intentService);

        // join blocks the main thread until the id lookup finishes, so the log below sees the
        // stored value; an interrupt ends the wait early and the interrupt flag is restored.
        Thread pseudoFetchThread = new Thread(this::ensurePseudonymisedId);
        pseudoFetchThread.start();
        DTLog.e(TAG, "checking pId");

        try {
            pseudoFetchThread.join();
        } catch (InterruptedException e) {
            DTLog.e(TAG, "InterruptedException : " + e.getMessage());
            Thread.currentThread().interrupt();
        }
        DTLog.e(TAG, "pId is available: " + UpdatePref.getInstance(getApplicationContext()).getPseudonymisedId());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FirebaseApp.initializeApp(this);

        // The token is saved each time a fetch succeeds but is sent to the server only once
        // registration has been confirmed; a failed fetch is logged and nothing is stored.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    DTLog.e(TAG, "Fetching FCM registration token failed" + task.getException());
                    return;
                }

                String token = task.getResult();
                DTLog.i(TAG, "fcm registration token retrieved");

                UpdatePref.getInstance(getApplicationContext()).saveFcmToken(token);
                // Check whether we already received registration confirmation
                if (UpdatePref.getInstance(getApplicationContext()).getRegistrationStatus()) {
                    Utility.sendFcmTokenToServer(getApplicationContext(), token);
                }
            }
        });

        // Event 1 carries a new hook-end value to onEvent, and the registration lasts until
        // onDestroy.
        EventDispatcher.getInstance().register(1, this);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_hook_end_called", hookEndCalled);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FirmwareUpdateFragment fragment = new FirmwareUpdateFragment();
        fragment.setArguments(bundle);
        // The fragment gets the hook-end value as it was at this point; later changes made through
        // onEvent update only this activity's field.
        transaction.add(R.id.root, fragment, FirmwareUpdateFragment.class.getSimpleName());
        transaction.commit();
        isCreated = true;

        networkReceiver = new NetworkStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
        NetworkStatusNotifier.getInstance(this).addListener(this);
    }

    @Override
    public void onNetworkChanged(int networkType, boolean status, int signalLevel) {
        DTLog.e(TAG, "onNetworkStatusChanged called" + status);
        updateNetworkDialog(status);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            DTLog.e(TAG, "Wifi enabled");
        } else {
            DTLog.e(TAG, "Wifi request code" + requestCode + "result code" + resultCode);
        }
    }

    /**
     * The dialog is built once, the first time the screen is offline and not stopped, and shown
     * again on later losses. Coming back online dismisses it.
     */
    private void updateNetworkDialog(boolean networkStatus) {
        DTLog.e(TAG, "onNetworkStatusChanged networkStatus" + networkStatus + isStopped);
        if (!networkStatus && !isStopped) {
            if (networkDialog == null) {
                networkDialog = new NoInternetDialog(this);
            }
            if (networkDialog != null && !networkDialog.isShowing()) {
                networkDialog.show();
                networkDialog.setCancelable(false);
                Button b = networkDialog.findViewById(R.id.settings_btn);
                // Settings opens with request code 0. The dialog is not cancelable, so this button
                // or a restored connection are the ways it goes away.
                b.setOnClickListener(view -> openSettings(view));
            }
        } else {
            // This branch also runs while the screen is stopped, so any change during that time
            // dismisses the dialog; onResume shows it again if the device is still offline.
            if (networkDialog != null) {
                networkDialog.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (hookEndCalled) {
            DTLog.d(TAG, "Disabling onBackPress...");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onEvent(int event, Object data) {
        // For event 1, data must be a Boolean because it is unboxed directly; other event numbers
        // are ignored.
        if (event == 1) {
            hookEndCalled = (boolean) data;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hookEndCalled = false;
        EventDispatcher.getInstance().unregister(1, this);
        unregisterReceiver(networkReceiver);
        NetworkStatusNotifier.getInstance(this).removeListener(this);
        NetworkStatusNotifier.release();
    }

    @Override
    protected void onResume() {
        // Rechecks connectivity on return, since the dialog could not be shown while the screen
        // was stopped.
        super.onResume();
        isStopped = false;
        updateNetworkDialog(NetworkStatusNotifier.getInstance(this).isConnected());
    }
}
