/*
 * Runs once the network is up. It tries to start a system service by explicit component, then
 * launches the followup activity in a new task and closes with RESULT_OK. A failure to start the
 * service is logged and does not stop the followup launch.
 */
package com.te.mbcfirmware.update.hook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dt.otadownloader.logger.DTLog;

/*
 * This activity starts the DPI service and the
 * HookPostNetworkFollowupActivity.
 */
public class HookPostNetworkActivity extends HookActivity {

    private final static String logTag = "HookPostNetworkActivity";

    /**
     * Explicit package and class name, so only that followup activity is started; CLEAR_TOP reuses
     * an existing instance in its task instead of stacking another.
     */
    private void startFollowupActivity(Context context) {
        Intent intent = new Intent();
        ComponentName cn = new ComponentName("com.te.mbcfirmware.update",
                "com.te.mbcfirmware.update.hook.HookPostNetworkFollowupActivity");
        intent.setComponent(cn);
        intent.setAction("com.te.mbcfirmware.update.hook.HookPostNetworkFollowupActivity.START_ACTION");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        DTLog.e(logTag, "starting HookPostNetworkFollowUpActivity");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DTLog.e(logTag, "HookPostNetworkActivity called");
        try{
            Intent intent = new Intent();
            ComponentName cn = new ComponentName("com.sdt.system.server","com.skyworthdigital.system.DPIService");
            intent.setComponent(cn);
            // Stays "Service not found" unless the lookup below finds a match and the service is
            // started.
            String status = "Service not found";
            if(intent.resolveActivity(getPackageManager())!= null){
                startService(intent);
                status = "Service started";
            }
            DTLog.e(logTag, status);
        }catch (Exception e){
            DTLog.e(logTag, "Exception in "+ e.toString());
        }
        startFollowupActivity(this);
        //Closing the hook
        setResultOk();
        finish();
    }
}
