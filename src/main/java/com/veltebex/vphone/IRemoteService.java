package com.veltebex.vphone;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Starts and stops the SIP service on behalf of the keep-alive service.
 */
public interface IRemoteService {
    void startService() throws RemoteException;

    void stopService() throws RemoteException;

    /**
     * A Binder that carries these calls. Subclasses supply both methods.
     */
    abstract class RemoteServiceStub extends Binder implements IRemoteService {
    }
}
