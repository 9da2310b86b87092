/*
 * Wraps settings of the current core in a process-wide singleton. It has no core of its own and
 * fetches the core through LinphoneManager on each call. Each video setter changes one half of the
 * core's video policy and reads the other half back, and does nothing while there is no core.
 * AccountBuilder collects SIP account fields, and saveNewAccount adds matching credentials and a
 * registering proxy configuration to the core. deleteAccount removes both by index. The
 * provisioning flag lives only in this object.
 */
package org.linphone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Accounts and video settings of the core.
 */
public class LinphonePreferences {
    private static LinphonePreferences instance;
    private boolean provisioningLoginViewDisabled = false;

    private LinphonePreferences() {
    }

    public static synchronized LinphonePreferences instance() {
        if (instance == null) {
            instance = new LinphonePreferences();
        }
        return instance;
    }

    public LinphoneCore getLc() {
        return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    public void setInitiateVideoCall(boolean initiate) {
        LinphoneCore lc = getLc();
        if (lc != null) {
            // Reads back the auto-accept half and passes it on unchanged, so only initiation
            // changes.
            lc.setVideoPolicy(initiate, lc.getVideoAutoAcceptPolicy());
        }
    }

    public void setAutomaticallyAcceptVideoRequests(boolean accept) {
        LinphoneCore lc = getLc();
        if (lc != null) {
            // Mirror of setInitiateVideoCall: the initiation half is read back and kept.
            lc.setVideoPolicy(lc.getVideoAutoInitiatePolicy(), accept);
        }
    }

    public void enableVideo(boolean enable) {
        LinphoneCore lc = getLc();
        if (lc != null) {
            lc.enableVideo(enable, enable);
        }
    }

    public void setDebugEnabled(boolean enabled) {
        // Set on the factory, so it takes effect whether or not a core exists.
        LinphoneCoreFactory.instance().setDebugMode(enabled);
    }

    public void disableProvisioningLoginView() {
        provisioningLoginViewDisabled = true;
    }

    public boolean isProvisioningLoginViewDisabled() {
        return provisioningLoginViewDisabled;
    }

    public int getAccountCount() {
        LinphoneCore lc = getLc();
        // Gives 0 while there is no core.
        return lc == null ? 0 : lc.getProxyConfigList().length;
    }

    /** Removes the n-th account: its registration and its credentials. */
    public void deleteAccount(int n) {
        // Requires a core and an n from 0 to getAccountCount() - 1; otherwise the call throws.
        LinphoneCore lc = getLc();
        LinphoneProxyConfig cfg = lc.getProxyConfigList()[n];
        for (LinphoneAuthInfo info : lc.getAuthInfosList()) {
            // Credentials are matched by user name alone, without comparing domains, and every
            // match is removed.
            if (info.getUsername().equals(cfg.getIdentity().getUserName())) {
                lc.removeAuthInfo(info);
            }
        }
        // The configuration was picked by index before any removal, and it goes last, after its
        // credentials.
        lc.removeProxyConfig(cfg);
    }

    public static class AccountBuilder {
        private final LinphoneCore lc;
        private String username;
        private String userId;
        private String password;
        private String domain;
        private String displayName;
        /**
         * The registration lifetime defaults to 3600 seconds unless setExpires changes it.
         */
        private int expires = 3600;
        /**
         * UDP by default; only TCP and TLS add a transport parameter to the proxy.
         */
        private LinphoneAddress.TransportType transport = LinphoneAddress.TransportType.LinphoneTransportUdp;

        public AccountBuilder(LinphoneCore lc) {
            this.lc = lc;
        }

        public AccountBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public AccountBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public AccountBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public AccountBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public AccountBuilder setExpires(int expires) {
            this.expires = expires;
            return this;
        }

        public AccountBuilder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public AccountBuilder setTransport(LinphoneAddress.TransportType transport) {
            this.transport = transport;
            return this;
        }

        /** Gives the core the credentials and a registering account for sip:username@domain. */
        public void saveNewAccount() throws LinphoneCoreException {
            // userId, password and displayName may stay null; only the core, user name and domain
            // are required.
            if (lc == null || username == null || domain == null) {
                throw new LinphoneCoreException("account needs a core, a user name and a domain");
            }
            LinphoneAddress identity = new LinphoneAddress("sip:" + username + "@" + domain);
            identity.setDisplayName(displayName);
            // For domain host with TCP the proxy becomes sip:host;transport=tcp; with UDP it stays
            // sip:host.
            String proxy = "sip:" + domain;
            if (transport == LinphoneAddress.TransportType.LinphoneTransportTcp) {
                proxy += ";transport=tcp";
            } else if (transport == LinphoneAddress.TransportType.LinphoneTransportTls) {
                proxy += ";transport=tls";
            }
            lc.addAuthInfo(new LinphoneAuthInfo(username, userId, password, domain));
            lc.addProxyConfig(new LinphoneProxyConfig(identity, proxy, expires, true));
        }
    }
}
