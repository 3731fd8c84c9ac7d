/*
 * Shows a local notification built from the extras of an incoming intent. On Android O and later,
 * onCreate registers a high-importance channel named after this class and promotes the service to
 * the foreground with an empty notification on that channel. onHandleIntent reads the id, title,
 * content and two image URLs. If a user name is stored, it can swap in a personalized title or
 * body in which "###" is replaced by that name. It then picks a text-only, one-image or two-image
 * notification depending on which URLs are present.
 */
package org.cocos2dx.fcm;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.regex.Matcher;

import org.cocos2dx.bole.notification.BoleNotification;

public class BoleAlarmReceiverIntentService extends IntentService {

    public static final String TYPE = "type";

    /**
     * IntentService needs a name for its worker thread; an empty one is passed here.
     */
    public BoleAlarmReceiverIntentService() {
        super("");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The channel id is the class's simple name, and the builder on the next lines uses the
        // same id; the two must match or the foreground notification has no valid channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(BoleAlarmReceiverIntentService.class.getSimpleName(), BoleAlarmReceiverIntentService.class.getSimpleName() + "Name", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, BoleAlarmReceiverIntentService.class.getSimpleName());
            // Foreground id 1 with a notification that has no title or text.
            startForeground(1, builder.build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            // A missing "id" extra gives 0, which is then used as the notification id.
            int notificationId = intent.getIntExtra("id", 0);
            String title = intent.getStringExtra("title");
            String content = intent.getStringExtra("content");
            String previewImageUrl = intent.getStringExtra("preview_image_url");
            String imageUrl = intent.getStringExtra("image_url");

            // 고유 타이틀/바디 정보가 있을 경우 사용
            String uniqueTitle = intent.getStringExtra("user_title");
            String uniqueBody = intent.getStringExtra("user_content");

            // 고유 타이틀/바디 처리
            String userName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("bole_user_name", "");
            // Personalization only runs when "bole_user_name" is non-empty; otherwise user_title
            // and user_content are ignored and the plain title and content stay.
            if (!TextUtils.isEmpty(userName)) {
                if (!TextUtils.isEmpty(uniqueTitle)) {
                    if (uniqueTitle.indexOf("###") != -1) {
                        // Only the first "###" is replaced, and quoteReplacement keeps any '$' or
                        // '\' in the name literal; for example "### vs ###" with name "Player1"
                        // becomes "Player1 vs ###".
                        title = uniqueTitle.replaceFirst("###", Matcher.quoteReplacement(userName));
                    } else {
                        // A personalized title without the marker replaces the plain title
                        // verbatim.
                        title = uniqueTitle;
                    }
                }
                if (!TextUtils.isEmpty(uniqueBody)) {
                    if (uniqueBody.indexOf("###") != -1) {
                        content = uniqueBody.replaceFirst("###", Matcher.quoteReplacement(userName));
                    } else {
                        content = uniqueBody;
                    }
                }
            }

            // A non-empty image_url always selects the two-image variant, even when the preview
            // URL is empty; otherwise a preview URL gives one image, and neither gives text only;
            // every branch passes the same fixed marker string as the last argument.
            if (TextUtils.isEmpty(imageUrl)) {
                if (TextUtils.isEmpty(previewImageUrl)) {
                    BoleNotification.showCustomNotificationWithOnlyText(notificationId, getApplicationContext(), title, content, "ERROR#ALARM_S_NO_REWARD");
                } else {
                    BoleNotification.showCustomNotificationWithOneImage(notificationId, getApplicationContext(), title, content, previewImageUrl, "ERROR#ALARM_S_NO_REWARD");
                }
            } else {
                BoleNotification.showCustomNotificationWithTwoImages(notificationId, getApplicationContext(), title, content, previewImageUrl, imageUrl, "ERROR#ALARM_S_NO_REWARD");
            }
        }
    }
}
