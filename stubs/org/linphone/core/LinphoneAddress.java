// Plain stand-in for the native SIP and media engine, which cannot run on a JVM.
package org.linphone.core;

/** A SIP address such as sip:user@host:port;transport=tcp. */
public class LinphoneAddress {
    public enum TransportType {
        LinphoneTransportUdp, LinphoneTransportTcp, LinphoneTransportTls
    }

    private final String uri;
    private String displayName;

    public LinphoneAddress(String uri) {
        this.uri = uri;
    }

    public String getUserName() {
        String rest = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = rest.indexOf('@');
        return at < 0 ? null : rest.substring(0, at);
    }

    /**
     * Gives host:port for sip:user@host:5060 here; Linphone gives the domain without its port.
     */
    public String getDomain() {
        String rest = uri.startsWith("sip:") ? uri.substring(4) : uri;
        rest = rest.substring(rest.indexOf('@') + 1);
        int end = rest.indexOf(';');
        return end < 0 ? rest : rest.substring(0, end);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String asStringUriOnly() {
        return uri;
    }

    @Override
    public String toString() {
        return displayName == null ? uri : "\"" + displayName + "\" <" + uri + ">";
    }
}
