/*
 * Runs UpdateService's full update flow against a local server: check and registration, download
 * through the update engine, verification, cancel and analytics. Each test reads its results from
 * listener events (available:, progress:, reboot:, failed:, initial:), from the analytics codes
 * the server received, from UpdateDbHelper rows and from UpdatePref. Catalog edits and changes to
 * files in the data folder set up the server-side cases.
 */
package com.dt.otadownloader;

import static java.util.Arrays.asList;
import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.UpdateEngine.UpdateStatusConstants;

import com.dt.otadownloader.util.UpdatePref;
import com.te.mbcfirmware.update.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import com.sun.net.httpserver.HttpServer;

import app.analytics.AnalyticsDbHelper;
import testsupport.AppTest;
import update.UpdateDbHelper;

/** Check, download, apply, cancel and analytics, as the screens drive UpdateService. */
public class UpdateServiceTest extends AppTest {

    /**
     * Creates a service with the shared listener and starts a check at once; every test here
     * passes 0.
     */
    private UpdateService checkedService() {
        UpdateService service = createService();
        service.setListener(listener);
        service.checkUpdate(0);
        return service;
    }

    @Test
    public void checkWithNothingNewerRegistersTheDeviceAndReportsNoUpdate() {
        ShadowBuild.setVersionIncremental("101");
        checkedService();

        // Even when nothing newer exists, the check first registers the device and stores a check
        // timestamp.
        awaitEvent("noUpdate");
        assertTrue(server.isRegistered(SERIAL));
        assertTrue(UpdatePref.getInstance(app).getTimeStamp() > 0);
    }

