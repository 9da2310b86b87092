/*
 * A sticky background service that starts LinphoneService whenever the package named by
 * targetPackage is not running. It checks this on creation and again on every memory-trim
 * callback.
 */
package com.veltebex.vphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.veltebex.vphone.IRemoteService;
import com.veltebex.vphone.util.ImageUtil;

import org.linphone.LinphoneService;

public class KeepAliveService extends Service {

    private String className = getClass().getName();
    /**
     * The package whose running process is checked by ImageUtil.isProcessRunning.
     */
    private String targetPackage = "com.intelligoo.mvdpdemo";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        ensureServiceRunning();
    }

    /**
     * A local IRemoteService stub whose two methods start and stop LinphoneService using this
     * service's base context.
     */
    private IRemoteService remoteService = new IRemoteService.RemoteServiceStub() {  ////定义远程通信接口
        @Override
        public void startService() throws RemoteException {   //远程服务启动函数定义
            Intent i = new Intent(getBaseContext(), LinphoneService.class);
            getBaseContext().startService(i);
        }

        @Override
        public void stopService() throws RemoteException {   //远程服务停止函数定义
            Intent i = new Intent(getBaseContext() , LinphoneService.class);
            getBaseContext().stopService(i);//停止LinphoneService服务
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then repeats the check.
        return START_STICKY;
    }

    /**
     * LinphoneService is started only when targetPackage's process is not found. A RemoteException
     * from the stub is printed and otherwise ignored.
     */
    private void ensureServiceRunning() {
        if (!ImageUtil.isProcessRunning(KeepAliveService.this, targetPackage)) {
            try {
                remoteService.startService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ensureServiceRunning();
    }

}
