/*
 * Launches the app through its own launcher intent and checks the two effects of that one start:
 * MainActivity has added the fragment tagged FirmwareUpdateFragment, and an UpdateService start
 * has been queued.
 */
package com.te.mbcfirmware.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.dt.otadownloader.UpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.AppTest;

public class AppStartTest extends AppTest {

    @Test
    public void launcherOpensTheMainScreenAndStartsTheService() {
        createService();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateFragment");
        assertTrue(fragment.isAdded());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        // The default of -1 makes a missing req123 extra fail, since request code 1 is expected.
        assertEquals(1, service.getIntExtra("req123", -1));
    }
}
