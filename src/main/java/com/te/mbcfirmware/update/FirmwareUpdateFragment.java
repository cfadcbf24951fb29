/*
 * Runs a firmware update screen that binds to UpdateService, registers itself as that service's
 * UpdateNotificationListener, and turns each callback into button labels, focus changes, toasts
 * and a download progress bar. onCreateView finds the views, reads the hook-end argument and
 * starts the bind. onActivityCreated loads the label strings and then calls setupViews, which
 * fills in the version and serial fields and wires the buttons. Clicks on the check button are
 * routed by the int state field, which the callbacks set. onDestroyView drops the listener and
 * unbinds.
 */
package com.te.mbcfirmware.update;

import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dt.otadownloader.UpdateNotificationListener;
import com.dt.otadownloader.UpdateService;
import com.dt.otadownloader.constants.ProjectConstants;
import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.util.UpdatePref;
import com.dt.otadownloader.util.Utility;

import toast.InfoToast;

import java.lang.ref.WeakReference;

public class FirmwareUpdateFragment extends Fragment implements UpdateNotificationListener {


    private static final String TAG = "FirmwareUpdateFragment";

    // Screen states
    private static final int INITIAL_STATE = -1;
    /**
     * The values only serve as distinct markers: state is compared with == and never ordered.
     * CHECKING_STATE has no branch in onCheckUpdateClicked, so clicks made while a check runs do
     * nothing.
     */
    private static final int UPDATE_AVAILABLE_STATE = -2;
    private static final int CHECKING_STATE = -4;
    private static final int DOWNLOADING_STATE = -5;
    private static final int NEED_REBOOT_STATE = -7;

    private Button checkUpdatesButton;
    private Button nextButton;
    /**
     * Starting in INITIAL_STATE means the first click on the check button starts a check.
     */
    private int state = INITIAL_STATE;
    private Context context;
    /**
     * Stays null until onServiceConnected hands over the bound instance.
     */
    private UpdateService updateService;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment. updateABProgress depends on this handler for its UI work.
     */
    private Handler handler = new Handler();
    private InfoToast infoToast;

    private String noInternetMessage;
    private String noUpdatesMessage;
    private String backLabel;
    private String checkUpdatesLabel;
    private String pleaseWaitMessage;
    private String checkUpdatesDownloadLabel;
    private String rebootLabel;
    private TextView androidVersionText;
    private TextView versionText;
    private String version;
    /**
     * Read from the "is_hook_end_called" argument. When true, several callbacks hide buttons with
     * GONE instead of relabelling them.
     */
    private boolean hookEndCalled;
    private int redOnFocusColor;
    private int selectedBgColor;
    private RelativeLayout progressLayout;
    private TextView progressStatusText;
    private ProgressBar downloadProgressBar;
    private TextView downloadedText;
    /**
     * True from onServiceConnected until onServiceDisconnected or onDestroyView. onDestroyView
     * calls removeListener only while it is true.
     */
    private boolean serviceBound = false;
    private TextView serialNumberText;
    private String versionErrorMessage;
    private View tempButton;
    private TextView appVersionText;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DTLog.e(TAG, "onServiceConnected >>>>. ");

