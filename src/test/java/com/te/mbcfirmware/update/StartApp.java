/*
 * Runs the app's real start path and records what each screen shows, without asserting anything.
 * run builds MainActivity, starts by hand the service start it queued, and builds LauncherActivity
 * from the activity intent it fired. It then steps the main looper for up to 30 seconds, capturing
 * the screen after each task and after each 600 ms of looper time. It stops when the up-to-date
 * message appears or when an activity start is queued; that start is taken as the reboot prompt
 * and its dialog is captured too. show prints the texts and writes a numbered PNG only when the
 * text line changed.
 */
package com.te.mbcfirmware.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dt.otadownloader.UpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.AppTest;

/**
 * Starts the app as Android would, against the stand-ins, and shows what its screens show: the
 * texts on standard output, a PNG of each screen under target/screens/. Run it with
 * mvn -B -q test -Dtest=StartApp; the plain test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StartApp extends AppTest {

    /**
     * A relative path, so the images land under the working directory of the test run.
     */
    private final File screens = new File("target/screens");
    /**
     * The last line printed, as the screen name plus its texts. show uses it to skip unchanged
     * captures, and run uses it to detect the up-to-date message.
     */
    private String lastShown = "";

    /** The catalog has a newer mandatory firmware than the device runs. */
    @Test
    public void updateAvailable() throws Exception {
        run("update");
    }

    /** The device already runs the newest firmware of the catalog. */
    @Test
    public void upToDate() throws Exception {
        // The device reports build 101, which the method's note describes as already the newest.
        ShadowBuild.setVersionIncremental("101");
        run("uptodate");
    }

    private void run(String name) throws Exception {
        screens.mkdirs();
        System.out.println("== " + name + ": device build " + Build.VERSION.INCREMENTAL + ", OTA server at " + server.url());
        UpdateService service = createService();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        show(name + "-main", main.getWindow().getDecorView());

        // Robolectric does not run started services by itself, so the queued service intent is
        // delivered by hand.
        start(service, shadowOf(app).getNextStartedService());
        Intent updateScreen = shadowOf(main).getNextStartedActivity();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, updateScreen).setup().get();

        // A wall-clock limit of 30 seconds, since download work can finish outside the looper.
        long end = System.currentTimeMillis() + 30000;
        Intent reboot = null;
        while (System.currentTimeMillis() < end && reboot == null) {
            // Runs queued tasks one at a time so each intermediate state is captured; a plain idle
            // would jump past them.
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                show(name + "-update", launcher.getWindow().getDecorView());
            }
            // Advances the looper clock by 600 ms to release delayed tasks, then captures again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            show(name + "-update", launcher.getWindow().getDecorView());
            if (lastShown.contains(app.getString(R.string.system_is_up_to_date_msg))) {
                return;
            }
            // Any queued activity start ends the loop and is treated as the reboot prompt. The 20
            // ms sleep gives background work time between rounds.
            reboot = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        if (reboot != null) {
            Activity prompt = Robolectric.buildActivity(RebootConfirmationActivity.class, reboot).setup().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            show(name + "-reboot", dialog.getWindow().getDecorView());
            prompt.finish();
        }
    }

    /**
     * Counter for the file prefix, so the PNGs sort in capture order: 01, 02 and so on.
     */
    private int shot;

    /** Prints the texts the screen shows and writes its PNG, when they changed. */
    private void show(String screen, View root) throws Exception {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        // For example, screen "update" showing texts A and B gives "update: A | B".
        String shown = screen + ": " + String.join(" | ", texts);
        if (shown.equals(lastShown)) {
            return;
        }
        lastShown = shown;
        System.out.println(shown);
        // A view not laid out yet has size 0, and Bitmap.createBitmap rejects zero sizes, so each
        // side is at least 1.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        // An exact measure and layout at that size makes the drawing reflect the current texts.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The third capture of screen "uptodate-update" is written as 03-uptodate-update.png.
        try (FileOutputStream out = new FileOutputStream(new File(screens, String.format("%02d-%s.png", ++shot, screen)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, List<String> texts) {
        // Views that are not visible are skipped together with their children. Non-empty TextView
        // texts, buttons included, are gathered depth-first.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
