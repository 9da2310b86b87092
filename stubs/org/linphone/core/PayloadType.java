// Plain stand-in for the native SIP and media engine, which cannot run on a JVM.
package org.linphone.core;

public class PayloadType {
    private final String mime;
    boolean enabled = true;

    PayloadType(String mime) {
        this.mime = mime;
    }

    public String getMime() {
        return mime;
    }
}
