package com.te.mbcfirmware.update.hook;

import android.os.Bundle;

/*
 * This is the base class for hook activities.
 */
public class HookActivity extends BaseActivity {
    protected void setResultOk() {
        // -1 equals Activity.RESULT_OK, so the caller sees the hook as successful.
        setResult(-1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResultOk();
        finish();
    }
}
