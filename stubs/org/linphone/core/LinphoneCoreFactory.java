// Plain stand-in for the native SIP and media engine, which cannot run on a JVM.
package org.linphone.core;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();
    private boolean logCollection = true;
    private boolean debugMode;

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    public LinphoneCore createLinphoneCore() {
        return new LinphoneCore();
    }

    public void enableLogCollection(boolean enable) {
        logCollection = enable;
    }

    public boolean isLogCollectionEnabled() {
        return logCollection;
    }

    public void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
