/*
 * Tests initDMVPhoneSDK. It writes the bundled default config into the files directory when the
 * file is missing, marks the SDK initialized, takes the login URL from that config, and stores the
 * surface and auto-accept flags passed to its overloads. A config written before init must survive
 * init and set the login address.
 */
package com.veltebex.vphone.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltebex.vphone.R;
import com.veltebex.vphone.SdkTestBase;
import com.veltebex.vphone.util.PreferenceHelper;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class InitTest extends SdkTestBase {

    @Test
    public void initCopiesTheDefaultConfigAndStartsTheService() throws Exception {
        File config = new File(app.getFilesDir(), ".dmconfig_default.properties");
        // delete must succeed, so the file already exists before this test. Removing it shows that
        // init writes it again.
        assertTrue(config.delete());
        assertFalse(GlobalState.isInitialized(app));

        DMVPhoneModel.initDMVPhoneSDK(app);

        assertTrue(GlobalState.isInitialized(app));
        try (InputStream raw = app.getResources().openRawResource(R.raw.dmconfig_default)) {
            // The written file matches the raw resource text exactly.
            assertEquals(new String(raw.readAllBytes()), new String(Files.readAllBytes(config.toPath())));
        }
        assertTrue(DMConfigManager.getInstance().getLoginUrl().endsWith("/veltebex/vphone/login"));
        startService();
    }

    @Test
    public void configWrittenBeforeInitIsKeptAndPointsTheLogin() throws Exception {
        writeConfig("app_server_ip=127.0.0.1", "app_server_port=" + server.getPort());
        init();
        assertEquals("http://127.0.0.1:" + server.getPort() + "/veltebex/vphone/login",
                DMConfigManager.getInstance().getLoginUrl());
        // The port written beforehand is still in the file at configFilePath, so init kept the
        // existing config.
        assertTrue(new String(Files.readAllBytes(new File(DMConfigManager.configFilePath).toPath()))
                .contains("app_server_port=" + server.getPort()));
    }

    @Test
    public void overloadsStoreSurfaceAndAutoAccept() {
        // The long overload stores hasSurface from its third argument and autoAccept from its
        // fourth. The name-only overload resets them to true and false.
        DMVPhoneModel.initDMVPhoneSDK(app, "Demo", false, true);
        assertFalse(PreferenceHelper.getPreferenceBoolean("dm_hasSurface", true, app));
        assertTrue(PreferenceHelper.getPreferenceBoolean("dm_autoAccept", false, app));
        assertEquals("Demo", DMVPhoneManager.getInstance().getAppName());

        DMVPhoneModel.initDMVPhoneSDK(app, "Other");
        assertTrue(PreferenceHelper.getPreferenceBoolean("dm_hasSurface", false, app));
        assertFalse(PreferenceHelper.getPreferenceBoolean("dm_autoAccept", true, app));
        assertEquals("Other", DMVPhoneManager.getInstance().getAppName());

        DMVPhoneModel.initDMVPhoneSDK(app, "Demo", false, true);
        // The one-argument overload resets the flags in the same way.
        DMVPhoneModel.initDMVPhoneSDK(app);
        assertTrue(PreferenceHelper.getPreferenceBoolean("dm_hasSurface", false, app));
        assertFalse(PreferenceHelper.getPreferenceBoolean("dm_autoAccept", true, app));
    }
}
