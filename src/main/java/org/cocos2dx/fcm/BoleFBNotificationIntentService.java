/*
 * Reacts to notification actions delivered as the intent's action string. On Android O and later
 * it first promotes itself to the foreground on its own high-importance channel. For
 * "notification_clicked" it moves any pending reward id from "TempGiftRewardId" to "giftRewardId"
 * in the default preferences, then opens AppActivity. "notification_cancelled" is accepted but
 * does nothing.
 */
package org.cocos2dx.fcm;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.cocos2dx.lua.AppActivity;

public class BoleFBNotificationIntentService extends IntentService {

    public static final String TYPE  = "type";

    public BoleFBNotificationIntentService() {
        super("");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(BoleFBNotificationIntentService.class.getSimpleName(), BoleFBNotificationIntentService.class.getSimpleName() + "Name", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            // Channel id must equal the one created just above so startForeground has a valid
            // channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, BoleFBNotificationIntentService.class.getSimpleName());
            startForeground(1, builder.build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String type = intent.getAction();

        if (type.equals("notification_clicked")) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            //load
            String rewardId = pref.getString("TempGiftRewardId", "-1");
            // "-1" is the default returned when no temporary reward id has been stored.
            if(rewardId != "-1")
            {
                try
                {
                    ////save
                    SharedPreferences.Editor prefsEditor = pref.edit();
                    // The remove and the put go through one editor, so both changes are written
                    // together; commit writes synchronously, so the moved id is saved before the
                    // activity is launched below.
                    prefsEditor.remove("TempGiftRewardId");
                    prefsEditor.putString("giftRewardId", rewardId);
                    prefsEditor.commit();
                }
                catch (Exception e)
                {
                    // On failure the temporary key may remain and the activity is still started.
                    Log.w("Bole", "failed in setGiftRewardId");
                }
            }

            Intent next = new Intent(getApplicationContext(), AppActivity.class);
            // NEW_TASK is needed because the start comes from the application context, not an
            // activity; EXCLUDE_FROM_RECENTS keeps the launched task out of the recent-apps list.
            next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            getApplicationContext().startActivity(next);
        } else if (type.equals("notification_cancelled")) {

        }
    }
}
