/*
 * Marks the start of the FTI upgrade by saving the FTI-process flag as true in the update
 * preferences, then returns RESULT_OK and closes; HookActivity.onCreate has already set that
 * result and called finish.
 */
package com.te.mbcfirmware.update.hook;

import android.os.Bundle;

import com.dt.otadownloader.logger.DTLog;
import com.dt.otadownloader.util.UpdatePref;

/**
 * This activity comes at the starting of the
 * FTI upgrade process.
 */
public class HookBeginActivity extends HookActivity {

    private final static String logTag = "HookBeginActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DTLog.e(logTag, "hook begin called");
        // This saved flag is the only state this hook leaves behind.
        UpdatePref.getInstance(this).saveFTIProcess(true);
        setResultOk();
        finish();
    }
}
