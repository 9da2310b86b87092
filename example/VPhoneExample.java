import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.veltebex.vphone.entity.VideoDeviceEntity;
import com.veltebex.vphone.inter.DMPhoneMsgListener;
import com.veltebex.vphone.inter.DMVPhoneModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import appserver.AppServerStandIn;

/**
 * One short run of the SDK as an app uses it, under Robolectric, against the app-server stand-in.
 * Robolectric plays Android: it creates the service the SDK starts and runs the main looper.
 * Account, password and device come from -Dvphone.account, -Dvphone.password, -Dvphone.device.
 */
@RunWith(RobolectricTestRunner.class)
public class VPhoneExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppServerStandIn server = new AppServerStandIn(AppServerStandIn.defaultData());
        int port = server.start();
        try (FileWriter config = new FileWriter(new File(app.getFilesDir(), ".dmconfig_default.properties"))) {
            config.write("app_server_ip=127.0.0.1\napp_server_port=" + port + "\nvideo_server_ip=127.0.0.1\n");
        }
        step("1. app-server stand-in on 127.0.0.1:" + port + ", config written", "ok");

        step("2. initDMVPhoneSDK", DMVPhoneModel.initDMVPhoneSDK(app, "VPhone Example", true, false));
        // The value -1 means no result yet; the login callback overwrites it, and waitFor polls
        // for that change.
        AtomicInteger loginResult = new AtomicInteger(-1);
        DMVPhoneModel.addLoginCallBack((result, e) -> System.out.println("   login callback: " + result
                + (e == null ? "" : " (" + e.getMessage() + ")")));
        DMVPhoneModel.addCallStateListener((state, from) -> System.out.println("   call state: " + state + " " + from));
        DMVPhoneModel.addMsgListener(new DMPhoneMsgListener() {
            public void messageReceived(String msg) { System.out.println("   message: " + msg); }
            public void controlMsgReceived(int code, String msg) { System.out.println("   control: " + code + " " + msg); }
            public void onCallPreviewMsgReceived(VideoDeviceEntity device) { System.out.println("   preview: " + device); }
            public void dtmfMsgReceived(int dtmf) { System.out.println("   dtmf: " + dtmf); }
        });
        // onCreate builds the core through LinphoneManager.createAndStart, and getLc below needs
        // that core; isReady turns true from this point.
        Robolectric.buildService(LinphoneService.class).create();
        step("   LinphoneService created", LinphoneService.isReady());

        String account = System.getProperty("vphone.account", "13800000001");
        String password = System.getProperty("vphone.password", "123456");
        step("3. loginVPhoneServer " + account, DMVPhoneModel.loginVPhoneServer(account, password, 1, app,
                (result, e) -> loginResult.set(result)));
        // waitFor returns quietly after its rounds run out, so loginResult can still be -1 here,
        // and that value then takes the exit branch below.
        waitFor(() -> loginResult.get() != -1);
        step("   login result", loginResult.get());

        // Any result other than 0, including a -1 left by a timed-out wait, skips the call and
        // shuts down.
        if (loginResult.get() != 0) {
            DMVPhoneModel.exit();
            step("5. exit", "done");
            server.stop();
            return;
        }
        String device = System.getProperty("vphone.device", "SN0001");
        step("4. callAccount " + device, DMVPhoneModel.callAccount(device, 2, app, "Example"));
        waitFor(() -> LinphoneManager.getLc().getCurrentCall() != null);
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        // Stands in for the device picking up; the state printed next shows what the call reached.
        LinphoneManager.getLc().remoteAnswer(call);
        step("   far end answered", call.getState());
        step("   openDoor", DMVPhoneModel.openDoor());
        step("   refuseCall (hang up)", DMVPhoneModel.refuseCall());
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("/remote_control")));
        DMVPhoneModel.exit();
        step("5. exit", "done");
        System.out.println("6. requests the app server received:");
        for (AppServerStandIn.Request request : server.requests()) {
            System.out.println("   " + request);
        }
        server.stop();
    }

    private static void step(String what, Object result) {
        System.out.println(what + ": " + result);
    }

    /**
     * Runs at most 500 rounds, each advancing looper time by 50 ms and sleeping 10 ms, so it
     * covers up to 25 s of looper time; it never fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
