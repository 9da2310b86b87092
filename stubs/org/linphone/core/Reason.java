// Plain stand-in for the native SIP and media engine, which cannot run on a JVM.
package org.linphone.core;

public enum Reason {
    None, BadCredentials, Unauthorized, IOError
}
