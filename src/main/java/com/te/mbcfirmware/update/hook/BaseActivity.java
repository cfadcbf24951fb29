package com.te.mbcfirmware.update.hook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/*
 * Base class for all activities inside the hook apk
 * It is created to handle some common functionalities for
 * all activity classes
 */
public abstract class BaseActivity extends Activity {

    private final static String logTag = "BaseActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate called");
    }
}
