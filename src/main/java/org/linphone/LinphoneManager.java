/*
 * Holds the process-wide LinphoneCore. LinphoneService's onCreate calls createAndStart, which
 * builds the core and attaches coreListener. Its onDestroy calls destroy, which stops ringing,
 * ends all calls, detaches the listener and drops the core but keeps the manager. coreListener
 * forwards call states, chat texts and DTMF codes to CallFacade, reports Connected to CallReporter
 * and hands incoming calls to LinphoneService. The core is null before createAndStart and after
 * destroy, so callers of the static getters must expect null.
 */
package org.linphone;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veltebex.vphone.inter.CallFacade;
import com.veltebex.vphone.inter.CallReporter;
import com.veltebex.vphone.inter.DMVPhoneManager;
import com.veltebex.vphone.util.AppLogger;

import org.linphone.core.DMVPhoneCoreListenerBase;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;

/**
 * Owns the core that LinphoneService creates and hands the core's events to the SDK.
 */
public class LinphoneManager implements LinphoneChatMessage.LinphoneChatMessageListener {
    /**
     * Created lazily and never cleared, so isInstanciated stays true after destroy.
     */
    private static LinphoneManager instance;
    private LinphoneCore lc;
    /**
     * Set by createAndStart; until then getContext falls back to DMVPhoneManager's context.
     */
    private Context context;
    private Ringtone ringtone;
    /**
     * Records what startRinging or stopRinging last asked for, even when no ringtone could be
     * found.
     */
    private boolean ringing;

    private final DMVPhoneCoreListenerBase coreListener = new DMVPhoneCoreListenerBase() {
        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            // Every state reaches CallFacade first, with the caller's SIP user name; only
            // Connected and IncomingReceived get extra handling.
            CallFacade.onCallStateChanged(state, call.getRemoteAddress().getUserName());
            if (state == LinphoneCall.State.Connected) {
                CallReporter.reportCallConnected();
            } else if (state == LinphoneCall.State.IncomingReceived && LinphoneService.isReady()) {
                LinphoneService.instance().onIncomingReceived(call);
            }
        }

        @Override
        public void messageReceived(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message) {
            CallFacade.onMessageReceived(message.getText(), getContext());
        }

        @Override
        public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
            CallFacade.handleCallCode(dtmf);
        }
    };

    private LinphoneManager() {
    }

    public static synchronized LinphoneManager getInstance() {
        if (instance == null) {
            instance = new LinphoneManager();
        }
        return instance;
    }

    public static synchronized boolean isInstanciated() {
        return instance != null;
    }

    /** Makes the core; called by LinphoneService when it is created. */
    static synchronized void createAndStart(Context context) {
        // Reuses the one manager, so the ringtone and ringing flag carry over when the service is
        // created again.
        LinphoneManager manager = getInstance();
        manager.context = context;
        manager.lc = LinphoneCoreFactory.instance().createLinphoneCore();
        manager.lc.addListener(manager.coreListener);
    }

    /** Ends the calls and drops the core; called by LinphoneService when it is destroyed. */
    static synchronized void destroy() {
        // With no manager or no core this does nothing, so a second call in a row is a no-op.
        if (instance != null && instance.lc != null) {
            // Ringing stops before the calls end, so no ringtone outlasts the teardown.
            instance.stopRinging();
            instance.lc.terminateAllCalls();
            instance.lc.removeListener(instance.coreListener);
            // The manager stays, so getInstance afterwards returns it with a null core until the
            // next createAndStart.
            instance.lc = null;
        }
    }

    /**
     * Unlike getLcIfManagerNotDestroyedOrNull, this creates the manager when absent, but the core
     * is still null in that case.
     */
    public static LinphoneCore getLc() {
        return getInstance().lc;
    }

    public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return instance == null ? null : instance.lc;
    }

    private Context getContext() {
        // The fallback lets startRinging find a context before the service has set one.
        return context != null ? context : DMVPhoneManager.getInstance().getContext();
    }

    public void newOutgoingCall(String sipAddress, String displayName) {
        try {
            AppLogger.debug("LinphoneManager", "call " + displayName + " at " + sipAddress);
            // A failure only reaches the log; the caller learns the outcome through call states.
            lc.invite(sipAddress);
        } catch (LinphoneCoreException e) {
            AppLogger.error("LinphoneManager", "call failed: " + e.getMessage());
        }
    }

    public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
        try {
            lc.acceptCallWithParams(call, params);
            return true;
        } catch (LinphoneCoreException e) {
            AppLogger.error("LinphoneManager", "accept failed: " + e.getMessage());
            return false;
        }
    }

    public synchronized void startRinging() {
        // The ringtone is looked up once and reused; getRingtone can return null, and then ringing
        // is flagged true while nothing plays.
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(getContext(),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        // The isPlaying check stops a second call from restarting the sound.
        if (ringtone != null && !ringtone.isPlaying()) {
            ringtone.play();
        }
        ringing = true;
    }

    public synchronized void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
        }
        ringing = false;
    }

    public synchronized boolean isRinging() {
        return ringing;
    }

    /**
     * The network counts as reachable only when the broadcast reports connectivity and the active
     * network is connected; for example, noConnectivity false with no active network gives
     * unreachable.
     */
    public void connectivityChanged(ConnectivityManager cm, boolean noConnectivity) {
        LinphoneCore core = getLcIfManagerNotDestroyedOrNull();
        if (core == null) {
            return;
        }
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        core.setNetworkReachable(!noConnectivity && info != null && info.isConnected());
    }

    @Override
    public void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, LinphoneChatMessage.State state) {
        AppLogger.debug("LinphoneManager", "message " + msg.getText() + ": " + state);
    }
}
