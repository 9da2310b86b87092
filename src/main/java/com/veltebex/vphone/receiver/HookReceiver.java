/*
 * Receives hook status broadcasts and passes the off-hook and on-hook values on to
 * CallFacade.onHookStatus.
 */
package com.veltebex.vphone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltebex.vphone.config.DMConstants;
import com.veltebex.vphone.inter.CallFacade;
import com.veltebex.vphone.util.AppLogger;

public class HookReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();
        // Either of the two DMConstants hook actions is accepted. A null action is ignored.
        if(action != null && (action.equals(DMConstants.ACTION_HOOK_STATUS) || action.equals(DMConstants.ACTION_HOOK_STATUS2))){
            // A missing "status" extra reads as 0. It is forwarded only if it equals HOOK_OFF or
            // HOOK_ON, and any other value is ignored.
            int status=intent.getIntExtra("status",0);
            AppLogger.error("@@@===手柄消息,status="+status);
            if(status==DMConstants.HOOK_OFF){
                CallFacade.onHookStatus(status);
            }else if(status==DMConstants.HOOK_ON){
                CallFacade.onHookStatus(status);
            }
        }
    }
}
