/*
 * Turns a fired alarm broadcast into a visible notification on API 26 and up. It reads the text
 * and image extras that addNotification stored. When a user name is saved in the default shared
 * preferences, it swaps in the personalised title and content. It then picks the text-only,
 * one-image or two-image BoleNotification path based on which image URLs are present.
 */
package org.cocos2dx.bole.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.regex.Matcher;

public class AlarmReceiver extends BroadcastReceiver {
    static String TAG = "BoleNotification";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Below API 26 the alarm is dropped and nothing is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (intent != null) {
            // 0 becomes the notification id when the extra is missing.
            int id = intent.getIntExtra("id", 0);

            String title = intent.getStringExtra("title");
            String content = intent.getStringExtra("content");
            String preview_image_url = intent.getStringExtra("preview_image_url");
            String image_url = intent.getStringExtra("image_url");
            String user_title = intent.getStringExtra("user_title");
            String user_content = intent.getStringExtra("user_content");

            String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("bole_user_name", "");
            // The user_ texts replace the plain ones only when a name is saved and the user_ text
            // is non-empty; e.g. user_title "Hi ###!" with the name Ann gives "Hi Ann!", while a
            // user_title without ### is used unchanged.
            if (!TextUtils.isEmpty(userName)) {
                if (!TextUtils.isEmpty(user_title)) {
                    int replaceIndex = user_title.indexOf("###");
                    if (replaceIndex != -1) {
                        // Only the first ### is replaced, and quoteReplacement keeps any $ or \ in
                        // the name literal.
                        title = user_title.replaceFirst("###", Matcher.quoteReplacement(userName));
                    } else {
                        title = user_title;
                    }
                }

                if (!TextUtils.isEmpty(user_content)) {
                    int replaceIndex = user_content.indexOf("###");
                    if (replaceIndex != -1) {
                        content = user_content.replaceFirst("###", Matcher.quoteReplacement(userName));
                    } else {
                        content = user_content;
                    }
                }
            }

            // A set image_url always takes the two-image path, even with an empty preview URL;
            // that path's load fallbacks then decide how many pictures appear.
            if (TextUtils.isEmpty(image_url)) {
                if (TextUtils.isEmpty(preview_image_url)) {
                    // The same literal goes in as giftRewardId on every path, so the launch intent
                    // carries it as an extra.
                    BoleNotification.showCustomNotificationWithOnlyText(id, context, title, content, "ERROR#ALARM_NO_REWARD");
                } else {
                    BoleNotification.showCustomNotificationWithOneImage(id, context, title, content, preview_image_url, "ERROR#ALARM_NO_REWARD");
                }
            } else {
                BoleNotification.showCustomNotificationWithTwoImages(id, context, title, content, preview_image_url, image_url, "ERROR#ALARM_NO_REWARD");
            }
        }
    }
}
