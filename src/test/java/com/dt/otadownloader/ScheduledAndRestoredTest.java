/*
 * Drives UpdateService through a timed check, a network loss, a restart, a reboot into the new
 * build and a serial change, then checks listener events, broadcasts, the database and UpdatePref.
 * Scheduled work runs only as the main looper is idled, so each test decides when it fires. Tests
 * that set the build version to 101 expect a check to end in noUpdate.
 */
package com.dt.otadownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dt.otadownloader.constants.ProjectConstants;
import com.dt.otadownloader.util.UpdatePref;
import com.te.mbcfirmware.network.NetworkStatusReceiver;
import com.te.mbcfirmware.update.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.network2.NetworkStatusNotifier;
import testsupport.AppTest;
import update.UpdateDbHelper;

/** Checks that the service schedules itself, and the state it restores after a restart. */
public class ScheduledAndRestoredTest extends AppTest {

    @Test
    public void periodicCheckRunsAtTheStoredPullFrequency() {
        ShadowBuild.setVersionIncremental("101");
        // A two-hour pull frequency, stored in milliseconds.
        UpdatePref.getInstance(app).saveFirmwarePullFrequency(TimeUnit.HOURS.toMillis(2));
        createService().setListener(listener);

        // 119 minutes is just short of the two hours, so no check may have started yet; two more
        // minutes carry the clock past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(119));
        assertFalse(events.contains("checking"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        awaitEvent("noUpdate");
    }

    @Test
    public void offlineCheckReportsNoInternetAndChecksWhenTheNetworkReturns() {
        ShadowBuild.setVersionIncremental("101");
        // With the network down the check fails at once with the no_internet text, and the service
        // must then be listening for connectivity changes.
        network(false);
        UpdateService service = createService();
        service.setListener(listener);
        service.checkUpdate(0);
        awaitEvent("failed:" + app.getString(R.string.no_internet));
        await(this::listensForNetworkChanges);

        network(true);
        // Once connectivity returns, the broadcast and two seconds of main-looper time are enough
        // for the service to check again and reach noUpdate.
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        awaitEvent("noUpdate");
    }

    @Test
    public void pendingUpdateIsOfferedAgainAfterTheServiceRestarts() throws Exception {
        // An optional update: the first check stores it and opens the confirmation, which
        // nextStartedActivity takes off the queue.
        optionalUpdate();
        createService().checkUpdate(0);
        nextStartedActivity();

        // A new instance holds nothing in memory, so with request code 1 it can offer version 101
        // again only from what the first instance saved.
        UpdateService restarted = createService();
        start(restarted, new Intent(app, UpdateService.class).putExtra("req123", 1));
        Intent offer = nextStartedActivity();
        assertEquals("com.firmware.update.Confirmation.CHECK_UPDATE", offer.getAction());
        assertEquals("101", offer.getStringExtra("version"));
    }

    @Test
    public void installedUpdateIsClearedWithSuccessAndItsAnalytics() {
        UpdatePref.getInstance(app).saveUUID("rma-1");
        start(createService(), new Intent(app, UpdateService.class).putExtra("req123", 3));
        assertEquals("com.firmware.update.RebootConfirmationActivity.REBOOT_CONFIRMATION", nextStartedActivity().getAction());

        // The box reboots into the new build.
        ShadowBuild.setVersionIncremental("101");
        // Only creating the service on the new build is needed: it must broadcast Success with the
        // stored UUID, send analytics 3 and clear both the row and the stored version.
        createService();
        Intent success = broadcasts("com.tataelxsi.icx.upgradeStatus").stream()
                .filter(i -> "Success".equals(i.getStringExtra("Status"))).findFirst().get();
        assertEquals("101", success.getStringExtra("Version"));
        assertEquals("rma-1", success.getStringExtra("UUID"));
        // These steps finish asynchronously, so the test polls with await rather than checking at
        // once.
        await(() -> analytics().contains("3") && new UpdateDbHelper(app).getUpdate("101") == null);
        assertEquals(null, UpdatePref.getInstance(app).getVersionString());
    }

    @Test
    public void newSerialFromTheCdsnObserverRegistersAgain() {
        UpdatePref.getInstance(app).saveRegistrationSuccessStatus(true);
        createService().setListener(listener);

        // A new serial and a change notice on the cdsn URI must lead to a registration under that
        // serial, a cdsn event and the serial saved in UpdatePref.
        ShadowBuild.setSerial("SERIAL0002");
        app.getContentResolver().notifyChange(ProjectConstants.URI_CDSN, null);
        await(() -> server.isRegistered("SERIAL0002") && events.contains("cdsn"));
        assertEquals("SERIAL0002", UpdatePref.getInstance(app).getCdsnNumber());
    }

    @Test
    public void networkChangesReachTheStatusListenersThroughTheReceiver() {
        List<String> heard = new CopyOnWriteArrayList<>();
        // Each notice is recorded as type:connected:level, so the last entry shows the latest
        // state.
        NetworkStatusNotifier.getInstance(app).addListener((type, connected, level) -> heard.add(type + ":" + connected + ":" + level));
        app.registerReceiver(new NetworkStatusReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        network(false);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Offline reports no type, not connected and the minimum level; back online it reports
        // LAN, connected, at the maximum level.
        assertEquals(NetworkStatusNotifier.TYPE_NONE + ":false:" + NetworkStatusNotifier.LEVEL_MIN, heard.get(heard.size() - 1));
        network(true);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(NetworkStatusNotifier.TYPE_LAN + ":true:" + NetworkStatusNotifier.LEVEL_MAX, heard.get(heard.size() - 1));
    }
}
