/*
 * Tests how the SDK keeps the SIP service and its registration alive: startDMService, setExpire,
 * the watchdog service, hook status broadcasts, connectivity and network changes, activity starts,
 * and MainThreadDispatcher. The restarts helper destroys the running LinphoneService, runs a
 * trigger and reports whether a new start was requested. If one was, it recreates the service and
 * waits for a fresh login result of 0. Tests idle ten seconds between triggers because a second
 * trigger right after a restart does not restart again, as the repeated setExpire calls show.
 */
package com.veltebex.vphone.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.veltebex.vphone.SdkTestBase;
import com.veltebex.vphone.dispatch.MainThreadDispatcher;
import com.veltebex.vphone.receiver.HookReceiver;
import com.veltebex.vphone.service.KeepAliveService;

import org.junit.Test;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

// Instrumented so that System.currentTimeMillis in the SDK follows the fake clock.
@Config(instrumentedPackages = "com.veltebex.vphone.inter")
public class KeepAliveTest extends SdkTestBase {

    @Test
    public void startDMServiceStartsTheServiceUnlessItIsReady() {
        // Once the service is created, a further call requests no start.
        DMVPhoneModel.startDMService(app);
        startService();
        DMVPhoneModel.startDMService(app);
        assertFalse(linphoneStartAsked());
    }

    @Test
    public void setExpireStoresThePeriodAndRegistersWithItWhenLoggedInIdleAndDue() throws Exception {
        init();
        // 29 is refused with 811, while 45 is accepted and stored even before the service starts.
        assertEquals(811, DMVPhoneModel.setExpire(29));
        idle(10_000);
        assertEquals(0, DMVPhoneModel.setExpire(45));
        startService();
        assertFalse(linphoneStartAsked());
        // A refused period must never reach the config file.
        assertFalse(config().contains("=29"));
        DMVPhoneModel.loginVPhoneServer(ACCOUNT, PASSWORD, 1, app, resultCallback);
        waitFor("login", () -> results.contains(0));
        // Login applies the stored 45 as the proxy's registration expiry.
        assertEquals(45, core().getProxyConfigList()[0].getExpires());

        LinphoneProxyConfig cfg = core().getProxyConfigList()[0];
        LinphoneCall call = core().remoteCall("sip:2001@127.0.0.1:55060");
        // During a call, setExpire must not rebuild the registration, so the proxy config object
        // is the same half a second later.
        DMVPhoneModel.setExpire(120);
        Thread.sleep(500);
        assertSame(cfg, core().getProxyConfigList()[0]);
        core().remoteHangUp(call);
        // Once the call has ended, setExpire restarts the service, writes keepalive_period and
        // re-registers with 60. An immediate second change does not restart, but one made after
        // ten idle seconds restarts again and applies 150.
        assertTrue(restarts(() -> assertEquals(0, DMVPhoneModel.setExpire(60))));
        assertTrue(config().contains("keepalive_period=60"));
        assertEquals(60, core().getProxyConfigList()[0].getExpires());
        assertFalse(restarts(() -> DMVPhoneModel.setExpire(90)));
        idle(10_000);
        assertTrue(restarts(() -> DMVPhoneModel.setExpire(150)));
        assertEquals(150, core().getProxyConfigList()[0].getExpires());
    }

