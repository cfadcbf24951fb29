/*
 * Sends each kind of wake-up the app listens for and checks the request code it puts in the req123
 * extra of the UpdateService start. Most tests then start the service by hand with that intent and
 * check what it does: status broadcasts, preferences, alarms, the reboot prompt or server state.
 * The sources covered are a push message, a new push token, two upgrade requests carrying a UUID,
 * wake-up, the reboot alarm, the 3 AM alarm, screen off and on, boot, and package replacement.
 */
package com.te.mbcfirmware.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;

import com.dt.otadownloader.RebootDeviceAlarmReceiver;
import com.dt.otadownloader.UpdateService;
import com.dt.otadownloader.util.UpdateBroadcastReceiver;
import com.dt.otadownloader.util.UpdatePref;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import testsupport.AppTest;

/** Every way the app is woken reaches UpdateService with its request code, and the service acts on it. */
public class TriggersTest extends AppTest {

    /**
     * Action of the reboot prompt that several triggers lead to.
     */
    private static final String REBOOT_PROMPT = "com.firmware.update.RebootConfirmationActivity.REBOOT_CONFIRMATION";

    /**
     * True when any broadcast with this action carries both the given Status and UUID. Calling
     * equals on the expected values turns a missing extra into false.
     */
    private boolean broadcast(String action, String status, String uuid) {
        return broadcasts(action).stream().anyMatch(i -> status.equals(i.getStringExtra("Status"))
                && uuid.equals(i.getStringExtra("UUID")));
    }

    @Test
    public void pushSkipsAnOptionalUpdateAndDownloadsAMandatoryOne() throws Exception {
        optionalUpdate();
        UpdateService service = createService();
        MyFirebaseMessageReceiverClass fcm = Robolectric.buildService(MyFirebaseMessageReceiverClass.class).create().get();
        RemoteMessage message = new RemoteMessage.Builder("updates@fcm.example").addData("type", "firmware").build();

        // A Firebase push of type firmware sets the push flag and queues request code 4.
        fcm.onMessageReceived(message);
        assertTrue(UpdatePref.getInstance(app).getIsPushUpdate());
        Intent request = nextStartedService();
        assertEquals(4, request.getIntExtra("req123", -1));
        start(service, request);
        // With an optional update, the push path postpones it (count 1), clears the stored version
        // and opens no activity.
        await(() -> UpdatePref.getInstance(app).getPostponedCount() == 1 && UpdatePref.getInstance(app).getVersionString() == null);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The catalog entry is switched to mandatory, so the same push now opens the reboot prompt
        // and the postponed count returns to 0.
        editCatalog("\"mandatory\": 0", "\"mandatory\": 1");
        fcm.onMessageReceived(message);
        start(service, nextStartedService());
        assertEquals(REBOOT_PROMPT, nextStartedActivity().getAction());
        assertEquals(0, UpdatePref.getInstance(app).getPostponedCount());
    }

    @Test
    public void newPushTokenIsStoredAndSentOnceTheDeviceIsRegistered() {
        ShadowBuild.setVersionIncremental("101");
        MyFirebaseMessageReceiverClass fcm = Robolectric.buildService(MyFirebaseMessageReceiverClass.class).create().get();
        // Before the device is registered, a new token is only stored locally and the server has
        // none for the serial.
        fcm.onNewToken("token-1");
        assertEquals("token-1", UpdatePref.getInstance(app).getFcmToken());
        assertNull(server.fcmToken(SERIAL));

        // A check registers the device and sends the stored token. After that, token-2 reaches the
        // server at once, and so does token-3 after the pseudonymised id is cleared.
        createService().checkUpdate(0);
        await(() -> "token-1".equals(server.fcmToken(SERIAL)) && UpdatePref.getInstance(app).getRegistrationStatus());
        fcm.onNewToken("token-2");
        assertEquals("token-2", server.fcmToken(SERIAL));
        UpdatePref.getInstance(app).savePseudonymisedId(null);
        fcm.onNewToken("token-3");
        assertEquals("token-3", server.fcmToken(SERIAL));
    }

    @Test
    public void ownPushNotificationChecksWithItsUuidAndIsRejectedWhileOneRuns() {
        ShadowBuild.setVersionIncremental("101");
        UpdateService service = createService();
        String notification = "com.tataelxsi.icx.upgradeNotification";
        // The app's own upgrade notification of type Firmware queues request code 5.
        send(new Intent(notification).putExtra("Type", "Firmware").putExtra("UUID", "own-1"));
        Intent request = nextStartedService();
        assertEquals(5, request.getIntExtra("req123", -1));
        start(service, request);

        send(new Intent(notification).putExtra("Type", "Firmware").putExtra("UUID", "own-2"));
        String status = "com.tataelxsi.icx.upgradeNotificationStatus";
        // A second notification sent while the first run is active is rejected under its own UUID,
        // and the first run reports Accepted and then Failed under own-1.
        await(() -> broadcast(status, "Rejected", "own-2"));
        await(() -> broadcast(status, "Accepted", "own-1") && broadcast(status, "Failed", "own-1"));
    }

