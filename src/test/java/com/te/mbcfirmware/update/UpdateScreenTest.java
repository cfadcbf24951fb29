/*
 * Drives LauncherActivity end to end under Robolectric against the OTA server set up by AppTest,
 * with an UpdateService created and bound for it. Each test builds the activity through launch or
 * open, records what the status and percentage views show with history, and uses await to idle the
 * main looper until the app's worker threads reach an outcome. Whether an update is offered
 * depends on the device build: AppTest sets it to 100, and tests that set it to 101 expect the
 * system to be reported up to date. Server availability, the network state and the update
 * preference are switched mid-test to drive the failure, retry, offline and back-press paths.
 */
package com.te.mbcfirmware.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.dt.otadownloader.util.UpdatePref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import testsupport.AppTest;

public class UpdateScreenTest extends AppTest {

    private ActivityController<LauncherActivity> launch() {
        // The service is created first because setup binds the activity to it, and that bind
        // reaches the service only through the binder that createService registers with
        // Robolectric.
        createService();
        Intent intent = new Intent("com.te.dmsFirmware.updater.LAUNCHER_UPDATE").putExtra("launcher", false);
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    }

    private LauncherActivity open() {
        return launch().get();
    }

    private static int shownIcon(LauncherActivity activity) {
        // Compares icons by the drawable resource the status image's background was inflated from,
        // as recorded by the Robolectric shadow.
        return shadowOf(activity.findViewById(R.id.status_image_view).getBackground()).getCreatedFromResId();
    }

    @Test
    public void checksOnOpeningAndShowsThatTheSystemIsUpToDate() {
        ShadowBuild.setVersionIncremental("101");
        LauncherActivity activity = open();
        // history records only texts set after it is attached, so it is attached before await lets
        // the looper run the check.
        List<String> status = history(activity.findViewById(R.id.status_text_view));

        await(() -> status.contains(app.getString(R.string.system_is_up_to_date_msg)));
        assertEquals(R.drawable.icn_success_tick, shownIcon(activity));
    }

    @Test
    public void showsTheUpdateAndItsProgressThenHandsOverToTheRebootScreen() {
        LauncherActivity activity = open();
        List<String> status = history(activity.findViewById(R.id.status_text_view));
        List<String> percentage = history(activity.findViewById(R.id.downloading_percentage));

        // The default build 100 is left in place, so the test expects version 101 to be offered,
        // downloaded to 100% and followed by the reboot screen, which finishes this activity.
        await(activity::isFinishing);
        assertTrue(status.contains(app.getString(R.string.new_update_available, "101")));
        assertTrue(percentage.contains("100%"));
        assertEquals("com.firmware.update.RebootConfirmationActivity.REBOOT_CONFIRMATION",
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void failureOffersRetryWhichChecksAgainOrToastsWhileOffline() {
        ShadowBuild.setVersionIncremental("101");
        server.setAvailable(false);
        LauncherActivity activity = open();
        TextView statusText = activity.findViewById(R.id.status_text_view);
        View retry = activity.findViewById(R.id.retry_btn);

        await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.registration_failed), statusText.getText().toString());
        assertEquals(R.drawable.icn_error_red, shownIcon(activity));

        server.setAvailable(true);
        List<String> status = history(statusText);
        retry.performClick();
        await(() -> status.contains(app.getString(R.string.system_is_up_to_date_msg)));
        // The list is compared exactly: history skips a text equal to the last one recorded, so
        // each message appears once, in the order shown.
        assertEquals(List.of(app.getString(R.string.retrying_msg), app.getString(R.string.check_updates_searching),
                app.getString(R.string.system_is_up_to_date_msg)), status);

        network(false);
        // After network(false), this broadcast is what the test relies on to bring up the
        // no-internet message and the retry button.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_internet_error_msg), statusText.getText().toString());
        retry.performClick();
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(app.getString(R.string.no_internet_error_msg), toast.getText().toString());
        assertNotNull(toast.getCompoundDrawablesRelative()[0]);
    }

    @Test
    public void closeButtonAndCloseBroadcastCloseIt() {
        ShadowBuild.setVersionIncremental("101");
        ActivityController<LauncherActivity> clicked = launch();
        clicked.get().findViewById(R.id.close_image).performClick();
        assertTrue(clicked.get().isFinishing());
        clicked.destroy();
        // The private serviceConnection field is read by reflection to check that destroying the
        // activity unbound that connection.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(ReflectionHelpers.getField(clicked.get(), "serviceConnection")));

        LauncherActivity closed = open();
        app.sendBroadcast(new Intent("Update.close.launcher.ACTIVITY"));
        // A sent broadcast reaches its receivers only when the main looper runs, so the test
        // awaits instead of checking at once.
        await(closed::isFinishing);
    }

    @Test
    public void backIsRefusedInTheSetupFlow() {
        ShadowBuild.setVersionIncremental("101");
        UpdatePref.getInstance(app).saveFTIProcess(true);
        LauncherActivity setup = open();
        setup.onBackPressed();
        assertFalse(setup.isFinishing());

        UpdatePref.getInstance(app).saveFTIProcess(false);
        // The preference changes on the same open activity, so the second press shows that back
        // reads it at press time, not at launch.
        setup.onBackPressed();
        assertTrue(setup.isFinishing());
    }
}
