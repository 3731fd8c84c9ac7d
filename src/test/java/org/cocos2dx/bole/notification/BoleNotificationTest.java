/*
 * Robolectric tests for the local notification path. BoleNotification.addNotification turns a JSON
 * message into an AlarmManager alarm aimed at AlarmReceiver. The helpers then take that alarm's
 * saved intent and hand it to the receiver by hand, and wait for the posted notification. Pictures
 * come from a temp file, from a loopback HTTP server or from nowhere, so each branch of the
 * picture handling is reached. Every test builds AppActivity first so the statics that
 * BoleNotification.init fills are in place.
 */
package org.cocos2dx.bole.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import slots.pcg.casino.games.free.android.R;

@RunWith(RobolectricTestRunner.class)
public class BoleNotificationTest {
    /**
     * Format string for a full message: the first %s is preview_image_url and the second is
     * image_url. The two ### markers in user_title let a test see that only the first one is
     * filled.
     */
    static final String MESSAGE = "{\"title\":\"Bonus\",\"content\":\"Spin now\",\"preview_image_url\":\"%s\","
            + "\"image_url\":\"%s\",\"user_title\":\"Hi ###, ###\",\"user_content\":\"Your gift waits\"}";

    private Application app;
    private NotificationManager notifications;
    /**
     * Only set by serve(), so stopServer has nothing to stop in tests that use no network.
     */
    private HttpServer server;

    @Before
    public void startApp() {
        // Building and setting up the activity runs AppActivity.onCreate, which calls
        // BoleNotification.init; addNotification is only called after that.
        Robolectric.buildActivity(AppActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Delay 0 stops the server at once, so the next test can bind a new port.
            server.stop(0);
        }
    }

    /** Schedules a message as the game does and hands the alarm's intent to AlarmReceiver. */
    private Intent scheduleAndFire(String previewUrl, String imageUrl) {
        // The exact return string, with its double space, is what a scheduled message yields; any
        // other result fails the helper before an alarm is read.
        assertEquals("success  Notify ", BoleNotification.addNotification(String.format(MESSAGE, previewUrl, imageUrl), 60));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The PendingIntent's saved intent is the one the alarm would deliver, so calling
        // onReceive with it stands in for the alarm going off.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new AlarmReceiver().onReceive(app, fired);
        return fired;
    }

