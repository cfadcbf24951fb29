/*
 * Tests MainActivity's own screen after it has handed over to the update screen. The open helpers
 * create the service first, build the activity from a launcher or custom intent, and clear its
 * finishing flag so later finishing can be observed. The tests cover the device details, the check
 * button driving a whole update up to the reboot prompt, waiting for the service, the setup-step
 * next button, when back is refused, and the offline dialog.
 */
package com.te.mbcfirmware.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dt.otadownloader.util.UpdatePref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.dialog.NoInternetDialog;
import testsupport.AppTest;

public class MainScreenTest extends AppTest {

    /**
     * Every test opens the screen through here, so the service exists before the activity comes
     * up.
     */
    private MainActivity open(Intent intent) {
        createService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // It hands over to the update screen and finishes at once; what follows is its own part.
        shadowOf(activity).resetIsFinishing();
        return activity;
    }

    private MainActivity open() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDeviceAndRunsAnUpdateFromItsButton() {
        MainActivity activity = open();
        // The screen shows "15" as the Android version and the BUILD and SERIAL values of the
        // shared setup. In this setup the app-version field shows the get_version_error string.
        assertEquals("15", text(activity, R.id.androidVersionNumber));
        assertEquals(BUILD, text(activity, R.id.versionNumber));
        assertEquals(SERIAL, text(activity, R.id.txt_serial_number));
        assertEquals(app.getString(R.string.get_version_error), text(activity, R.id.txt_app_version));

        Button check = activity.findViewById(R.id.check_updates);
        // history() collects every text a view takes, so the whole sequence of labels can be
        // checked after the update has run.
        List<String> labels = history(check);
        List<String> downloaded = history(activity.findViewById(R.id.mbDownloaded));
        assertTrue(check.isEnabled());
        check.performClick();

        await(() -> labels.contains(app.getString(R.string.reboot)));
        // The test waits for the reboot label, then checks the full order: please wait, download,
        // back, reboot.
        assertEquals(List.of(app.getString(R.string.please_wait_msg), app.getString(R.string.check_updates_download),
                app.getString(R.string.back), app.getString(R.string.reboot)), labels);
        assertTrue(downloaded.contains("100%"));
        // Drains every activity start queued so far, so the next read returns only what the second
        // click starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the reboot screen that the service opened itself
        }
        // Once the download is finished, the same button opens the reboot prompt by its action.
        check.performClick();
        assertEquals("com.firmware.update.RebootConfirmationActivity.REBOOT_CONFIRMATION",
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void checkWaitsForTheService() {
        // With the service unbindable, the check button stays disabled.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, com.dt.otadownloader.UpdateService.class));
        MainActivity activity = open();
        assertFalse(activity.findViewById(R.id.check_updates).isEnabled());
    }

    @Test
    public void nextEndsTheSetupStep() {
        // The setup-flow flag is set before opening, so the next button takes the path that ends
        // the setup step.
        UpdatePref.getInstance(app).saveFTIProcess(true);
        MainActivity activity = open();

        activity.findViewById(R.id.next_btn).performClick();
        assertFalse(UpdatePref.getInstance(app).isFTIFlow());
        // get(0) takes the first stop broadcast, which must carry stop_firmware_updater_upgrade
        // set to true.
        Intent safe = broadcasts("com.firmware.update.stopFirmwareUpdaterUpgrade").get(0);
        assertTrue(safe.getBooleanExtra("stop_firmware_updater_upgrade", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backIsRefusedOnlyInHookEndMode() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The is_hook_end_called extra puts the screen in hook-end mode, where back leaves it
        // open.
        MainActivity hookEnd = open(new Intent(launch).putExtra("is_hook_end_called", true));
        hookEnd.onBackPressed();
        assertFalse(hookEnd.isFinishing());

        MainActivity normal = open();
        normal.onBackPressed();
        assertTrue(normal.isFinishing());
    }

    @Test
    public void backIsRefusedWhileTheDownloadConfirmationIsOpen() {
        MainActivity main = open();
        // While a download confirmation is open on top, back on the main screen is ignored. After
        // the offer is declined with right then center, back finishes the screen.
        Robolectric.buildActivity(DownloadConfirmationActivity.class,
                new Intent("com.firmware.update.Confirmation.CHECK_UPDATE").putExtra("version", "101")).setup();
        main.onBackPressed();
        assertFalse(main.isFinishing());

        Dialog confirmation = ShadowDialog.getLatestDialog();
        press(confirmation, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(confirmation, KeyEvent.KEYCODE_DPAD_CENTER);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineDialogOpensSettingsAndGoesWhenTheNetworkReturns() {
        network(false);
        MainActivity activity = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NoInternetDialog);
        assertTrue(dialog.isShowing());
        // A connectivity broadcast while still offline leaves the dialog showing, and its settings
        // button then opens the system settings screen.
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        dialog.findViewById(R.id.settings_btn).performClick();
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        network(true);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // Once the network is back, the next connectivity broadcast dismisses every shown dialog
        // and the check button is visible again.
        await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_updates).getVisibility());

        network(false);
        MainActivity next = open();
        // A second main screen opened offline gets its own dialog, whose context wraps the new
        // activity rather than the old one.
        assertSame(next, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }
}
