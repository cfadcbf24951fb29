package com.te.mbcfirmware.update.hook;

import android.os.Bundle;

/*
 * This is the base class for hook activities.
 */
public class HookActivity extends BaseActivity {
    protected void setResultOk() {
        setResult(RESULT_OK);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResultOk();
        finish();
    }
}
