package com.veltebex.vphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.veltebex.vphone.inter.DMModelCallBack;
import com.veltebex.vphone.inter.DMVPhoneManager;
import com.veltebex.vphone.inter.DMVPhoneModel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import appserver.AppServerStandIn;

/**
 * Runs the SDK under Robolectric against the app-server stand-in on loopback, playing Android's
 * part: it creates the services the SDK asks for and idles the main looper while the SDK waits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String ACCOUNT = "13800000001";
    protected static final String PASSWORD = "123456";
    protected Application app;
    protected AppServerStandIn server;
    protected ServiceController<LinphoneService> service;
    /**
     * A copy-on-write list, so the test can read it without locking while callbacks add to it from
     * other threads.
     */
    protected final List<Integer> results = new CopyOnWriteArrayList<>();
    /**
     * Shared callback that appends each result code in arrival order.
     */
    protected final DMModelCallBack.DMCallback resultCallback = (result, e) -> results.add(result);

    @Before
    public void setUpSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before anything else is set up, so no manager state from an earlier test reaches
        // this test's init.
        resetManager();
        server = new AppServerStandIn(AppServerStandIn.defaultData());
        server.start();
        writeConfig("app_server_ip=127.0.0.1", "app_server_port=" + server.getPort(), "video_server_ip=127.0.0.1");
    }

    @After
    public void tearDownSdk() {
        // Null when the test never started the service.
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    /** The app's own config file, which the SDK keeps when it is there before init. */
    protected void writeConfig(String... lines) throws IOException {
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), ".dmconfig_default.properties"))) {
            for (String line : lines) {
                writer.write(line + "\n");
            }
        }
    }

    protected void init() {
        DMVPhoneModel.initDMVPhoneSDK(app, "Demo", true, false);
    }

    /** Creates LinphoneService as Android would after the SDK's startService. */
    protected void startService() {
        // Takes the next startService intent the SDK sent; the assertion fails if init requested
        // none, or requested another service first.
        Intent intent = shadowOf(app).getNextStartedService();
        assertTrue("LinphoneService start requested",
                intent != null && LinphoneService.class.getName().equals(intent.getComponent().getClassName()));
        // create runs onCreate, which builds the core that core() and sentTo read.
        service = Robolectric.buildService(LinphoneService.class, intent).create();
    }

    /** init, service, login with the app account; waits for the callback's result. */
    protected int login(String account, String password) {
        init();
        // A service the test already built is kept; a new one is built only when there is none.
        if (service == null) {
            startService();
        }
        // The call itself must return 0; the outcome of the login arrives later through
        // resultCallback.
        assertTrue(DMVPhoneModel.loginVPhoneServer(account, password, 1, app, resultCallback) == 0);
        waitFor("login result", () -> !results.isEmpty());
        // Reads index 0, so a second login in the same test returns the first login's result
        // unless results is cleared in between.
        return results.get(0);
    }

    protected LinphoneCore core() {
        // Null before the service is created and after it is destroyed.
        return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    /** Texts sent to the given SIP user. */
    protected List<String> sentTo(String voip) {
        List<String> texts = new ArrayList<>();
        for (org.linphone.core.LinphoneChatRoom room : core().getChatRooms()) {
            // The trailing @ in the prefix keeps user 12 from matching rooms of user 123.
            if (room.getPeerAddress().startsWith("sip:" + voip + "@")) {
                for (LinphoneChatMessage m : room.getHistory()) {
                    texts.add(m.getText());
                }
            }
        }
        return texts;
    }

    protected boolean requested(String pathEnd, String param, String value) {
        for (AppServerStandIn.Request r : server.requests()) {
            // A null param matches on the path alone; otherwise value must be non-null and equal
            // the named parameter exactly.
            if (r.path.endsWith(pathEnd) && (param == null || value.equals(r.params.get(param)))) {
                return true;
            }
        }
        return false;
    }

    /** Idles the main looper (its clock moving on) until the condition holds, 15 s at most. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is in real time, while each round adds 50 ms of looper time and at least 10
        // ms of real time; so up to about 1500 rounds, or 75 s of looper time, can pass before the
        // deadline.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            // On timeout the test fails, with the given name in the message.
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The manager and the dispatcher are one per process: give each test a fresh one's state. */
    private static void resetManager() throws Exception {
        // Sets the dispatcher's static mainHandler to null, dropping a handler held over from an
        // earlier test.
        Field dispatcher = com.veltebex.vphone.dispatch.MainThreadDispatcher.class.getDeclaredField("mainHandler");
        dispatcher.setAccessible(true);
        dispatcher.set(null, null);
        DMVPhoneManager manager = DMVPhoneManager.getInstance();
        // Visits every instance field. Collections and maps are emptied, and String and Class
        // fields are set to null, as are fields whose names match the pattern, for example
        // localSurface through .*Surface. long, int and boolean fields become 0, 0 and false, and
        // fields of any other type keep their values.
        for (Field f : DMVPhoneManager.class.getDeclaredFields()) {
            // Static fields are skipped; only the state of this instance is reset.
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            f.setAccessible(true);
            Object value = f.get(manager);
            // Containers are emptied in place rather than replaced, so any object holding a
            // reference to them sees the reset too.
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (f.getType() == String.class || f.getType() == Class.class
                    || f.getName().matches("context|pendingCallback|activeCall|chatRoom|preferences|videoWindow|.*Surface")) {
                f.set(manager, null);
            } else if (f.getType() == long.class) {
                f.set(manager, 0L);
            } else if (f.getType() == int.class) {
                f.set(manager, 0);
            } else if (f.getType() == boolean.class) {
                f.set(manager, false);
            }
        }
    }
}
