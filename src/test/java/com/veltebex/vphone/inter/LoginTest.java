/*
 * Tests login through the app server and directly with a voip account, the login callbacks, exit,
 * and the result codes of failed logins. Outcomes arrive through the base class's resultCallback.
 * resultOf shows that a login call returns 0 at once and delivers its real outcome later.
 */
package com.veltebex.vphone.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.thinmoo.toppush.core.TopPushManager;
import com.veltebex.vphone.SdkTestBase;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.util.PreferenceHelper;

import org.junit.Test;
import org.linphone.core.LinphoneProxyConfig;

import java.util.ArrayList;
import java.util.List;

public class LoginTest extends SdkTestBase {

    @Test
    public void loginRegistersTheVoipAccountAndStoresTheWhitelist() {
        List<DMException> errors = new ArrayList<>();
        // Server login registers voip account 1001 at the local SIP address over TCP with a 1200 s
        // expiry. It then stores the whitelist, which maps 2001 to SN0001 and gives 2002 the name
        // Lobby B.
        assertEquals(0, login(ACCOUNT, PASSWORD));
        assertTrue(GlobalState.isLoggedIn(app));
        assertTrue(requested("/login", "account", ACCOUNT));

        LinphoneProxyConfig cfg = core().getProxyConfigList()[0];
        assertEquals("1001", cfg.getIdentity().getUserName());
        assertEquals("127.0.0.1:55060", cfg.getIdentity().getDomain());
        assertEquals(1200, cfg.getExpires());
        assertTrue(cfg.getProxy().endsWith(";transport=tcp"));

        waitFor("whitelist", () -> !"".equals(PreferenceHelper.getDeviceSn("2002", app)));
        assertEquals("SN0001", PreferenceHelper.getDeviceSn("2001", app));
        assertEquals("Lobby B", PreferenceHelper.getDisplayName("2002", app));

        // After two idle seconds the push alias is dmvphone followed by the account.
        idle(2000);
        assertEquals("dmvphone" + ACCOUNT, TopPushManager.getSelectedChannel().getAlias());
    }

    @Test
    public void voipLoginRegistersWithoutTheServer() {
        init();
        startService();
        // The overload without a login type logs in as a voip account, registering 3001 without
        // any request to the app server.
        assertEquals(0, DMVPhoneModel.loginVPhoneServer("3001", "pw", app, resultCallback));
        waitFor("login", () -> !results.isEmpty());
        assertEquals(Integer.valueOf(0), results.get(0));
        assertEquals("3001", core().getProxyConfigList()[0].getIdentity().getUserName());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void loginCallbacksHearEveryResultUntilRemoved() {
        List<Integer> heard = new ArrayList<>();
        DMModelCallBack.DMCallback callback = (result, e) -> heard.add(result);
        DMVPhoneModel.addLoginCallBack(callback);
        login(ACCOUNT, PASSWORD);
        waitFor("ok", () -> heard.contains(0));
        // The first result heard is 6, and the 0 of a completed login comes after it. exit then
        // reports 8.
        assertEquals(Integer.valueOf(6), heard.get(0));

        DMVPhoneModel.exit();
        waitFor("cleared", () -> heard.contains(8));
        DMVPhoneModel.removeLoginCallBack(callback);
        int before = heard.size();
        // With the callback removed, a voip login with an empty password adds nothing, even after
        // the proxy config exists and 100 ms of idle.
        DMVPhoneModel.loginVPhoneServer("3001", "", app, null);
        waitFor("failed", () -> core().getProxyConfigList().length == 1);
        idle(100);
        assertEquals(before, heard.size());
    }

    @Test
    public void exitClearsAccountsStopsServiceAndPush() {
        login(ACCOUNT, PASSWORD);
        DMVPhoneModel.exit();
        assertFalse(GlobalState.isLoggedIn(app));
        // exit removes every proxy config, stops the push channel and stops the service. A second
        // exit stops no service within 700 ms.
        assertEquals(0, core().getProxyConfigList().length);
        assertTrue(TopPushManager.getSelectedChannel().isStopped());
        waitFor("service stop", () -> shadowOf(app).getNextStoppedService() != null);

        DMVPhoneModel.exit();
        sleep(700);
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void loginErrorPaths() throws Exception {
        // Returns 805 before init. After init and service start, a wrong password gives 2, an
        // unknown account 822, an empty voip password 9, and a stopped server 4.
        assertEquals(805, DMVPhoneModel.loginVPhoneServer(ACCOUNT, PASSWORD, 1, app, resultCallback));
        init();
        startService();
        assertEquals(2, resultOf(() -> DMVPhoneModel.loginVPhoneServer(ACCOUNT, "wrong", 1, app, resultCallback)));
        assertEquals(822, resultOf(() -> DMVPhoneModel.loginVPhoneServer("13800000002", PASSWORD, 1, app, resultCallback)));
        assertEquals(9, resultOf(() -> DMVPhoneModel.loginVPhoneServer("3001", "", app, resultCallback)));
        server.stop();
        assertEquals(4, resultOf(() -> DMVPhoneModel.loginVPhoneServer(ACCOUNT, PASSWORD, 1, app, resultCallback)));
    }

    /** The pending callback's result; a failure comes only after the 1 s delay. */
    private int resultOf(java.util.function.IntSupplier call) {
        // Clearing first makes results.get(0) this call's own outcome. The 900 ms check shows that
        // nothing arrives early.
        results.clear();
        assertEquals(0, call.getAsInt());
        idle(900);
        assertTrue(results.isEmpty());
        waitFor("result", () -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * Wraps Thread.sleep so callers need not handle InterruptedException; an interruption fails
     * the test.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
