// Plain stand-in for the native SIP and media engine, which cannot run on a JVM.
package org.linphone.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps settings, accounts, calls and chat rooms in memory and reports their changes to its
 * listeners. Events raised while listeners are being told are queued and told after, as the engine
 * reports them one at a time. The far end is played through the public "remote" members.
 */
public class LinphoneCore {
    public enum RegistrationState {
        RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    private final List<DMVPhoneCoreListenerBase> listeners = new CopyOnWriteArrayList<>();
    private final List<LinphoneProxyConfig> proxyConfigs = new CopyOnWriteArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private final List<LinphoneCall> calls = new CopyOnWriteArrayList<>();
    private final Map<String, LinphoneChatRoom> chatRooms = new LinkedHashMap<>();
    private final PayloadType[] videoCodecs = {new PayloadType("VP8"), new PayloadType("H264")};
    private final Queue<Runnable> events = new ArrayDeque<>();
    private boolean telling;
    private boolean micMuted, speakerEnabled, keepAlive, echoCancellation, echoLimiter;
    private boolean videoCapture, videoDisplay, videoAutoInitiate, videoAutoAccept;
    private boolean networkReachable = true;
    private int videoDevice, deviceRotation;
    private String preferredVideoSize = "";
    private Object videoWindow, previewWindow;

    LinphoneCore() {
    }

    private void tell(Runnable event) {
        synchronized (events) {
            events.add(event);
            if (telling) {
                return;
            }
            telling = true;
        }
        while (true) {
            Runnable next;
            synchronized (events) {
                next = events.poll();
                if (next == null) {
                    telling = false;
                    return;
                }
            }
            next.run();
        }
    }

    private void setState(final LinphoneCall call, final LinphoneCall.State state) {
        tell(new Runnable() {
            @Override
            public void run() {
                call.state = state;
                if (state == LinphoneCall.State.CallReleased) {
                    calls.remove(call);
                }
                for (DMVPhoneCoreListenerBase l : listeners) {
                    l.callState(LinphoneCore.this, call, state, state.name());
                }
            }
        });
    }

    private void setRegistration(final LinphoneProxyConfig cfg, final RegistrationState state, final Reason error) {
        tell(new Runnable() {
            @Override
            public void run() {
                cfg.state = state;
                cfg.error = error;
                for (DMVPhoneCoreListenerBase l : listeners) {
                    l.registrationState(LinphoneCore.this, cfg, state, state.name());
                }
            }
        });
    }

    /* ------------------------------ listeners ------------------------------ */
    public void addListener(DMVPhoneCoreListenerBase listener) {
        listeners.add(listener);
    }

    public void removeListener(DMVPhoneCoreListenerBase listener) {
        listeners.remove(listener);
    }

    /* ------------------------------ accounts ------------------------------ */
    public void addAuthInfo(LinphoneAuthInfo info) {
        authInfos.add(info);
    }

    public void removeAuthInfo(LinphoneAuthInfo info) {
        authInfos.remove(info);
    }

    public LinphoneAuthInfo[] getAuthInfosList() {
        return authInfos.toArray(new LinphoneAuthInfo[0]);
    }

    public void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
        if (cfg.getIdentity().getUserName() == null) {
            throw new LinphoneCoreException("invalid identity " + cfg.getIdentity());
        }
        proxyConfigs.add(cfg);
        register(cfg);
    }

