package com.selrerel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.Host;

/** Job 28: after an upgrade, the app forgets the push token it sent and its cached models. */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String sentToken() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(SelreRelRegistrationService.SENT_TOKEN_TO_SERVER, "");
    }

    @Test
    public void packageReplacedClearsTheSentTokenAndTheCachedModels() throws Exception {
        File model = new File(app.getCacheDir(), "packaged.nvm");
        File textures = new File(app.getFilesDir(), "nvmTextureCache/packaged");
        // a run of the old version: the packaged video's model is cached, the push token sent
        Host host = Host.launch(Host.launcher().putExtra("action", 3).putExtra("video", "packaged"));
        try {
            Intent registration = shadowOf(app).getNextStartedService();
            Robolectric.buildService(SelreRelRegistrationService.class, registration).create().startCommand(0, 1);
            assertTrue(host.waitFor(() -> !sentToken().isEmpty() && model.isFile() && textures.isDirectory(), 15000));
        } finally {
            host.close();
        }

        // the system tells the new version that it replaced the old one
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", sentToken());
        assertFalse(model.exists());
        assertFalse(textures.exists());
    }
}
