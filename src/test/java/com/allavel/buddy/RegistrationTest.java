/*
 * Robolectric tests of registering and unregistering through the preferences dialog against
 * RegistrationServer, a local HTTPS server whose ids map shows what the app reported. Each test
 * starts a server and the BVB activity. While nothing is registered the activity already shows the
 * preferences dialog, so register's click lands on its Register button. The phone's answer is then
 * delivered through BVBTest.deliver, and the notification texts and BVBConfig.isConfigured show
 * the outcome.
 */
package com.allavel.buddy;

import static com.allavel.buddy.BVBTest.click;
import static com.allavel.buddy.BVBTest.deliver;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import example.push.RegistrationServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private final Application app = RuntimeEnvironment.getApplication();
    private RegistrationServer server;
    private BVB bvb;

    @Before
    public void start() throws Exception {
        server = new RegistrationServer();
        bvb = Robolectric.buildActivity(BVB.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Preferences > Register; the phone's C2DM service answers with the registration id. */
    private void register(String account, String id) {
        // With a null account none is added, so the app reports an empty account and the server
        // answers 400.
        if (account != null) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        }
        click(DialogInterface.BUTTON_POSITIVE);
        // Robolectric only records the REGISTER request to the phone's service, so the test checks
        // the request and sends the REGISTRATION answer itself.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals(BVBConfig.C2DM_SENDER, request.getStringExtra("sender"));
        deliver(new Intent(REGISTRATION).putExtra("registration_id", id));
    }

    private AlertDialog preferences() {
        shadowOf(bvb).clickMenuItem(R.id.item_pref_main);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Preferences > Unregister, which posts from its own thread: waits until it has ended. */
    private void unregister() throws InterruptedException {
        // Once an id is registered, the positive button of the reopened dialog is Unregister.
        preferences();
        click(DialogInterface.BUTTON_POSITIVE);
        // Polls at most 100 times at 50 ms, about five seconds, and then returns without failing,
        // leaving the caller's asserts to report a timeout.
        for (int i = 0; i < 100 && BVBConfig.isConfigured(app); i++) {
            Thread.sleep(50);
        }
    }

    private List<String> notified() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    @Test
    public void registerReportsTheIdToTheServer() {
        register("user@gmail.com", "ID1");
        // The server keeps the posted form under its regID, so the account and appver fields can
        // be checked.
        assertEquals("user@gmail.com", server.ids.get("ID1").get("account"));
        assertEquals("1.0", server.ids.get("ID1").get("appver"));
        assertTrue(notified().contains("Registration successful: ID1"));
        assertTrue(BVBConfig.isConfigured(app));
        assertEquals("Unregister", preferences().getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    @Test
    public void registrationErrors() {
        register(null, "ID1");
        assertTrue(server.ids.isEmpty());
        assertTrue(notified().contains("Registration error: httpStatus=400"));
        assertFalse(BVBConfig.isConfigured(app));

        // An error extra never reaches the server, and the notification repeats the error id as
        // given.
        deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertTrue(notified().contains("Registration error: SERVICE_NOT_AVAILABLE"));
    }

    @Test
    public void unregisterDropsTheId() throws InterruptedException {
        register("user@googlemail.com", "ID1");
        unregister();
        assertTrue(server.ids.isEmpty());
        assertTrue(notified().contains("Unregister was successful."));
        assertFalse(BVBConfig.isConfigured(app));
    }

    @Test
    public void unregisterOfAnIdTheServerLacks() throws InterruptedException {
        register("user@gmail.com", "ID1");
        // Emptying the server's ids makes its unreg handler answer 404.
        server.ids.clear();
        unregister();
        assertTrue(notified().contains("Unregister error: httpStatus=404. Please try to register again !"));
        // The app drops its own registration even when the server reports an error.
        assertFalse(BVBConfig.isConfigured(app));
    }
}
