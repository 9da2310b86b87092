// Plain stand-in for the native SIP and media engine, which cannot run on a JVM.
package org.linphone.core;

/** An account's registration: identity sip:user@domain, proxy with its transport, expiry. */
public class LinphoneProxyConfig {
    private final LinphoneAddress identity;
    private final String proxy;
    private final int expires;
    private final boolean registerEnabled;
    LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
    Reason error = Reason.None;

    public LinphoneProxyConfig(LinphoneAddress identity, String proxy, int expires, boolean registerEnabled) {
        this.identity = identity;
        this.proxy = proxy;
        this.expires = expires;
        this.registerEnabled = registerEnabled;
    }

    public LinphoneAddress getIdentity() {
        return identity;
    }

    public String getProxy() {
        return proxy;
    }

    public int getExpires() {
        return expires;
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }

    public Reason getError() {
        return error;
    }
}