    @Test
    public void keepAliveServiceStartsTheServiceWhenTheWatchedProcessIsNotRunning() {
        // Creating the watchdog service requests LinphoneService at once.
        KeepAliveService keepAlive = Robolectric.buildService(KeepAliveService.class).create().get();
        assertTrue(linphoneStartAsked());
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo watched = new ActivityManager.RunningAppProcessInfo();
        // While a process with this name is in the running list, low-memory trimming requests
        // nothing. Once the list holds only the app's own package, the same trim requests
        // LinphoneService.
        watched.processName = "com.intelligoo.mvdpdemo";
        shadowOf(am).setProcesses(Collections.singletonList(watched));
        keepAlive.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_LOW);
        assertFalse(linphoneStartAsked());
        watched.processName = app.getPackageName();
        keepAlive.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(linphoneStartAsked());
    }

    @Test
    public void hookStatusReachesEveryHandleListenerOnlyForStatusZeroOrOne() {
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();
        DMVPhoneModel.addHandleListener(first::add);
        DMVPhoneModel.addHandleListener(second::add);
        // Both hook-status actions reach every listener for status 1 and 0. Status 2, and an
        // unknown action even with status 1, are dropped.
        broadcast(new Intent("cn.thinmoo.manager.hookstatus").putExtra("status", 1));
        broadcast(new Intent("cn.kaer.pstn.hookstatus").putExtra("status", 0));
        broadcast(new Intent("cn.kaer.pstn.hookstatus").putExtra("status", 2));
        new HookReceiver().onReceive(app, new Intent("cn.kaer.pstn.other").putExtra("status", 1));
        assertEquals(List.of(1, 0), first);
        assertEquals(List.of(1, 0), second);
    }

    @Test
    public void connectivityChangeSetsReachabilityAndMessagesGoOutOnlyWhileReachable() {
        login(ACCOUNT, PASSWORD);
        // With no active network the core is unreachable, and callAccount still returns 0 but
        // nothing is sent to 2001. After reconnection the same call sends exactly one type 4
        // message, so the earlier message was not queued.
        connectivity(NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED);
        assertFalse(core().isNetworkReachable());
        assertEquals(0, DMVPhoneModel.callAccount("2001", "Me"));
        assertTrue(sentTo("2001").isEmpty());
        connectivity(NetworkInfo.State.CONNECTED, NetworkInfo.DetailedState.CONNECTED);
        assertTrue(core().isNetworkReachable());
        assertEquals(0, DMVPhoneModel.callAccount("2001", "Me"));
        assertEquals(List.of("ControlDevice:4:1001:Me:38B86E8C58EA5F1A"), sentTo("2001"));
    }

    @Test
    public void sceneChangeNetworkAndFirstActivityRestartServiceAndRegistrationWhenLoggedIn() {
        init();
        startService();
        // Takes the network callback the service registered with the connectivity manager, so
        // onAvailable can be called by hand.
        var callback = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkCallbacks().iterator().next();
        idle(10_000);
        // Before login, neither a new network nor ACTION_USER_PRESENT restarts the service.
        assertFalse(restarts(() -> callback.onAvailable(null)));
        assertFalse(restarts(() -> broadcast(new Intent(Intent.ACTION_USER_PRESENT))));
        DMVPhoneModel.loginVPhoneServer(ACCOUNT, PASSWORD, 1, app, resultCallback);
        waitFor("login", () -> results.contains(0));

        // After login, a user-present broadcast, the activity's create and its start each restart
        // the service when ten idle seconds separate them. A second activity created and started
        // afterwards does not restart it, but a new network still does.
        assertTrue(restarts(() -> broadcast(new Intent(Intent.ACTION_USER_PRESENT))));
        idle(10_000);
        var first = Robolectric.buildActivity(Activity.class);
        assertTrue(restarts(first::create));
        idle(10_000);
        assertTrue(restarts(first::start));
        idle(10_000);
        assertFalse(restarts(() -> Robolectric.buildActivity(Activity.class).create().start()));
        assertTrue(restarts(() -> callback.onAvailable(null)));
    }

    @Test
    public void dispatcherRunsOnMainThreadBlocksCallersAndDrainsIn16MsSlices() throws Exception {
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        // On the main thread, runOrPost runs the task inline.
        MainThreadDispatcher.runOrPost(() -> order.add("inline"));
        assertEquals(List.of("inline"), order);

        // Posts ten tasks from another thread, and each task takes 5 ms on the main looper.
        Thread poster = new Thread(() -> {
            for (int i = 0; i < 10; i++) {
                MainThreadDispatcher.runOrPost(() -> {
                    assertSame(Looper.getMainLooper(), Looper.myLooper());
                    SystemClock.sleep(5);
                    order.add("t");
                });
            }
        });
        poster.start();
        poster.join();
        new Handler(Looper.getMainLooper()).post(() -> order.add("other"));
        // The posted tasks have not run yet; they wait for the main looper to be idled.
        assertEquals(1, order.size());
        idle(0);
        // Draining works in slices of about 16 ms. Four tasks (20 ms) run first, then the handler
        // post queued after them, then the remaining six.
        assertEquals(List.of("inline", "t", "t", "t", "t", "other", "t", "t", "t", "t", "t", "t"), order);

        AtomicBoolean returned = new AtomicBoolean();
        // runBlocking from a worker thread must not return before the main looper has run the
        // task. After 300 ms without idling it is still blocked.
        Thread blocked = new Thread(() -> {
            MainThreadDispatcher.runBlocking(() -> order.add("blocking"));
            returned.set(true);
        });
        blocked.start();
        Thread.sleep(300);
        assertFalse(returned.get());
        waitFor("blocking callback", () -> order.contains("blocking"));
        blocked.join(5000);
        assertTrue(returned.get());
    }

    /** True if the trigger asked for the stopped service; then waits for the new registration. */
    private boolean restarts(Runnable trigger) {
        // Counts the successful results so far, so only a new 0 after the trigger counts as
        // re-registration.
        DMVPhoneModel.addLoginCallBack(resultCallback);
        int registered = Collections.frequency(results, 0);
        service.destroy();
        // Drains the start requests left over, so only those caused by the trigger are counted.
        linphoneStartAsked();
        trigger.run();
        boolean asked = linphoneStartAsked();
        // A fresh service replaces the destroyed one whether or not the trigger asked for it.
        service = Robolectric.buildService(LinphoneService.class).create();
        if (asked) {
            waitFor("registered again", () -> Collections.frequency(results, 0) > registered);
        }
        return asked;
    }

    private boolean linphoneStartAsked() {
        boolean asked = false;
        // Consumes every queued started-service intent and reports whether any of them targeted
        // LinphoneService. Each call empties the queue.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            asked |= LinphoneService.class.getName().equals(i.getComponent().getClassName());
        }
        return asked;
    }

    private void connectivity(NetworkInfo.State state, NetworkInfo.DetailedState detail) {
        // Installs a wifi network info in the given state, then sends the connectivity broadcast
        // so receivers read it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void broadcast(Intent intent) {
        // Runs the main looper after sending, so receivers have handled the intent before the
        // caller asserts.
        app.sendBroadcast(intent);
        idle(0);
    }

    private String config() throws Exception {
        return Files.readString(Path.of(DMConfigManager.configFilePath));
    }
}