    @Test
    public void anotherAppsRequestChecksWithItsUuidAndIsRejectedWhileOneRuns() {
        // Another app's upgrade request stores its UUID and queues request code 3.
        send(new Intent("com.tataelxsi.icx.upgradeFirmware").putExtra("UUID", "rma-1"));
        assertEquals("rma-1", UpdatePref.getInstance(app).getUUID());
        Intent request = nextStartedService();
        assertEquals(3, request.getIntExtra("req123", -1));

        // Marking a run as active makes the next request be rejected before this call returns, so
        // it is asserted directly without await.
        UpdatePref.getInstance(app).saveCalledByNotification(true);
        send(new Intent("com.tataelxsi.icx.upgradeFirmware").putExtra("UUID", "rma-2"));
        assertTrue(broadcast("com.tataelxsi.icx.upgradeStatus", "Rejected", "rma-2"));

        // HOOK_BEGIN addressed explicitly to UpdateBroadcastReceiver sets the setup flag as well.
        send(new Intent("com.android.setupwizard.action.HOOK_BEGIN").setClass(app, UpdateBroadcastReceiver.class));
        assertTrue(UpdatePref.getInstance(app).isFTIFlow());
    }

    @Test
    public void wakeUpIsABootRequestUnlessTheBoxIsInStandby() {
        ShadowBuild.setVersionIncremental("101");
        UpdateService service = createService();
        service.setListener(listener);
        // Wake-up outside standby queues request code 0, which checks and reports noUpdate.
        send(new Intent("com.firmware.update.WAKE_UP"));
        Intent request = nextStartedService();
        assertEquals(0, request.getIntExtra("req123", -1));
        start(service, request);
        awaitEvent("noUpdate");

        // In standby, wake-up clears the standby flag and the service schedules an
        // ELAPSED_REALTIME_WAKEUP alarm.
        UpdatePref.getInstance(app).setSTBStandby(true);
        send(new Intent("com.firmware.update.WAKE_UP"));
        start(service, nextStartedService());
        assertFalse(UpdatePref.getInstance(app).isSTBStandby());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getType());
    }

    @Test
    public void rebootAlarmReopensTheRebootPrompt() {
        UpdateService service = createService();
        // The reboot alarm action queues request code 2, and the service opens the reboot prompt.
        send(new Intent("com.DT.otadownloader.reboot.RECEIVE"));
        Intent request = nextStartedService();
        assertEquals(2, request.getIntExtra("req123", -1));
        start(service, request);
        assertEquals(REBOOT_PROMPT, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void threeAmAlarmChecksAndItsWindowMakesAnOfferedUpdateMandatory() throws Exception {
        optionalUpdate();
        UpdateService service = createService();
        // The 3 AM intent with its window extras is sent first. The reboot intent carrying
        // 3_am_update_intent then queues request code 10, and the offered optional update leads to
        // the reboot prompt.
        send(new Intent("net.mbcplus.tv.intent.action.OTA_3AM").putExtra("ota_3am", true)
                .putExtra("ota_3am_window_start", 0).putExtra("ota_3am_window_end", 23));
        // Another app on the box sends this request.
        assertTrue(app.getPackageManager().getReceiverInfo(new ComponentName(app, RebootDeviceAlarmReceiver.class), 0).exported);
        send(new Intent("com.DT.otadownloader.reboot.RECEIVE").putExtra("3_am_update_intent", true));
        Intent request = nextStartedService();
        assertEquals(10, request.getIntExtra("req123", -1));
        start(service, request);

        assertEquals(REBOOT_PROMPT, nextStartedActivity().getAction());
    }

    @Test
    public void screenOffAndOnReachTheServiceWhichChecksOnlyInStandby() {
        ShadowBuild.setVersionIncremental("101");
        UpdateService service = createService();
        service.setListener(listener);
        // Screen on clears standby and queues request code 8.
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(UpdatePref.getInstance(app).isSTBStandby());
        Intent on = nextStartedService();
        assertEquals(8, on.getIntExtra("req123", -1));
        start(service, on);

        // Screen off sets standby and queues code 8 again. Only one checking event occurs across
        // both starts, so the start made out of standby did not check.
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(UpdatePref.getInstance(app).isSTBStandby());
        start(service, nextStartedService());
        awaitEvent("noUpdate");
        assertEquals(1, events.stream().filter("checking"::equals).count());

        // After boot a second receiver listens too.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(8, nextStartedService().getIntExtra("req123", -1));
        assertEquals(8, nextStartedService().getIntExtra("req123", -1));
    }

    @Test
    public void packageReplacedRestartsTheServiceWhileItsProcessRuns() {
        // A running process entry for the app's package makes the package-replaced broadcast
        // restart the service with request code 1.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertEquals(1, nextStartedService().getIntExtra("req123", -1));
    }
}
