/*
 * Robolectric tests that drive the app the way the phone would. push builds a C2DM RECEIVE intent
 * from key/value pairs, and deliver broadcasts it and runs the C2DMReceiver service that gets
 * started. The tests then read the shadow notification manager, the BVB activity's views and its
 * dialogs. BVBConfig keeps static state from one test to the next, so newProcess resets it before
 * each test. click and deliver are static so that RegistrationTest can reuse them.
 */
package com.allavel.buddy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class BVBTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every notify call, so getNotification(id) gives the latest notification
     * posted under that id, or null if none was posted.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void newProcess() {
        // BVBConfig.intents is static, so without this the alerts loaded in one test would still
        // be in memory in the next.
        BVBConfig.intents = null;
        // Sets the acknowledgement flag the same way before every test, whatever an earlier test
        // left it as.
        BVBConfig.setUserNotifyAck(true);
    }

    /** The host's part: the phone's C2DM service broadcasts, and the service the manifest's receiver starts is run. */
    static C2DMReceiver deliver(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // The category is the app's package name and is added to every delivered intent, including
        // the REGISTRATION answers in RegistrationTest.
        app.sendBroadcast(intent.addCategory("com.allavel.buddy"));
        // Broadcast receivers run on the main looper, so idling it makes the receiver run now and
        // start its service, which getNextStartedService then picks up.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records a started service, so the recorded intent is used to build
        // C2DMReceiver and call onStartCommand with startId 1. The returned service lets a caller
        // inspect it.
        return Robolectric.buildService(C2DMReceiver.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The click handler can post work or new dialogs to the main looper, and idling runs them
        // before the test looks at ShadowDialog again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Extras alternate key and value, so push("a", "1", "b", "2") puts a=1 and b=2.
     */
    private static void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        deliver(intent);
    }

    private static void symbol(String message) {
        // alert_type 1 is a symbol alert. The notification text "Symbol alert SNP: 12.5" is built
        // from the symbol and price extras.
        push("message", message, "alert_type", "1", "from", "bvb", "collapse_key", "k", "price", "12.5", "symbol", "SNP");
    }

    private static void news(String message) {
        // alert_type 2 is a news alert, which carries no symbol or price.
        push("message", message, "alert_type", "2", "from", "bvb", "collapse_key", "k");
    }

    private String alertText() {
        // Throws if no notification has been posted under NOTIFICATION_ID.
        return notifications.getNotification(BVBConfig.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void firstStartShowsPreferencesUntilRegistered() {
        // With no registration stored, the activity opens a dialog at once and Button01 starts
        // disabled.
        BVB bvb = Robolectric.buildActivity(BVB.class).setup().get();
        assertFalse(bvb.findViewById(R.id.Button01).isEnabled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(BVBConfig.REG_URL, ((TextView) dialog.findViewById(R.id.pref_url)).getText().toString());
        assertEquals("Register", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        // After the negative button, another dialog is showing in place of the dismissed one, so
        // the user is not left without it.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        BVB bvb = Robolectric.buildActivity(BVB.class).setup().get();
        shadowOf(bvb).clickMenuItem(R.id.item_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("BVBbuddy ver: 1.0", ((TextView) about.findViewById(R.id.app_text)).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(about.isShowing());
    }

    @Test
    public void receiveNotifiesByTheKindsOfAlertsStored() throws Exception {
        symbol("SNP up");
        // One alert posts two notifications: the message under NOTIFICATION_ID, titled with the
        // "from" extra, and a separate one under NOTIFICATION_COLOR that carries the blue LED.
        Notification alert = notifications.getNotification(BVBConfig.NOTIFICATION_ID);
        assertEquals("bvb", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Symbol alert SNP: 12.5", alertText());
        Notification light = notifications.getNotification(BVBConfig.NOTIFICATION_COLOR);
        assertEquals(Color.BLUE, light.ledARGB);
        assertTrue((light.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

        news("Market closed");
        // After a symbol alert and then a news alert, the text names both kinds that are stored,
        // not the latest message.
        assertEquals("Symbol and news alert !", alertText());
        // Rebuilding the list through initIntent and getIntents(app) gives two entries, one per
        // push, so both alerts were kept and not only held in memory.
        BVBConfig.initIntent();
        BVBConfig.getIntents(app);
        assertEquals(2, BVBConfig.intents.size());
    }

    @Test
    public void newsAloneAndPushesWithoutMessage() {
        // A push with no message extra posts nothing, and the later news-only text shows that it
        // stored no alert either.
        push("alert_type", "2", "from", "bvb");
        assertTrue(notifications.getAllNotifications().isEmpty());
        news("Market closed");
        assertEquals("News alert !", alertText());
    }

    @Test
    public void viewShowsAlertsNewestFirstAndClearEmptiesThem() {
        // The img tag names a drawable, which ImageGetter resolves to R.drawable.up.
        symbol("SNP up <img src=\"up\">");
        // The ~ splits one alert into parts, and each part is shown under its own timestamp line.
        news("Market closed~BET -1%");
        BVB bvb = Robolectric.buildActivity(BVB.class).setup().get();
        assertEquals("sender: bvb", ((TextView) bvb.findViewById(R.id.rx_server)).getText().toString());
        TextView alerts = bvb.findViewById(R.id.message_alert);
        String text = alerts.getText().toString();
        // Matches a date-and-minute line, four digits then pairs of digits, followed by a newline.
        String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n";
        // (?s) lets .* cross newlines. The news parts come before the symbol alert, so the newest
        // alert is shown first.
        assertTrue(text, text.matches("(?s)" + time + "Market closed\n" + time + "BET -1%\n.*SNP up .*"));
        ImageSpan[] images = ((Spanned) alerts.getText()).getSpans(0, text.length(), ImageSpan.class);
        assertEquals(R.drawable.up, shadowOf(images[0].getDrawable()).getCreatedFromResId());
        // Opening the activity removes the alert notification.
        assertNull(notifications.getNotification(BVBConfig.NOTIFICATION_ID));
        Button clear = bvb.findViewById(R.id.Button01);
        assertTrue(clear.isEnabled());

        clear.performClick();
        assertEquals("", alerts.getText().toString());
        assertFalse(clear.isEnabled());
        // A newly built activity also shows nothing, so Clear removed the stored alerts and did
        // not only empty the view.
        bvb = Robolectric.buildActivity(BVB.class).setup().get();
        assertEquals("", ((TextView) bvb.findViewById(R.id.message_alert)).getText().toString());
    }

    @Test
    public void notificationVolumeIsAShareOfItsMaximum() {
        C2DMReceiver receiver = Robolectric.buildService(C2DMReceiver.class).create().get();
        receiver.SetNotificationVolume(app, 50);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The test expects integer division: with a maximum of 7, for example, 50 percent gives 7
        // / 2 = 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2,
                audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }
}
