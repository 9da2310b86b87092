package com.veltebex.vphone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltebex.vphone.inter.CallFacade;
import com.veltebex.vphone.util.AppLogger;

public class HookReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();
        // Only the two hookstatus actions are handled. A missing extra reads as 0.
        if(action != null && (action.equals("cn.thinmoo.manager.hookstatus") || action.equals("cn.kaer.pstn.hookstatus"))){
            int status=intent.getIntExtra("status",0);
            AppLogger.error("@@@===手柄消息,status="+status);
            // Only statuses 0 and 1 are forwarded; any other value is ignored.
            if(status==0){
                CallFacade.onHookStatus(status);
            }else if(status==1){
                CallFacade.onHookStatus(status);
            }
        }
    }
}
