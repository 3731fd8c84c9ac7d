/*
 * Tests the two intent services directly through onHandleIntent. BoleAlarmReceiverIntentService
 * turns alarm extras into a notification, and BoleFBNotificationIntentService handles taps and
 * dismissals by moving the pending reward in the default preferences.
 */
package org.cocos2dx.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.cocos2dx.bole.notification.BoleNotification;
import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationServicesTest {

    @Test
    public void alarmServicePostsTheNotificationOfItsExtras() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bole_user_name", "Ann").commit();
        // Same extras an alarm carries, with user_title empty and a ### marker only in
        // user_content.
        Intent alarm = new Intent().putExtra("id", 42).putExtra("title", "Bonus").putExtra("content", "Spin")
                .putExtra("preview_image_url", "").putExtra("image_url", "")
                .putExtra("user_title", "").putExtra("user_content", "### has a gift");

        // Calling onHandleIntent on the created service runs the work synchronously, with no
        // service start.
        Robolectric.buildService(BoleAlarmReceiverIntentService.class).create().get().onHandleIntent(alarm);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(42);
        assertEquals(BoleNotification.NOTIFICATION_CHANNEL, notification.getChannelId());
        assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        // An empty user_title keeps the plain title, while user_content with the stored name
        // replaces content.
        assertEquals("Ann has a gift", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("1", tap.getStringExtra("cfLaunchPlace"));
        // This path has its own fallback marker, different from the one AlarmReceiver's path uses.
        assertEquals("ERROR#ALARM_S_NO_REWARD", tap.getStringExtra("giftRewardId"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bole_user_name", "Jo$1\\").commit();
        // putExtra changes the same intent; the new id 43 keeps the first notification apart for
        // the lookup below.
        Robolectric.buildService(BoleAlarmReceiverIntentService.class).create().get().onHandleIntent(alarm.putExtra("id", 43));
        // The name with $1 and a backslash goes in literally, as in BoleNotificationTest.
        assertEquals("Jo$1\\ has a gift", shadowOf(manager).getNotification(43).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void clickMovesThePendingRewardAndOpensTheGame_cancelChangesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A reward waiting for a tap is kept under TempGiftRewardId.
        prefs.edit().putString("TempGiftRewardId", "55#key").commit();
        BoleFBNotificationIntentService service =
                Robolectric.buildService(BoleFBNotificationIntentService.class).create().get();

        service.onHandleIntent(new Intent("notification_cancelled"));
        // Dismissing leaves the pending reward in place and starts no activity.
        assertEquals("55#key", prefs.getString("TempGiftRewardId", null));
        assertNull(shadowOf(app).getNextStartedActivity());

        service.onHandleIntent(new Intent("notification_clicked"));
        // A click moves the value to giftRewardId, removes the temporary key and opens
        // AppActivity.
        assertEquals("55#key", prefs.getString("giftRewardId", null));
        assertFalse(prefs.contains("TempGiftRewardId"));
        assertEquals(AppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
