package com.obtanor.android.mobilebiz.synch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.AppStart;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.ui.SynchLoginActivity;

import java.io.File;
import java.nio.file.Files;

import mbserver.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud jobs against the stand-in sync server, started here on a free port of 127.0.0.1 and
 * named to the app through its server settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    private SyncServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new SyncServer(0, "mb", Files.createTempDirectory("mbserver").toFile());
        server.addUser("ACME,owner@acme.example,secret,owner+employee");
        int port = server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sync_server_host", "127.0.0.1:" + port)
                .putBoolean("sync_server_selfsigned", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the activity finishes (the request ran on a background task). */
    private static void waitUntilFinished(Activity activity) throws Exception {
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity signIn(String account, String email, String password) throws Exception {
        Activity login = Robolectric.buildActivity(SynchLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.sa)).setText(account);
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signin_btn).performClick();
        for (int i = 0; i < 400 && !login.isFinishing() && shadowOf(login).peekNextStartedActivity() == null
                && ((TextView) login.findViewById(R.id.message)).getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return login;
    }

    @Test
    public void signInWithAWrongPasswordIsRefusedAndTheRightOneSetsUpTheAccount() throws Exception {
        Activity login = signIn("ACME", "owner@acme.example", "wrong");
        assertEquals(app.getString(R.string.invalid_username_passwd_msg),
                ((TextView) login.findViewById(R.id.message)).getText().toString());
        assertEquals("", SynchManager.getPref(app, SyncPref.AUTH_TOKEN));

        login = signIn("ACME", "owner@acme.example", "secret");
        assertTrue(login.isFinishing());
        assertTrue(SynchManager.getPref(app, SyncPref.AUTH_TOKEN).length() > 0);
        assertEquals(DeviceHashes.PRIMARY, SynchManager.getRoleType(app));
    }
}