    @Test
    public void mandatoryUpdateDownloadsAppliesAndAsksForReboot() {
        // The default catalog offers mandatory version 101, which goes from announcement through
        // progress to the reboot request without any confirmation.
        checkedService();

        awaitEvent("reboot:101");
        assertTrue(events.contains("available:101"));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("progress:101:")));
        // Once the engine reports UPDATED_NEED_REBOOT, the stored row keeps that status; analytics
        // codes 1 and 2 must both reach the server.
        assertEquals(UpdateStatusConstants.UPDATED_NEED_REBOOT, new UpdateDbHelper(app).getUpdate("101").getState());
        await(() -> analytics().containsAll(asList("1", "2")));
    }

    @Test
    public void optionalUpdateOpensTheDownloadConfirmation() throws Exception {
        optionalUpdate();
        checkedService();

        Intent confirmation = nextStartedActivity();
        assertEquals("com.firmware.update.Confirmation.CHECK_UPDATE", confirmation.getAction());
        assertEquals("101", confirmation.getStringExtra("version"));
    }

    @Test
    public void serverRejectionsReportTheirMessages() throws Exception {
        // The app holds a registration the server does not know: 103, then it registers again.
        UpdatePref.getInstance(app).saveRegistrationSuccessStatus(true);
        UpdateService service = checkedService();
        // The failure also clears the stored registration flag, so the next check registers again.
        awaitEvent("failed:" + app.getString(R.string.invalid_stb));
        assertFalse(UpdatePref.getInstance(app).getRegistrationStatus());

        // Puts this device's serial in the catalog's blocked entry, so the next check registers
        // and then fails as blacklisted.
        editCatalog("\"BLOCKED0001\"", "\"" + SERIAL + "\"");
        service.checkUpdate(0);
        awaitEvent("failed:" + app.getString(R.string.device_blacklisted));
        assertTrue(server.isRegistered(SERIAL));

        // An empty build version must make the server reply with the mandatory_params_missing
        // failure.
        ShadowBuild.setVersionIncremental("");
        checkedService();
        awaitEvent("failed:" + app.getString(R.string.mandatory_params_missing));
    }

    @Test
    public void emptyFirmwareListFailsTheCheckAndLeavesTheServiceFree() throws Exception {
        ShadowBuild.setVersionIncremental("101");
        UpdateService service = checkedService();
        awaitEvent("noUpdate");
        // A second server on a free port answers every request with code 200 and an empty firmware
        // list.
        HttpServer emptyList = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        emptyList.createContext("/", exchange -> {
            byte[] body = "{\"responseCode\":\"200\",\"pullFrequency\":12,\"firmwares\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        emptyList.start();
        UpdatePref.getInstance(app).saveServerIP("http://127.0.0.1:" + emptyList.getAddress().getPort());

        service.checkUpdate(0);
        // An empty list is reported as a failed check, not as noUpdate.
        awaitEvent("failed:" + app.getString(R.string.common_check_update_error));
        emptyList.stop(0);
        // Back on the normal server, reaching noUpdate again shows that the failed check did not
        // leave the service busy.
        events.clear();
        UpdatePref.getInstance(app).saveServerIP(server.url());
        service.checkUpdate(0);
        awaitEvent("noUpdate");
    }

    @Test
    public void engineStatusesThatQueueUpAreEachActedOn() throws Exception {
        optionalUpdate();
        UpdateService service = checkedService();
        nextStartedActivity();
        service.downloadUpdate("101");
        // The engine reports IDLE, and its task starts the transfer; then the worker is held up
        // while the engine goes on reporting.
        shadowOf(Looper.getMainLooper()).idle();
        // The service's own executor handles engine statuses in order; a task blocked on the latch
        // holds back every later one while the engine keeps reporting.
        ExecutorService executor = ReflectionHelpers.getField(service, "executor");
        CountDownLatch held = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The state field reaches UPDATED_NEED_REBOOT while the worker is still held; after the
        // latch opens, every queued status must still be handled, ending in analytics 1 and 2.
        await(() -> (int) ReflectionHelpers.getField(service, "state") == UpdateStatusConstants.UPDATED_NEED_REBOOT);
        held.countDown();
        await(() -> analytics().containsAll(asList("1", "2")));
    }

    @Test
    public void maintenanceWindowRejectsTheUpdate() throws Exception {
        // A maintenance day list covering all seven days and a changed time bound make the check
        // reject the update with the maintenance message and analytics 25, and it is never
        // announced.
        editCatalog("\"maintenanceDay\": \"\"", "\"maintenanceDay\": \"1234567\"");
        editCatalog("00:00:01", "23:59:59");
        checkedService();

        awaitEvent("initial:Request rejected maintenance period:false");
        await(() -> analytics().contains("25"));
        assertFalse(events.contains("available:101"));
    }

    @Test
    public void missingHashesRejectTheUpdate() {
        // Removing the payload file is how this test leaves the update without hashes, which ends
        // in invalid_hash_values and analytics 15.
        assertTrue(new File(data, "payload-101.bin").delete());
        checkedService();

        awaitEvent("initial:" + app.getString(R.string.invalid_hash_values) + ":true");
        await(() -> analytics().contains("15"));
    }

    @Test
    public void corruptedPayloadFailsOnceAndResets() throws Exception {
        optionalUpdate();
        UpdateService service = checkedService();
        nextStartedActivity();
        // Inverts every bit of the payload's last byte, so its hash no longer matches while its
        // size stays the same.
        try (RandomAccessFile payload = new RandomAccessFile(new File(data, "payload-101.bin"), "rw")) {
            payload.seek(payload.length() - 1);
            int last = payload.read();
            payload.seek(payload.length() - 1);
            payload.write(last ^ 0xff);
        }

        // The engine reports PAYLOAD_HASH_MISMATCH_ERROR; the service must clear the row and the
        // stored version and send analytics 12 exactly once.
        service.downloadUpdate("101");
        awaitEvent("initial:" + app.getString(R.string.payload_application_failed) + ":true");
        assertTrue(events.contains("initial:PAYLOAD_HASH_MISMATCH_ERROR:true"));
        assertNull(new UpdateDbHelper(app).getUpdate("101"));
        assertNull(UpdatePref.getInstance(app).getVersionString());
        await(() -> analytics().contains("12"));
        assertEquals(1, frequency(analytics(), "12"));
    }

    @Test
    public void cancelSendsItsAnalyticsAndResets() throws Exception {
        optionalUpdate();
        UpdateService service = checkedService();
        nextStartedActivity();

        // Cancelling reports "Update cancelled", deletes the row for 101 and sends analytics 4.
        service.cancelABUpdate("101");
        awaitEvent("initial:Update cancelled:true");
        assertNull(new UpdateDbHelper(app).getUpdate("101"));
        await(() -> analytics().contains("4"));
    }

    @Test
    public void analyticsWaitForTheServerAndGoOutWhenTheNetworkChanges() {
        AnalyticsDbHelper stored = new AnalyticsDbHelper(app);
        // With the server down, the cancel analytics stays as one row in AnalyticsDbHelper and the
        // service waits for a connectivity change; the broadcast after the server returns sends it
        // and empties the table.
        server.setAvailable(false);
        UpdateService service = createService();

        service.cancelABUpdate("100");
        await(() -> stored.getAnalyticsCount() == 1 && listensForNetworkChanges());
        assertTrue(analytics().isEmpty());

        server.setAvailable(true);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> analytics().contains("4") && stored.getAnalyticsCount() == 0);
    }

    @Test
    public void notificationCheckBroadcastsItsStatusWithTheStoredUuid() {
        ShadowBuild.setVersionIncremental("101");
        UpdatePref.getInstance(app).saveUUID("uuid-1");
        UpdateService service = createService();

        // Request code 3 on a build already at 101 broadcasts Accepted, then Failed with the
        // no-update reason, both carrying the stored UUID.
        start(service, new Intent(app, UpdateService.class).putExtra("req123", 3));
        await(() -> broadcasts("com.tataelxsi.icx.upgradeStatus").size() == 2);
        List<Intent> status = broadcasts("com.tataelxsi.icx.upgradeStatus");
        assertEquals("Accepted", status.get(0).getStringExtra("Status"));
        assertEquals("Failed", status.get(1).getStringExtra("Status"));
        assertEquals("NO update available", status.get(1).getStringExtra("Reason"));
        for (Intent intent : status) {
            assertEquals("uuid-1", intent.getStringExtra("UUID"));
        }
    }
}
