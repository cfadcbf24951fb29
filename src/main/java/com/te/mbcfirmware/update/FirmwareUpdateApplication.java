/*
 * Wraps the base context with a locale from LocaleHelper before anything else runs, then on
 * creation writes default update settings into UpdatePref and registers UnlockReceiver at runtime
 * for screen on, screen off and one custom action. Registration failures are caught and logged, so
 * onCreate continues without the receiver.
 */
package com.te.mbcfirmware.update;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.util.UpdatePref;
import com.te.mbcfirmware.screenstandby.UnlockReceiver;

import app.locale.LocaleHelper;

import java.util.Locale;

public class FirmwareUpdateApplication extends Application {
    private static final String TAG = FirmwareUpdateApplication.class.getSimpleName();

    private Context appContext;
    private UnlockReceiver unlockReceiver = null;

    /**
     * Saves the default server address, profile id url, firmware pull interval
     * and device serial, and registers the stand by screen receiver.
     */
    private void setupDefaults(Context mContext) {

        UpdatePref.getInstance(mContext).saveServerIP(" https://updates.example");

        UpdatePref.getInstance(mContext).savePidUrl(" https://profile.example:8000/");

        

        UpdatePref.getInstance(mContext).setDefaultFirmwarePullFrequency(3600000L);



        // Build.getSerial() throws a SecurityException when the app lacks the phone state
        // permission it requires, and this call sits outside the try block.
        UpdatePref.getInstance(mContext).saveCDSNNumber(Build.getSerial());

        try {
            DTLog.e(TAG, "try block");
            // Screen on and off broadcasts reach only receivers registered at runtime, which is
            // why UnlockReceiver is registered here rather than declared statically.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // UnlockReceiver handles only screen on and off, so this extra action reaches it but
            // changes nothing.
            filter.addAction("com.te.mbcfirmware.update.BROADCAST_PERMISSION");
            unlockReceiver = new UnlockReceiver();
            getApplicationContext().registerReceiver(unlockReceiver, filter);
            DTLog.e(TAG, "registered for StandBy receivers");
        } catch (Exception e) {
            DTLog.e(TAG, "registering the StandBy receivers failed: " + e.getMessage());
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LocaleHelper replaces the base context, so later resource
        // lookups use the chosen language.
        super.attachBaseContext(LocaleHelper.loadLocale(base, Locale.getDefault().getLanguage()));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DTLog.e(TAG, "onCreate of application class");
        // setupDefaults gets the application context directly because appContext is assigned only
        // afterwards.
        setupDefaults(getApplicationContext());
        appContext = getApplicationContext();
    }
}
