// Plain stand-in for the native SIP and media engine, which cannot run on a JVM.
package org.linphone.core;

public class LinphoneAuthInfo {
    private final String username;
    private final String userId;
    private final String password;
    private final String domain;

    public LinphoneAuthInfo(String username, String userId, String password, String domain) {
        this.username = username;
        this.userId = userId;
        this.password = password;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }
}
