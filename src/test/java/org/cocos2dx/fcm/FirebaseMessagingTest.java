/*
 * Robolectric tests for the Firebase messaging side: BoleFirebaseMessagingService receiving tokens
 * and messages, and FCMRegistrar storing the token and handling topics. The app process importance
 * is faked through the ActivityManager shadow so the service can tell foreground from background.
 * Helpshift calls are observed as log lines under the "Helpshift" tag. The tap intents of posted
 * notifications are read to check the reward id they carry.
 */
package org.cocos2dx.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {
    private Application app;
    private NotificationManager notifications;
    private BoleFirebaseMessagingService service;

    @Before
    public void setUp() {
        Robolectric.buildActivity(AppActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is created directly, so its callbacks can be called without a real Firebase
        // delivery.
        service = Robolectric.buildService(BoleFirebaseMessagingService.class).create().get();
        // Every test starts with the app counted as in the background; the foreground case sets
        // this itself.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = importance;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the whole process list with this package's single entry, so the importance
        // given here is the only one the service can see.
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    private Intent onlyTap() {
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Fails unless exactly one notification is posted, then returns the intent that a tap on
        // it would send.
        return shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
    }

    private static boolean logged(String tag, String message) {
        // Matches the whole message, not a prefix.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void newTokenIsStoredTwiceAndGivenToHelpshift() {
        service.onNewToken("tok-1");

        assertEquals("tok-1", FCMRegistrar.getInstance().getToken(app));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The token is read back through the registrar and also found under "fcm_token" in the
        // default preferences.
        assertEquals("tok-1", prefs.getString("fcm_token", null));
        // The "fcm_token_refreshed" flag is set to the string "1" when a new token arrives.
        assertEquals("1", prefs.getString("fcm_token_refreshed", null));
        // The same token is passed to Helpshift as its push token.
        assertTrue(logged("Helpshift", "push token tok-1"));
    }

    @Test
    public void dataMessageInTheBackgroundPostsANotificationWithItsReward() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bole_user_name", "Ann").commit();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Bonus").addData("body", "Spin").addData("user_title", "### wins")
                .addData("rewardId", "12").addData("rewardkey", "abc").build());

        Intent tap = onlyTap();
        // rewardId and rewardkey are joined with '#': "12" and "abc" become "12#abc".
        assertEquals("12#abc", tap.getStringExtra("giftRewardId"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The stored name fills ### in user_title, which replaces the plain title.
        assertEquals("Ann wins", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spin", notification.extras.getString(Notification.EXTRA_TEXT));

        notifications.cancelAll();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Bonus").addData("rewardId", "12").build());
        assertEquals("ERROR#FCM_NO_REWARD", onlyTap().getStringExtra("giftRewardId"));
    }

    @Test
    public void helpshiftDataMessageGoesToHelpshiftOnly() {
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("origin", "helpshift").addData("alert", "New reply").build());

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Helpshift").stream().anyMatch(item -> item.msg.startsWith("push {")));
    }

    @Test
    public void notificationMessageIsShownInTheBackgroundOnly() {
        Bundle bundle = new Bundle();
        // The gcm.n. keys give the message a notification part with the title "Hello" and no body.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Hello");
        RemoteMessage message = new RemoteMessage(bundle);

        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        service.onMessageReceived(message);
        // In the foreground a notification message is not posted by this service.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        service.onMessageReceived(message);
        // A notification message has no reward data, so its tap carries this marker.
        assertEquals("ERROR#FCM_NO_SEND", onlyTap().getStringExtra("giftRewardId"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        // The missing body shows as empty text, not as null.
        assertEquals("", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void registrarKeepsAndClearsTheIdAndHandsTopicsToFirebase() {
        FCMRegistrar registrar = FCMRegistrar.getInstance();
        // With nothing stored, getToken returns an empty string rather than null.
        assertEquals("", registrar.getToken(app));
        registrar.setToken(app, "id-9");
        assertEquals("id-9", registrar.getToken(app));
        registrar.removeRegistrationId(app);
        assertEquals("", registrar.getToken(app));

        FirebaseMessaging messaging = mock(FirebaseMessaging.class);
        // The static mock only lasts inside this block, so both topic calls must happen here. The
        // mock instance keeps its record, so the verifies below still work.
        try (MockedStatic<FirebaseMessaging> firebase = mockStatic(FirebaseMessaging.class)) {
            firebase.when(FirebaseMessaging::getInstance).thenReturn(messaging);
            registrar.setTopic("daily");
            registrar.unsetTopic("daily");
        }
        verify(messaging).subscribeToTopic("daily");
        verify(messaging).unsubscribeFromTopic("daily");
    }

    @Test
    public void tokenRequestWithoutPlayServicesLogsItsFailureAndStoresNothing() throws Exception {
        // Robolectric has no Play Services, so the token task fails and nothing is stored.
        FCMRegistrar.getInstance().getFCMToken();
        // Idles the main looper on each pass because the failure is logged from there; gives up
        // after about 5 seconds.
        for (int i = 0; i < 100 && !logged(FCMRegistrar.TAG, "PD: Fetching FCM registration token failed"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(logged(FCMRegistrar.TAG, "PD: Fetching FCM registration token failed"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("fcm_token"));
    }
}
