/*
 * Covers DownloadConfirmationActivity, RebootConfirmationActivity and the ConfirmationDialog that
 * both of them show. The download tests get their intent by letting a freshly created service
 * check for an optional update and capturing the activity it asks for. The reboot tests build
 * their intent by action. Each screen test fetches the latest dialog, drives it with D-pad keys,
 * then checks preferences, broadcasts, started services, alarms or the reboot count. The last two
 * tests put a bare dialog on a plain activity and record in the shared choices list which callback
 * each key reaches.
 */
package com.te.mbcfirmware.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dt.otadownloader.RebootDeviceAlarmReceiver;
import com.dt.otadownloader.UpdateService;
import com.dt.otadownloader.util.UpdatePref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testsupport.AppTest;

/** The download and reboot confirmations, and the D-pad dialog they both show. */
public class ConfirmationScreensTest extends AppTest {

    /**
     * Returns the activity intent the service fired after optionalUpdate() and a check, so the
     * screen under test opens exactly as the service requests it.
     */
    private Intent offeredOptionalUpdate() throws Exception {
        optionalUpdate();
        createService().checkUpdate(0);
        return nextStartedActivity();
    }

    /**
     * Reads the message view by id so tests can compare it with the string resource the screen is
     * meant to show.
     */
    private static String message(ConfirmationDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.new_confirmation_dialog_text)).getText().toString();
    }

    @Test
    public void yesDownloadsTheOfferedVersion() throws Exception {
        Activity activity = Robolectric.buildActivity(DownloadConfirmationActivity.class, offeredOptionalUpdate()).setup().get();
        ConfirmationDialog dialog = (ConfirmationDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.download_update_message), message(dialog));

        // Center on the initially focused positive button accepts the download. The analytics
        // entry "2" may arrive after the press returns, so it is polled with await rather than
        // asserted at once.
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.isFinishing());
        await(() -> analytics().contains("2"));
    }

    @Test
    public void noOrLeavingPostponesIgnoresTheVersionAndClosesTheUpdateScreen() throws Exception {
        Intent offer = offeredOptionalUpdate();
        Activity declined = Robolectric.buildActivity(DownloadConfirmationActivity.class, offer).setup().get();
        ConfirmationDialog dialog = (ConfirmationDialog) ShadowDialog.getLatestDialog();
        // Right moves focus to the negative button and center presses it, which is the decline
        // path.
        press(dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);

        assertTrue(declined.isFinishing());
        // The first decline raises the postponed count to 1. The leave path below raises it to 2,
        // so both ways out count as a postponement.
        assertEquals(1, UpdatePref.getInstance(app).getPostponedCount());
        assertEquals(1, broadcasts("Update.close.launcher.ACTIVITY").size());
        // The stored version is cleared after the press returns, so the test polls until it is
        // null.
        await(() -> UpdatePref.getInstance(app).getVersionString() == null);

        // Reuses the same offer on a new activity to test the second way out: leaving the screen
        // with userLeaving instead of answering.
        ActivityController<DownloadConfirmationActivity> left = Robolectric.buildActivity(DownloadConfirmationActivity.class, offer).setup();
        left.userLeaving();
        assertTrue(left.get().isFinishing());
        assertEquals(2, UpdatePref.getInstance(app).getPostponedCount());
        left.destroy();
        // Destroying the activity must unbind the connection it holds. The test reads that
        // connection from the serviceConnection field by reflection and looks for it among the
        // unbound connections.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(ReflectionHelpers.getField(left.get(), "serviceConnection")));
    }

    @Test
    public void closingOnlyIgnoresTheStoredVersionAndQueuesTheStandbyCheck() throws Exception {
        // Another app on the box sends this request.
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, DownloadConfirmationActivity.class), 0).exported);
        Intent offer = offeredOptionalUpdate();
        Activity activity = Robolectric.buildActivity(DownloadConfirmationActivity.class,
                new Intent(offer).putExtra("closeActivity", true)).setup().get();

        // With closeActivity set, no dialog is ever shown; the activity only finishes and queues a
        // service start.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
        Intent check = nextStartedService();
        assertEquals(UpdateService.class.getName(), check.getComponent().getClassName());
        // Request code 8 together with stand_by_screen_mode true is the queued standby check. The
        // defaults -1 and false make a missing extra fail.
        assertEquals(8, check.getIntExtra("req123", -1));
        assertTrue(check.getBooleanExtra("stand_by_screen_mode", false));
        await(() -> UpdatePref.getInstance(app).getVersionString() == null);
    }

    @Test
    public void rebootPromptNamesTheVersionAndRebootsWithTheCountReset() {
        createService();
        // Starting from 2 means the 0 asserted after confirming proves that the count was reset,
        // not left at a default.
        UpdatePref.getInstance(app).setPostponedCount(2);
        Intent prompt = new Intent("com.firmware.update.RebootConfirmationActivity.REBOOT_CONFIRMATION").putExtra("version", "101");
        Robolectric.buildActivity(RebootConfirmationActivity.class, prompt).setup();
        ConfirmationDialog dialog = (ConfirmationDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.reboot_confirmation_text, "101"), message(dialog));

        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0, UpdatePref.getInstance(app).getPostponedCount());
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
    }

    @Test
    public void rebootPromptWaitsForTheService() {
        // Declaring UpdateService unbindable keeps the bind from connecting, so the prompt must
        // not build its dialog before the service is there.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, UpdateService.class));
        Robolectric.buildActivity(RebootConfirmationActivity.class,
                new Intent("com.firmware.update.RebootConfirmationActivity.REBOOT_CONFIRMATION").putExtra("version", "101")).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rebootPromptWithoutVersionUsesTheMarkerAndCancelAsksAgainInAnHour() {
        createService();
        Activity activity = Robolectric.buildActivity(RebootConfirmationActivity.class,
                new Intent("com.firmware.update.RebootConfirmationActivity.REBOOT_CONFIRMATION")).setup().get();
        ConfirmationDialog dialog = (ConfirmationDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.reboot_confirmation_new_text), message(dialog));
        // With no version extra, the activity shows the generic reboot text and stores this marker
        // string as the version.
        assertEquals("special_scenario_check_update", UpdatePref.getInstance(app).getVersionString());

        press(dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.isFinishing());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // Cancel schedules an RTC alarm 3600000 ms, one hour, from now. The 60000 ms tolerance
        // absorbs the time between scheduling the alarm and reading the clock here.
        assertEquals(System.currentTimeMillis() + 3600000, alarm.getTriggerAtMs(), 60000);
        assertEquals(RebootDeviceAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Each test gets a fresh list, because JUnit creates a new test object for every test method.
     */
    private final List<String> choices = new CopyOnWriteArrayList<>();

    /**
     * Builds a ConfirmationDialog on a plain Activity, passed as both constructor arguments, and
     * hooks a callback that records each choice. It then shows the dialog and idles the main
     * looper so focus settles before the first key.
     */
    private ConfirmationDialog dialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfirmationDialog dialog = new ConfirmationDialog(activity, activity);
        dialog.setCallback(new ConfirmationDialog.ConfirmationCallback() {
            public void onPositive() { choices.add("positive"); }
            public void onBack() { choices.add("back"); }
            public void onNegative() { choices.add("negative"); }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void dpadMovesBetweenTheButtonsRunsTheFocusedOneAndReportsBack() {
        ConfirmationDialog dialog = dialog();
        // Focus starts on the positive button.
        assertTrue(dialog.findViewById(R.id.new_positivebutton).hasFocus());

        press(dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(dialog.findViewById(R.id.new_negativebutton).hasFocus());
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        press(dialog, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(dialog.findViewById(R.id.new_positivebutton).hasFocus());
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        press(dialog, KeyEvent.KEYCODE_BACK);
        // One entry is recorded for each center or back press, in press order. Left and right only
        // move focus and add nothing.
        assertEquals(List.of("negative", "positive", "back"), choices);

        // The release of an unhandled key (DPAD_UP) is still reported as consumed and leaves the
        // dialog open.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "ar")
    public void leftAndRightAreMirroredForRightToLeftLanguages() {
        ConfirmationDialog dialog = dialog();

        press(dialog, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(dialog.findViewById(R.id.new_negativebutton).hasFocus());
        assertTrue(dialog.findViewById(R.id.new_negativebutton).getX() < dialog.findViewById(R.id.new_positivebutton).getX());
        press(dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(dialog.findViewById(R.id.new_positivebutton).hasFocus());
        assertFalse(dialog.findViewById(R.id.new_negativebutton).hasFocus());
    }
}