    static Notification awaitNotification(NotificationManager manager) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, which is about 5 seconds, and stops as soon as
        // anything is posted. If nothing arrives, the size check below fails with 0 rather than
        // hanging.
        for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
        }
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification is required, so a test that posts twice must cancelAll in
        // between.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 8 black RGB image encoded as PNG: the smallest real picture the decoder accepts.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Serves a PNG at /pic.png from this machine; any other path is not found. */
    private String serve() throws Exception {
        byte[] body = png();
        // Port 0 lets the system pick a free port; the backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is compared, so "/pic.png?big" is served too, while "/missing.png"
            // gets 404.
            boolean found = exchange.getRequestURI().getPath().equals("/pic.png");
            // A length of -1 tells HttpServer that no body follows, which is what the 404 case
            // needs.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream os = exchange.getResponseBody()) {
                if (found) {
                    os.write(body);
                }
            }
        });
        server.start();
        // Base URL with the port that was actually bound; tests append the path.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void scheduleSetsAnAlarmForAlarmReceiverAndClearCancelsIt() {
        // Robolectric's clock does not move between this read and the call, so the trigger time
        // can be matched exactly.
        long before = SystemClock.elapsedRealtime();
        assertEquals("success  Notify ", BoleNotification.addNotification(String.format(MESSAGE, "p", "i"), 60));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // The delay is given in seconds: 60 becomes 60,000 ms after the elapsed-realtime clock.
        assertEquals(before + 60_000, alarm.getTriggerAtMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Bonus", intent.getStringExtra("title"));
        assertEquals("Spin now", intent.getStringExtra("content"));
        assertEquals("p", intent.getStringExtra("preview_image_url"));
        assertEquals("i", intent.getStringExtra("image_url"));
        assertEquals("Hi ###, ###", intent.getStringExtra("user_title"));
        assertEquals("Your gift waits", intent.getStringExtra("user_content"));
        // The id's value is not fixed here; later tests use it to find the posted notification.
        assertTrue(intent.hasExtra("id"));

        // Cancelling uses the same PendingIntent, so the scheduled alarm list is empty afterwards.
        BoleNotification.clearNotifications();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aMessageWithoutAKeyIsAnErrorAndSetsNothing() {
        // The message has only title and content; addNotification answers "error" and schedules
        // nothing.
        assertEquals("error", BoleNotification.addNotification("{\"title\":\"Bonus\",\"content\":\"Spin\"}", 60));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void firedAlarmPostsATextNotificationThatOpensTheGame_andClearAllRemovesIt() throws Exception {
        // Empty picture URLs give a plain text notification.
        Intent fired = scheduleAndFire("", "");

        Notification notification = awaitNotification(notifications);
        assertEquals(BoleNotification.NOTIFICATION_CHANNEL, notification.getChannelId());
        assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spin now", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification is posted under the "id" extra the alarm carried; the -1 default would
        // find nothing.
        assertNotNull(shadowOf(notifications).getNotification(fired.getIntExtra("id", -1)));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        // A notification tap reports launch place "1"; a deep link reports "2" in
        // DeepLinkActivityTest.
        assertEquals("1", tap.getStringExtra("cfLaunchPlace"));
        // The alarm message carries no reward, so the tap intent holds this fallback marker.
        assertEquals("ERROR#ALARM_NO_REWARD", tap.getStringExtra("giftRewardId"));

        // This removes posted notifications, not alarms; clearNotifications is the call for
        // alarms.
        BoleNotification.clearAllDeliveredNotifications();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aStoredUserNameFillsTheFirstMarkerOfTheUserTexts() throws Exception {
        // commit writes synchronously, so the name is stored before the receiver reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bole_user_name", "Ann").commit();
        scheduleAndFire("", "");

        Notification notification = awaitNotification(notifications);
        // With a stored name, user_title takes the place of the title and its first ### becomes
        // "Ann"; the second ### stays. user_content has no marker, so it is shown unchanged.
        assertEquals("Hi Ann, ###", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your gift waits", notification.extras.getString(Notification.EXTRA_TEXT));

        // The name is put in as it is, not read as a replacement pattern.
        notifications.cancelAll();
        // "$1" and a backslash would be a group reference and an escape in a regex replacement
        // string, so they show whether the name goes in literally.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bole_user_name", "Jo$1\\").commit();
        scheduleAndFire("", "");
        assertEquals("Hi Jo$1\\, ###", awaitNotification(notifications).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aPreviewFileGivesOnePicture() throws Exception {
        // The preview is given as a local file path instead of a URL.
        File file = File.createTempFile("preview", ".png");
        Files.write(file.toPath(), png());
        scheduleAndFire(file.getAbsolutePath(), "");

        Notification notification = awaitNotification(notifications);
        // One picture means the big-picture style, whose picture sits in EXTRA_PICTURE.
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));
        assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void anImageUrlGivesTwoPicturesFromTheNetwork() throws Exception {
        String base = serve();
        // Both pictures load from the server, the second through the query-string path.
        scheduleAndFire(base + "/pic.png", base + "/pic.png?big");

        Notification notification = awaitNotification(notifications);
        // Two pictures use the custom two_pics_notification layout for both the collapsed and the
        // expanded view.
        assertEquals(R.layout.two_pics_notification, notification.bigContentView.getLayoutId());
        assertEquals(R.layout.two_pics_notification, notification.contentView.getLayoutId());
    }

    @Test
    public void picturesThatCannotBeHadFallBackWithTheSameId() throws Exception {
        String base = serve();
        // The preview loads but the big image gets 404, so the notification falls back to the
        // single-picture style.
        Intent fired = scheduleAndFire(base + "/pic.png", base + "/missing.png");
        Notification notification = awaitNotification(notifications);
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));
        // The fallback is posted under the same id as the alarm, not under a new one.
        assertNotNull(shadowOf(notifications).getNotification(fired.getIntExtra("id", -1)));

        notifications.cancelAll();
        // A name that is neither a file nor a served URL, with no big image, leaves no picture at
        // all.
        fired = scheduleAndFire("no_such_asset.png", "");
        notification = awaitNotification(notifications);
        assertFalse(notification.extras.containsKey(Notification.EXTRA_PICTURE));
        assertEquals("Spin now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shadowOf(notifications).getNotification(fired.getIntExtra("id", -1)));
    }

    @Test
    public void theDefaultNotificationTextIsDarkSoTheThemeIsLight() {
        // Under Robolectric the default notification text color is dark, so the theme counts as
        // light.
        assertFalse(BoleNotification.isDarkNotificationTheme(app));
    }
}
