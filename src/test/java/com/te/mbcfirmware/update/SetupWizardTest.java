/*
 * Drives the setup-wizard hook activities, the hook broadcasts and the update service while the
 * setup flag is set. The begin and end hooks set and clear that flag and report RESULT_OK. The end
 * hook and the post-network follow-up open the update screen for result, but only when the stored
 * status is "YES". The follow-up keeps polling, driven by the main looper clock, while the status
 * is pending. The last two tests run the service in the setup flow and expect a reboot without any
 * prompt.
 */
package com.te.mbcfirmware.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.dt.otadownloader.UpdateService;
import com.dt.otadownloader.util.UpdatePref;
import com.te.mbcfirmware.update.hook.HookBeginActivity;
import com.te.mbcfirmware.update.hook.HookEndActivity;
import com.te.mbcfirmware.update.hook.HookPostNetworkActivity;
import com.te.mbcfirmware.update.hook.HookPostNetworkFollowupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import testsupport.AppTest;

/** The setup wizard's hooks and the first-time-install flow they start. */
public class SetupWizardTest extends AppTest {

    /**
     * Action of the intent that the hooks start for result to open the update screen.
     */
    private static final String UPDATE_SCREEN = "com.te.dmsFirmware.updater.LAUNCHER_UPDATE";

    @Test
    public void hooksSetAndClearTheSetupFlag() {
        // HookBeginActivity sets the setup flag, returns RESULT_OK and finishes at once.
        Activity begin = Robolectric.buildActivity(HookBeginActivity.class).setup().get();
        assertTrue(UpdatePref.getInstance(app).isFTIFlow());
        assertEquals(Activity.RESULT_OK, shadowOf(begin).getResultCode());
        assertTrue(begin.isFinishing());

        // The same hooks also arrive as broadcasts: HOOK_END clears the flag and HOOK_BEGIN sets
        // it again.
        send(new Intent("com.android.setupwizard.action.HOOK_END"));
        assertFalse(UpdatePref.getInstance(app).isFTIFlow());
        send(new Intent("com.android.setupwizard.action.HOOK_BEGIN"));
        assertTrue(UpdatePref.getInstance(app).isFTIFlow());
    }

    @Test
    public void hookEndOpensTheUpdateScreenOnlyWhenAnUpdateIsAvailable() {
        // Without a stored "YES" status, the end hook starts nothing for result.
        Activity none = Robolectric.buildActivity(HookEndActivity.class).setup().get();
        assertNull(shadowOf(none).getNextStartedActivityForResult());

        UpdatePref.getInstance(app).saveIsUpdateAvailable("YES");
        Activity end = Robolectric.buildActivity(HookEndActivity.class).setup().get();
        assertEquals(UPDATE_SCREEN, shadowOf(end).getNextStartedActivityForResult().intent.getAction());
        assertEquals(Activity.RESULT_OK, shadowOf(end).getResultCode());
        assertTrue(end.isFinishing());
        // The count covers both HookEndActivity runs in this test.
        assertEquals(2, broadcasts("com.te.mbcapps.updater.hook.HookPostNetworkFollowupActivity.START_ACTION").size());
    }

    @Test
    public void postNetworkHookWaitsWhileTheStatusIsPendingThenOpensTheUpdateScreen() {
        Activity hook = Robolectric.buildActivity(HookPostNetworkActivity.class).setup().get();
        Intent followup = shadowOf(hook).getNextStartedActivityForResult().intent;
        assertEquals(HookPostNetworkFollowupActivity.class.getName(), followup.getComponent().getClassName());

        Activity waiting = Robolectric.buildActivity(HookPostNetworkFollowupActivity.class, followup).setup().get();
        // After three seconds of looper time with the status still pending, the follow-up has
        // neither started the update screen nor finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(waiting.isFinishing());
        assertNull(shadowOf(waiting).getNextStartedActivityForResult());

        UpdatePref.getInstance(app).saveIsUpdateAvailable("YES");
        // Once "YES" is stored, one more second of looper time is enough for the polling to
        // notice. It then opens the update screen, sets the setup flag and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(UPDATE_SCREEN, shadowOf(waiting).getNextStartedActivityForResult().intent.getAction());
        assertTrue(UpdatePref.getInstance(app).isFTIFlow());
        assertTrue(waiting.isFinishing());

        // A fresh follow-up built after "YES" is stored opens the update screen right away, and
        // only once.
        Activity ready = Robolectric.buildActivity(HookPostNetworkFollowupActivity.class, followup).setup().get();
        assertEquals(UPDATE_SCREEN, shadowOf(ready).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(ready).getNextStartedActivityForResult());
    }

    @Test
    public void setupFlowDownloadsAnOptionalUpdateAndRebootsWithoutAsking() throws Exception {
        optionalUpdate();
        UpdatePref.getInstance(app).saveFTIProcess(true);
        UpdateService service = createService();
        // Request code 6 is started by hand while the setup flag is set. The optional update is
        // downloaded and the device reboots without opening any activity, and the stored status
        // ends up as "NO".
        start(service, new Intent(app, UpdateService.class).putExtra("req123", 6));

        PowerManager power = app.getSystemService(PowerManager.class);
        await(() -> shadowOf(power).getTimesRebooted() == 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("NO", UpdatePref.getInstance(app).getIsUpdateAvailable());
    }

    @Test
    public void setupFlowDownloadsAMandatoryUpdateOnceWhileAScreenListens() {
        UpdatePref.getInstance(app).saveFTIProcess(true);
        UpdateService service = createService();
        service.setListener(listener);
        // With a listener attached and a check started directly, exactly one details broadcast may
        // carry scenario 0, so the mandatory update is downloaded only once before the reboot.
        service.checkUpdate(0);

        PowerManager power = app.getSystemService(PowerManager.class);
        await(() -> shadowOf(power).getTimesRebooted() == 1);
        assertEquals(1, broadcasts("net.mbcplus.tv.presentation.receivers.FirmwareReceiver.FIRMWARE_DETAILS").stream()
                .filter(i -> i.getStringExtra("data").contains("\"scenario\":0")).count());
    }
}