    /** Registers at once: it succeeds when the account's auth info has a password. */
    private void register(LinphoneProxyConfig cfg) {
        // Settles at once on the local password alone, with no network traffic; Linphone sends a
        // REGISTER to the proxy and reports the server's answer later.
        if (!cfg.registerEnabled()) {
            return;
        }
        setRegistration(cfg, RegistrationState.RegistrationProgress, Reason.None);
        String password = null;
        for (LinphoneAuthInfo info : authInfos) {
            if (info.getUsername().equals(cfg.getIdentity().getUserName())) {
                password = info.getPassword();
            }
        }
        if (password != null && password.length() > 0) {
            setRegistration(cfg, RegistrationState.RegistrationOk, Reason.None);
        } else {
            setRegistration(cfg, RegistrationState.RegistrationFailed, Reason.BadCredentials);
        }
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    public void removeProxyConfig(LinphoneProxyConfig cfg) {
        if (proxyConfigs.remove(cfg)) {
            setRegistration(cfg, RegistrationState.RegistrationCleared, Reason.None);
        }
    }

    public void refreshRegisters() {
        for (LinphoneProxyConfig cfg : proxyConfigs) {
            register(cfg);
        }
    }

    /**
     * Only stores the flag here; in Linphone a change of reachability also acts on registrations
     * and calls.
     */
    public void setNetworkReachable(boolean reachable) {
        networkReachable = reachable;
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    /* ------------------------------ calls ------------------------------ */
    public LinphoneCall invite(String address) throws LinphoneCoreException {
        LinphoneAddress remote = new LinphoneAddress(address);
        if (remote.getUserName() == null) {
            throw new LinphoneCoreException("invalid address " + address);
        }
        LinphoneCall call = new LinphoneCall(remote, false);
        calls.add(call);
        setState(call, LinphoneCall.State.OutgoingInit);
        // The call stops at OutgoingProgress until remoteAnswer or terminateCall is used; in
        // Linphone it moves on as the far end's SIP responses arrive.
        setState(call, LinphoneCall.State.OutgoingProgress);
        return call;
    }

    public LinphoneCallParams createCallParams(LinphoneCall call) {
        // The call argument is ignored and the params carry nothing here; Linphone builds them
        // from the call's current parameters.
        return new LinphoneCallParams();
    }

    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (!calls.contains(call) || call.getState() != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("no incoming call to accept");
        }
        // The params argument is ignored in this stub; Linphone accepts the call with the
        // parameters it holds, such as video.
        setState(call, LinphoneCall.State.Connected);
        setState(call, LinphoneCall.State.StreamsRunning);
    }

    public void terminateCall(LinphoneCall call) {
        if (calls.contains(call)) {
            setState(call, LinphoneCall.State.CallEnd);
            setState(call, LinphoneCall.State.CallReleased);
        }
    }

    public void terminateAllCalls() {
        for (LinphoneCall call : calls) {
            terminateCall(call);
        }
    }

    public boolean isInConference() {
        // Always false in this stub, unlike Linphone, which reports whether this end takes part in
        // a conference.
        return false;
    }

    public void terminateConference() {
        // Ends every call in this stub; Linphone ends only the conference.
        terminateAllCalls();
    }

    /** The call in progress: the latest one not yet ended. */
    public LinphoneCall getCurrentCall() {
        LinphoneCall current = null;
        for (LinphoneCall call : calls) {
            if (call.getState() != LinphoneCall.State.CallEnd) {
                current = call;
            }
        }
        return current;
    }

    public LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    /* ------------------------------ the far end ------------------------------ */
    /** A call from the given SIP user arrives. */
    public LinphoneCall remoteCall(String address) {
        LinphoneCall call = new LinphoneCall(new LinphoneAddress(address), true);
        calls.add(call);
        setState(call, LinphoneCall.State.IncomingReceived);
        return call;
    }

    /** The far end rings, then answers an outgoing call. */
    public void remoteAnswer(LinphoneCall call) {
        setState(call, LinphoneCall.State.OutgoingRinging);
        setState(call, LinphoneCall.State.Connected);
        setState(call, LinphoneCall.State.StreamsRunning);
    }

    /** The far end hangs up. */
    public void remoteHangUp(LinphoneCall call) {
        terminateCall(call);
    }

    /** A text message from the given SIP address arrives. */
    public void remoteMessage(String from, String text) {
        final LinphoneChatRoom room = getOrCreateChatRoom(from);
        final LinphoneChatMessage message = new LinphoneChatMessage(text);
        tell(new Runnable() {
            @Override
            public void run() {
                room.getHistory().add(message);
                for (DMVPhoneCoreListenerBase l : listeners) {
                    l.messageReceived(LinphoneCore.this, room, message);
                }
            }
        });
    }

    /** The far end sends a DTMF digit in a call. */
    public void remoteDtmf(final LinphoneCall call, final int dtmf) {
        tell(new Runnable() {
            @Override
            public void run() {
                for (DMVPhoneCoreListenerBase l : listeners) {
                    l.dtmfReceived(LinphoneCore.this, call, dtmf);
                }
            }
        });
    }

    /* ------------------------------ chat ------------------------------ */
    public synchronized LinphoneChatRoom getOrCreateChatRoom(String address) {
        LinphoneChatRoom room = chatRooms.get(address);
        if (room == null) {
            room = new LinphoneChatRoom(address);
            chatRooms.put(address, room);
        }
        return room;
    }

    public synchronized List<LinphoneChatRoom> getChatRooms() {
        return new ArrayList<>(chatRooms.values());
    }

    /* ------------------------------ audio ------------------------------ */
    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void enableSpeaker(boolean enable) {
        speakerEnabled = enable;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public void enableKeepAlive(boolean enable) {
        keepAlive = enable;
    }

    public boolean isKeepAliveEnabled() {
        return keepAlive;
    }

    public void enableEchoCancellation(boolean enable) {
        echoCancellation = enable;
    }

    public boolean isEchoCancellationEnabled() {
        return echoCancellation;
    }

    public void enableEchoLimiter(boolean enable) {
        echoLimiter = enable;
    }

    public boolean isEchoLimiterEnabled() {
        return echoLimiter;
    }

    /* ------------------------------ video ------------------------------ */
    public void enableVideo(boolean capture, boolean display) {
        videoCapture = capture;
        videoDisplay = display;
    }

    public boolean isVideoEnabled() {
        return videoCapture || videoDisplay;
    }

    public void setVideoPolicy(boolean autoInitiate, boolean autoAccept) {
        videoAutoInitiate = autoInitiate;
        videoAutoAccept = autoAccept;
    }

    public boolean getVideoAutoInitiatePolicy() {
        return videoAutoInitiate;
    }

    public boolean getVideoAutoAcceptPolicy() {
        return videoAutoAccept;
    }

    public void setVideoDevice(int id) {
        videoDevice = id;
    }

    public int getVideoDevice() {
        return videoDevice;
    }

    public void setDeviceRotation(int rotation) {
        deviceRotation = rotation;
    }

    public int getDeviceRotation() {
        return deviceRotation;
    }

    public void setPreferredVideoSizeByName(String name) {
        preferredVideoSize = name;
    }

    public String getPreferredVideoSizeName() {
        return preferredVideoSize;
    }

    public PayloadType[] getVideoCodecs() {
        return videoCodecs.clone();
    }

    public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
        for (PayloadType known : videoCodecs) {
            if (known == pt) {
                pt.enabled = enable;
                return;
            }
        }
        throw new LinphoneCoreException("unknown payload type " + pt.getMime());
    }

    public boolean isPayloadTypeEnabled(PayloadType pt) {
        return pt.enabled;
    }

    public void setVideoWindow(Object window) {
        videoWindow = window;
    }

    public Object getVideoWindow() {
        return videoWindow;
    }

    public void setPreviewWindow(Object window) {
        previewWindow = window;
    }

    public Object getPreviewWindow() {
        return previewWindow;
    }
}
