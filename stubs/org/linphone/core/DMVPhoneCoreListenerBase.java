// Plain stand-in for the native SIP and media engine, which cannot run on a JVM.
package org.linphone.core;

/** Listener of the core's events; every callback does nothing unless overridden. */
public class DMVPhoneCoreListenerBase {
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
    }

    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    public void messageReceived(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message) {
    }

    public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
    }
}
