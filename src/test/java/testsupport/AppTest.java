package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.dt.otadownloader.UpdateNotificationListener;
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
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import otastub.OtaServer;
import otastub.ShadowUpdateEngine;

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
    private final List<ServiceController<UpdateService>> services = new ArrayList<>();
    protected OtaServer server;
    protected File data;

    @Before
    public void startHost() throws Exception {
        // A TV box has no touch screen: views take focus and the D-pad moves it.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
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
    public void stopHost() throws InterruptedException {
        // The test's process ends: its services go, and with them their worker threads.
        for (ServiceController<UpdateService> service : services) {
            service.destroy();
            ExecutorService executor = ReflectionHelpers.getField(service.get(), "executor");
            executor.shutdownNow();
            executor.awaitTermination(10, TimeUnit.SECONDS);
            for (Field field : UpdateService.class.getDeclaredFields()) {
                if (field.getType() == HandlerThread.class) {
                    HandlerThread thread = ReflectionHelpers.getField(service.get(), field.getName());
                    thread.join(10000);
                }
            }
        }
        server.stop();
        ShadowUpdateEngine.reset();
        for (Class<?> c : new Class<?>[]{UpdatePref.class, app.network2.NetworkStatusNotifier.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    }

    /** What the app's listener was told, in order, as "name:arguments". */
    protected final List<String> events = new CopyOnWriteArrayList<>();

    protected final UpdateNotificationListener listener = new UpdateNotificationListener() {
        public void initialState(String message, boolean fromCallback) { events.add("initial:" + message + ":" + fromCallback); }
        public void checking() { events.add("checking"); }
        public void noInternetAvailable() { events.add("noInternet"); }
        public void CDSNavailable() { events.add("cdsn"); }
        public void updateAvailable(String version) { events.add("available:" + version); }
        public void updateABProgress(String version, float progress, boolean indeterminate) { events.add("progress:" + version + ":" + progress); }
        public void noUpdate() { events.add("noUpdate"); }
        public void checkUpdateFailed(String message) { events.add("failed:" + message); }
        public void needReboot(boolean launch, String version, String message, boolean prompt) { events.add("reboot:" + version); }
    };

    protected void awaitEvent(String event) {
        await(() -> events.contains(event));
    }

    /** The analytics states the server received, in order. */
    protected List<String> analytics() {
        List<String> states = new ArrayList<>();
        for (Map<String, String> row : server.confirmations()) {
            states.add(row.get("state"));
        }
        return states;
    }

    /** Changes the server's catalog, as its operator would. */
    protected void editCatalog(String from, String to) throws Exception {
        File catalog = new File(data, "catalog.json");
        String json = new String(Files.readAllBytes(catalog.toPath()), "UTF-8");
        assertTrue(json.contains(from));
        Files.write(catalog.toPath(), json.replace(from, to).getBytes("UTF-8"));
    }

    protected void optionalUpdate() throws Exception {
        editCatalog("\"mandatory\": 1", "\"mandatory\": 0");
    }

    /** Idles the main looper until the condition holds; the app's own threads run meanwhile. */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; listener heard " + events, System.currentTimeMillis() < end);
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
        services.add(controller);
        UpdateService service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                service.onBind(new Intent(app, UpdateService.class)));
        return service;
    }

    /** Delivers a start request to the service. */
    protected static void start(UpdateService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Takes the next request that the app sent to a service, waiting while its workers run.
     * Robolectric records binds among the starts; requests are the intents with a req123 code.
     */
    protected Intent nextStartedService() {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedService()) != null && next[0].hasExtra("req123"));
        return next[0];
    }

    /** Takes the next activity start that the app asked for. */
    protected Intent nextStartedActivity() {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The broadcasts sent so far with this action; the app's threads may be sending meanwhile. */
    protected List<Intent> broadcasts(String action) {
        while (true) {
            try {
                return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                        .collect(Collectors.toList());
            } catch (ConcurrentModificationException e) {
                // sent while we were reading: read again
            }
        }
    }

    /** Whether some part of the app waits for the network to change. */
    protected boolean listensForNetworkChanges() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Sends a broadcast and lets Android deliver it. */
    protected void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the device's network: connected Ethernet, or none. */
    protected void network(boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** A D-pad key as the remote sends it; the app's dialogs act on its release. */
    protected static void press(Dialog dialog, int keyCode) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Records each text the view shows from now on, once per change. */
    protected static List<String> history(TextView view) {
        List<String> texts = new CopyOnWriteArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s.toString())) {
                    texts.add(s.toString());
                }
            }
        });
        return texts;
    }
}
