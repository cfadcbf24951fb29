package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.dt.otadownloader.UpdateService;
import com.dt.otadownloader.util.UpdatePref;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import otastub.OtaServer;

/**
 * Runs a test against the OTA server stand-in, with the device's serial and build set as the host
 * sets them, and does for Robolectric what Android would: installs WorkManager's provider, binds
 * and starts services. Resets the app's singletons, which outlive one Robolectric application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String SERIAL = "SERIAL0001";
    public static final String BUILD = "100";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected OtaServer server;
    protected File data;

    @Before
    public void startHost() throws Exception {
        for (Class<?> c : new Class<?>[]{UpdatePref.class, app.network2.NetworkStatusNotifier.class,
                app.dialog.NoInternetDialog.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ShadowBuild.setSerial(SERIAL);
        ShadowBuild.setVersionIncremental(BUILD);
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(WorkManagerInitializer.class, app.getPackageName() + ".workmanager-init");

        data = folder.newFolder("ota");
        for (File f : new File("stubs/otastub/data").listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        }
        server = new OtaServer(data);
        UpdatePref.getInstance(app).saveServerIP(server.url());
        UpdatePref.getInstance(app).savePidUrl(server.url() + "/");
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Writes the server's catalog with one firmware for this device's model. */
    protected void catalog(String version, int mandatory, String maintenanceDay) throws Exception {
        String json = new String(Files.readAllBytes(new File(data, "catalog.json").toPath()), "UTF-8")
                .replace("\"101\"", "\"" + version + "\"")
                .replace("\"mandatory\": 1", "\"mandatory\": " + mandatory)
                .replace("\"maintenanceDay\": \"\"", "\"maintenanceDay\": \"" + maintenanceDay + "\"");
        Files.write(new File(data, "catalog.json").toPath(), json.getBytes("UTF-8"));
    }

    /** Idles the main looper until the condition holds; the app's own threads run meanwhile. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates UpdateService as Android would and lets clients bind to it. */
    protected UpdateService createService() {
        ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class).create();
        UpdateService service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                service.onBind(new Intent(app, UpdateService.class)));
        return service;
    }

    /** Delivers a start request to the service. */
    protected static void start(UpdateService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    /** Takes the next service start that the app asked for, waiting while its workers run. */
    protected Intent nextStartedService() {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
        return next[0];
    }

    protected static String build() {
        return Build.VERSION.INCREMENTAL;
    }
}