            // The cast expects the binder to be UpdateService.MyBinder, which is the local binder
            // that the service returns to this bind.
            UpdateService.MyBinder mBinder = (UpdateService.MyBinder) iBinder;
            updateService = mBinder.getService();
            serviceBound = true;
            //Initialize UpdateNotificationListener
            updateService.setListener(FirmwareUpdateFragment.this);
            // The check click calls into updateService, so the button is enabled here, once a
            // service instance exists.
            checkUpdatesButton.setEnabled(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            DTLog.e(TAG, "onServiceDisconnected >>>.");
            serviceBound = false;
            updateService.removeListener();
            checkUpdatesButton.setEnabled(false);
        }
    };



    /**
     * Reads the CDSN from a content provider off the main thread. It is a static nested class
     * holding only weak references, so a pending task keeps neither the fragment nor the resolver
     * alive.
     */
    private static class CdsnFetchTask extends AsyncTask<Void, Void, String> {

        private WeakReference<FirmwareUpdateFragment> fragmentRef;
        private WeakReference<ContentResolver> resolverRef;

        CdsnFetchTask(ContentResolver contentResolver, FirmwareUpdateFragment fragment){
            this.resolverRef = new WeakReference<>(contentResolver);
            this.fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        protected String doInBackground(Void... voids) {
            if(isCancelled()) {
                return null;
            }
            String log;
            String cdsn;
            if (resolverRef.get() != null) {
                // Queries with no projection, selection or sort order, then reads the "_value"
                // column of the first row only.
                Cursor cursor = resolverRef.get().query(ProjectConstants.URI_CDSN, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {

                    cdsn = cursor.getString(cursor.getColumnIndex("_value"));
                    cursor.close();
                    DTLog.e(TAG, "cdsn from cursor : " + cdsn);
                    return cdsn;
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    log = "fetchCDSN: cursor is null";
                }
            } else{
                log = "Content resolver is null";
            }
            // Logs which of the two failures happened. The null return is then ignored by
            // onPostExecute.
            DTLog.e(TAG, log);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Runs on the UI thread. It delivers a value only when the task is not cancelled, the
            // fragment is still reachable and the query returned a non-null string.
            if(!isCancelled() ){
                DTLog.e(TAG, "not cancelled");
                if(fragmentRef.get() != null){
                    DTLog.e(TAG, "ref not null");
                    if(s != null){
                        DTLog.e(TAG, "cdsn not null");
                        fragmentRef.get().setSerialNumber(s);
                    }
                }
            }
        }


    }

    /**
     * A null value, or the literal text "null" in any case, shows "Not Available". Any other value
     * is saved to UpdatePref and then read back, so the field shows the stored value.
     */
    private void setSerialNumber(String serialNumber) {
        DTLog.e(TAG, "setSerialNumber: SerialNumber : "+serialNumber);
        if(serialNumber == null || "null".equalsIgnoreCase(serialNumber)){
            serialNumberText.setText("Not Available");
        }else {
            UpdatePref.getInstance(context).saveCDSNNumber(serialNumber);
            serialNumberText.setText(UpdatePref.getInstance(context).getCdsnNumber());
        }
    }


    private void setupViews() {
        androidVersionText.setText(String.valueOf(Build.VERSION.RELEASE));
        versionText.setText(String.valueOf(Build.VERSION.INCREMENTAL));
        // This Build serial stays on screen until setSerialNumber or CDSNavailable replaces it.
        serialNumberText.setText(Build.getSerial());

        // The provider is queried only when no usable CDSN is stored, meaning the stored value is
        // null or the text "null". When one is stored, this method leaves the Build serial in
        // place.
        if(UpdatePref.getInstance(context).getCdsnNumber() == null
                || "null".equalsIgnoreCase(UpdatePref.getInstance(context).getCdsnNumber())) {


            new CdsnFetchTask(getActivity().getContentResolver(), FirmwareUpdateFragment.this)
                    .execute();
        }

        loadTvAppVersion();

        // onActivityCreated, and so this method, runs after onCreateView. These calls therefore
        // override the self-pointing right-focus target set there: forward and right from the
        // check button now reach the next button, and left from the next button comes back.
        checkUpdatesButton.setNextFocusForwardId(R.id.next_btn);
        checkUpdatesButton.setNextFocusRightId(R.id.next_btn);
        nextButton.setNextFocusLeftId(R.id.check_updates);

        checkUpdatesButton.setOnClickListener((View v) -> onCheckClick(v));
        nextButton.setOnClickListener((View v) -> onSkipClick(v));


        checkUpdatesButton.requestFocus();
    }


    /**
     * Targets are scaled by 100 to match setProgressMax. For example, x = 42 animates from the
     * current progress to 4200 out of 10000 over 500 ms, slowing down near the end.
     */
    private void animateProgress(ProgressBar pb, int x) {
        ObjectAnimator a = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(), x * 100);
        a.setDuration(500);
        a.setInterpolator(new DecelerateInterpolator());
        a.start();
    }

    /**
     * Called with 100, which gives a maximum of 10000, so each percent spans 100 integer progress
     * steps.
     */
    private void setProgressMax(ProgressBar pb, int max) {
        pb.setMax(max * 100);
    }

    /**
     * Shows the versionName of one fixed installed package. If that package is missing, it shows
     * versionErrorMessage, which onActivityCreated loads before it calls setupViews.
     */
    private void loadTvAppVersion() {

        PackageManager manager = getActivity().getPackageManager();
        if(manager != null){
            PackageInfo packageInfo = null;
            try {
                packageInfo = manager.getPackageInfo("net.mbcplus.tv", 0);
                if(packageInfo != null) {
                    appVersionText.setText(packageInfo.versionName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                DTLog.e(TAG, "TV app package Not Found : "+e.getMessage());
                appVersionText.setText(versionErrorMessage);
            }
        }
    }


    /**
     * Shows a dialog that cannot be cancelled. Yes asks the service to download newVersion; No
     * tells the service to ignore the version and returns the screen to its initial state.
     */
    private void showDownloadConfirmation(String newVersion) {
        DTLog.e(TAG, "Showing confirmation dialog");
        String content = getResources().getString(R.string.download_update_message);
        String yes = getResources().getString(R.string.text_yes);
        String no = getResources().getString(R.string.text_no);
        // Makes the check button visible again, even though updateAvailable hid it in hook-end
        // mode.
        checkUpdatesButton.setVisibility(View.VISIBLE);
        checkUpdatesButton.requestFocus();
        ConfirmationDialog dialog = new ConfirmationDialog(getActivity(), requireContext());
        dialog.setMessage(content);
        dialog.setPositiveText(yes);
        dialog.setNegativeText(no);
        dialog.setCancelable(false);

        dialog.setCallback(new ConfirmationDialog.ConfirmationCallback() {
            @Override
            public void onPositive() {
                dialog.dismiss();
                //Start download.
                DTLog.e(TAG, "onPositive: user clicked yes..So we can start downloading version : "+newVersion);
                if(updateService != null){
                    // The state changes only when a service is bound, so that the next click on
                    // the check button takes the DOWNLOADING_STATE branch.
                    state = DOWNLOADING_STATE;
                    updateService.downloadUpdate(newVersion);
                }
                // In hook-end mode all three buttons are hidden for the download, leaving only the
                // progress views.
                if(hookEndCalled) {
                    checkUpdatesButton.setVisibility(View.GONE);
                    tempButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onBack() {

            }

            @Override
            public void onNegative() {
                // ignoreDownload receives the version field. updateAvailable sets that field to
                // the same value it passes in as newVersion, so both name the same release.
                dialog.dismiss();
                //Set Ignore download and keep the activity
                updateService.ignoreDownload(version);
                if(hookEndCalled) {
                    tempButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                }
                // With toBeDisplayed false, the message is only logged and no toast appears.
                moveToInitialState("User denied the download, so moving to initial state", false);
            }
        });
        dialog.show();
    }

    /**
     * Routes the click by state. In INITIAL_STATE it starts a check when online. In
     * DOWNLOADING_STATE it closes the activity unless hook-end is set. In NEED_REBOOT_STATE it
     * opens the reboot screen. UPDATE_AVAILABLE_STATE only logs.
     */
    private void onCheckUpdateClicked() {
        if (state == INITIAL_STATE) {
            DTLog.e(TAG, "checkUpdateButton clicked : INITIAL_STATE");
            if (isNetworkAvailable(context)) {
                // Removing focus and focusability stops repeat presses while the check runs.
                // resetCheckButton restores both later.
                checkUpdatesButton.clearFocus();
                checkUpdatesButton.setFocusable(false);
                updateService.checkUpdate(ProjectConstants.NORMAL_CHECK_UPDATE_FLAG);
            } else {
                // When offline, the shared toast is shown and the state stays INITIAL_STATE, so
                // the user can press the button again.
                infoToast.setMessage(noInternetMessage);
                infoToast.show();
            }
        } else if (state == UPDATE_AVAILABLE_STATE) {
            DTLog.e(TAG, "checkUpdateButton clicked : UPDATE_AVAILABLE_STATE");

        } else if (state == DOWNLOADING_STATE) {
            DTLog.e(TAG, "checkUpdateButton clicked : DOWNLOADING_STATE");

            // Without hook-end, the button shows backLabel during a download, which
            // showDownloadProgress sets, so a press here leaves the screen.
            if(!hookEndCalled){
                getActivity().finish();
            }
        } else if (state == NEED_REBOOT_STATE) {
            DTLog.e(TAG, "checkUpdateButton clicked : NEED_REBOOT_STATE");
            if (updateService != null) {
                updateService.launchSoftwareUpdateScreenForReboot();
            }
        }
    }

    /**
     * Returns true if there is active internet connection.
     */
    private static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }


    /**
     * Undoes the label and focusability changes made by checking(), updateAvailable and
     * onCheckUpdateClicked.
     */
    private void resetCheckButton() {
        checkUpdatesButton.setText(checkUpdatesLabel);
        checkUpdatesButton.setFocusable(true);
        checkUpdatesButton.requestFocus();
    }

    /**
     * Only logs the focus flag. onActivityCreated attaches it to the check button.
     */
    private final View.OnFocusChangeListener focusListener = (view, b) -> {
        logFocusChange(view, b);
    };

    private static void logFocusChange(View v, boolean b) {
        DTLog.d(TAG, b + "");
    }

    private void onCheckClick(View v) {
        onCheckUpdateClicked();
    }

    /**
     * Stores the FTI flag as false and sends the safe-to-upgrade broadcast before finishing, so
     * both happen while the activity is still alive.
     */
    private void onSkipClick(View view) {
        DTLog.e(TAG, "skip button clicked");
        UpdatePref.getInstance(getContext()).saveFTIProcess(false);
        Utility.sendSafeToUpgradeBroadcast(getContext(), true);
        getActivity().finish();
    }

    /**
     * A count that does not round to 100 is treated as a fraction and scaled up. For example, 0.42
     * becomes 42, animates to 4200 and shows "42%"; 1.0 rounds to 1 and becomes 100. A count that
     * rounds to 100 is used as it stands.
     */
    private void showDownloadProgress(float count, String version, boolean toBeDisplayed) {

        if(Math.round(count) != 100){
            count  = count * 100;
            progressStatusText.setVisibility(View.VISIBLE);
        }

        // Every progress call sets the state and version, so a progress update alone moves the
        // screen into DOWNLOADING_STATE.
        state = DOWNLOADING_STATE;
        this.version = version;
        String message = getResources().getString(R.string.downloading_version, version);
        if(toBeDisplayed){
            InfoToast t = new InfoToast(getActivity().getApplicationContext());
            t.setDuration(Toast.LENGTH_SHORT);
            t.setIcon(R.drawable.ic_info);
            t.setMessage(message);
            t.show();
        }
        progressLayout.setVisibility(View.VISIBLE);
        // Without hook-end, the button becomes a back button. Focus is restored only if an earlier
        // step such as checking() or updateAvailable made the button unfocusable.
        if (hookEndCalled) {
            checkUpdatesButton.setVisibility(View.GONE);
        } else {
            checkUpdatesButton.setText(backLabel);
            if (!checkUpdatesButton.isFocusable()) {
                checkUpdatesButton.setFocusable(true);
                checkUpdatesButton.requestFocus();
            }
        }

        downloadedText.setVisibility(View.VISIBLE);
        animateProgress(downloadProgressBar, Math.round(count));
        downloadedText.setText(Math.round(count) + "%");

    }


    /**
     * Resets the state and hides and zeroes the progress views. The button reset is posted, so the
     * label and focus change run after the current message finishes instead of inside it.
     */
    private void moveToInitialState(String message, boolean toBeDisplayed) {
        DTLog.e(TAG, "moveToInitialState: toBeDisplayed : "+toBeDisplayed);
        DTLog.e(TAG, "Moving to Initial State");
        state = INITIAL_STATE;
        DTLog.e(TAG, message);
        if(toBeDisplayed) {
            InfoToast t = new InfoToast(getActivity().getApplicationContext());
            t.setDuration(Toast.LENGTH_SHORT);
            t.setIcon(R.drawable.ic_info);
            t.setMessage(message);
            t.show();
        }
        progressLayout.setVisibility(View.INVISIBLE);
        progressStatusText.setVisibility(View.VISIBLE);
        downloadedText.setVisibility(View.INVISIBLE);
        downloadProgressBar.setProgress(0);
        downloadedText.setText("");
        checkUpdatesButton.post(() -> resetCheckButton());
    }


    /**
     * Uses the same null or "null" rule as setSerialNumber, but reads only the stored value.
     */
    @Override
    public void CDSNavailable() {
        if(UpdatePref.getInstance(context).getCdsnNumber() == null
                || "null".equalsIgnoreCase(UpdatePref.getInstance(context).getCdsnNumber())) {
            serialNumberText.setText("Not Available");
        }else {
            serialNumberText.setText(UpdatePref.getInstance(context).getCdsnNumber());
        }
    }

    @Override
    public void checkUpdateFailed(String message) {
        DTLog.e(TAG, "checkUpdateFailed: toBeDisplayed : true, message : "+message);
        // Failures always show their message as a toast.
        moveToInitialState(message,true);
    }

    /**
     * The please-wait label and the loss of focus mark the check in progress. With no
     * CHECKING_STATE branch in onCheckUpdateClicked, presses are ignored until another callback
     * changes the state.
     */
    @Override
    public void checking() {

        state = CHECKING_STATE;
        DTLog.e(TAG, pleaseWaitMessage);
        checkUpdatesButton.setText(pleaseWaitMessage);
        checkUpdatesButton.setFocusable(false);
        checkUpdatesButton.clearFocus();
    }



    @Override
    public void initialState(String message, boolean toBeDisplayed) {
        // In hook-end mode only the check button remains, so the user can start a new check.
        if (hookEndCalled) {
            checkUpdatesButton.setVisibility(View.VISIBLE);
            tempButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
        moveToInitialState(message, toBeDisplayed);
    }

    @Override
    public void needReboot(boolean shouldLaunchReboot, String version, String message, boolean toBeDisplayed) {
        this.version = version;
        if (hookEndCalled) {
            checkUpdatesButton.setVisibility(View.VISIBLE);
        }

        DTLog.e(TAG, "Moving to NEED_REBOOT_STATE...");
        state = NEED_REBOOT_STATE;
        DTLog.e(TAG, message);
        if(toBeDisplayed) {
            InfoToast t = new InfoToast(getActivity().getApplicationContext());
            t.setDuration(Toast.LENGTH_SHORT);
            t.setIcon(R.drawable.ic_info);
            t.setMessage(message);
            t.show();
        }
        // Relabels the button for reboot. Pressing it in NEED_REBOOT_STATE opens the reboot
        // screen.
        checkUpdatesButton.setText(rebootLabel);
        checkUpdatesButton.setFocusable(true);
        checkUpdatesButton.requestFocus();
        downloadProgressBar.setProgress(0);
        downloadedText.setText("");

        progressLayout.setVisibility(View.INVISIBLE);
        progressStatusText.setVisibility(View.INVISIBLE);
        downloadedText.setVisibility(View.INVISIBLE);


        // The reboot screen opens automatically only when the service asks for it and is bound;
        // otherwise the user must press the button.
        if (shouldLaunchReboot && updateService != null) {
            updateService.launchSoftwareUpdateScreenForReboot();
        }
    }

    @Override
    public void noInternetAvailable() {
        DTLog.e(TAG, "Received no internet callback");
        // A new toast is built for each call, and the state is left unchanged.
        InfoToast t = new InfoToast(getActivity().getApplicationContext());
        t.setDuration(Toast.LENGTH_SHORT);
        t.setIcon(R.drawable.ic_info);
        t.setMessage(getString(R.string.no_internet));
        t.show();
    }

    @Override
    public void noUpdate() {
        moveToInitialState(noUpdatesMessage,true);
        // The posted resetCheckButton inside moveToInitialState also requests focus once the
        // button is focusable again.
        checkUpdatesButton.requestFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DTLog.d(TAG, "onActivityCreated : debug");
        DTLog.e(TAG, "onActivityCreated : error");
        // context is set in onCreateView, which runs first. If it is null the strings stay null,
        // but setupViews still runs.
        if (context != null) {
            Resources res =   requireContext().getResources();
            if(res != null) {
                this.noInternetMessage = res.getString(R.string.no_internet);
                this.noUpdatesMessage = res.getString(R.string.no_updates);
                this.backLabel = res.getString(R.string.back);
                this.checkUpdatesLabel = res.getString(R.string.check_updates);
                this.pleaseWaitMessage = res.getString(R.string.please_wait_msg);
                this.checkUpdatesDownloadLabel = res.getString(R.string.check_updates_download);
                this.rebootLabel = res.getString(R.string.reboot);
                this.versionErrorMessage = res.getString(R.string.get_version_error);
                checkUpdatesButton.setOnFocusChangeListener(focusListener);
                checkUpdatesButton.requestFocus();
            }
            DTLog.e(TAG,"Locale List"+requireContext().getResources().getConfiguration().getLocales());
        }

        setupViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_firmware_update, container, false);

        // Binding through the application context ties the bind to that context. onDestroyView
        // unbinds through the same context.
        context = getActivity().getApplicationContext();
        if (context != null) {
            Intent intent = new Intent(context, UpdateService.class);
            // BIND_AUTO_CREATE starts the service if it is not already running.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        DTLog.e(TAG, "onCreateView");
        infoToast = new InfoToast(getActivity().getApplicationContext());
        infoToast.setDuration(Toast.LENGTH_SHORT);
        infoToast.setIcon(R.drawable.ic_info);


        redOnFocusColor = getActivity().getApplicationContext().getResources().getColor(R.color.red_on_focus);
        selectedBgColor = getActivity().getApplicationContext().getResources().getColor(R.color.btn_selected_bg);


        androidVersionText = view.findViewById(R.id.androidVersionNumber);
        versionText = view.findViewById(R.id.versionNumber);
        checkUpdatesButton = view.findViewById(R.id.check_updates);
        tempButton = view.findViewById(R.id.temp_btn);
        nextButton = view.findViewById(R.id.next_btn);
        serialNumberText = view.findViewById(R.id.txt_serial_number);
        appVersionText = view.findViewById(R.id.txt_app_version);

        progressLayout = view.findViewById(R.id.progress_bar_relative_layout);
        progressStatusText = view.findViewById(R.id.progressbar_status);
        downloadProgressBar = view.findViewById(R.id.download_progress_bar);
        downloadedText = view.findViewById(R.id.mbDownloaded);

        // Up, right, left and down from the check button all point back to itself, which keeps
        // D-pad focus on it until setupViews redirects forward and right to the next button.
        checkUpdatesButton.setNextFocusUpId(R.id.check_updates);


        progressLayout.setVisibility(View.INVISIBLE);
        progressStatusText.setVisibility(View.INVISIBLE);
        downloadedText.setVisibility(View.INVISIBLE);


        checkUpdatesButton.setNextFocusRightId(R.id.check_updates);
        checkUpdatesButton.setNextFocusLeftId(R.id.check_updates);
        checkUpdatesButton.setNextFocusDownId(R.id.check_updates);
        checkUpdatesButton.setFocusable(true);


        setProgressMax(downloadProgressBar, 100);

        // getBoolean returns false when the key is absent, so screens started without this
        // argument run in normal mode.
        hookEndCalled = getArguments().getBoolean("is_hook_end_called");

        DTLog.e(TAG, "onCreateView isHookEnd"+hookEndCalled);

        return view;
    }

    /**
     * The listener is removed only while serviceBound is true. The binding made in onCreateView is
     * released whether or not it connected, with the same application context that made it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (serviceBound) {
            serviceBound = false;
            checkUpdatesButton.setEnabled(false);
            updateService.removeListener();
        }
        if (context != null) {
            context.unbindService(serviceConnection);
        }

        // Only the shared toast is cancelled; toasts built for single callbacks are not tracked.
        if (infoToast != null) {
            infoToast.cancel();
        }
    }

    @Override
    public void updateABProgress(String version,float count,boolean toBeDisplayed) {
        // Posting through the handler runs the view updates on its looper thread, whichever thread
        // the service calls from.
        handler.post(() -> showDownloadProgress(count,version,toBeDisplayed));
    }


    /**
     * Records the version and switches to UPDATE_AVAILABLE_STATE. It shows a toast only when the
     * version is non-null. A confirmation dialog is shown only for non-mandatory updates; for
     * mandatory ones this method starts no download and only logs.
     */
    @Override
    public void updateAvailable(String version) {
        this.version = version;
        state = UPDATE_AVAILABLE_STATE;

        if(hookEndCalled){
            checkUpdatesButton.setVisibility(View.GONE);
        }

        checkUpdatesButton.setText(checkUpdatesDownloadLabel);
        checkUpdatesButton.setFocusable(false);
        checkUpdatesButton.requestFocus();
        String s = getResources().getString(R.string.new_update_available, this.version);
        DTLog.e(TAG, s);
        if (this.version != null) {
            InfoToast t = new InfoToast(getActivity().getApplicationContext());
            t.setDuration(Toast.LENGTH_SHORT);
            t.setIcon(R.drawable.ic_info);
            t.setMessage(s);
            t.show();
        } else {
            DTLog.e(TAG, "version is " + this.version);
        }
        checkUpdatesButton.requestFocus();

        if (UpdatePref.getInstance(getContext()).isNonMandatoryUpdate()) {
            DTLog.e(TAG, "Non mandatory update so showing popup");
            // Passes the parameter, which equals the version field assigned at the top of this
            // method.
            showDownloadConfirmation(version);
        } else {
            DTLog.e(TAG, "Mandatory update so Downloading update");
        }
    }
}
