/*
 * Schedules, shows and clears local notifications for the game activity. addNotification parses a
 * JSON message into extras on a broadcast Intent for AlarmReceiver and sets an AlarmManager alarm.
 * When the alarm fires, the receiver calls a showCustomNotification method. The URL variants load
 * images on a worker thread and then call their Bitmap variants, falling back to fewer images or
 * plain text when loading fails. Each builder uses one high-priority channel, a bundled sound, and
 * a content intent from getPendingIntent that opens AppActivity. The static notificationCount
 * supplies those intents' request codes, and the text-color helpers probe the system's default
 * notification layout.
 */
package org.cocos2dx.bole.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;

import slots.pcg.casino.games.free.android.R;

public class BoleNotification {
    /**
     * Set by init; the scheduling and clearing methods look the activity up through Cocos2dxHelper
     * rather than reading this field.
     */
    private static Activity activity;
    static String TAG = "BoleNotification";

    public static void init(Activity my_activity) {
        BoleNotification.activity = my_activity;
    }

    /**
     * True when the default notification text is far from black, meaning light text on a dark
     * background; e.g. white text is about 441.7 from black, past the 180 cutoff, so this returns
     * true.
     */
    public static boolean isDarkNotificationTheme(Context context) {
        return !isSimilarColor(Color.BLACK, getNotificationColor(context));
    }

    /**
     * Get the notification text color of the device
     *
     * @param context Context
     * @return color value
     */
    public static int getNotificationColor(Context context) {
        // Builds an empty notification only to inflate the system's default layout and read its
        // text color.
        // From API 24 on, build() leaves contentView null, so the default view is created here.
        int layoutId = new NotificationCompat.Builder(context).createContentView().getLayoutId();
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null, false);

        int color = 0;
        // The standard title view gives the color directly; layouts without it fall back to a
        // breadth-first search over the TextViews.
        if (viewGroup.findViewById(android.R.id.title) != null) {
            color = ((TextView) viewGroup.findViewById(android.R.id.title)).getCurrentTextColor();
        } else {
            color = findColor(viewGroup);
        }
        return color;
    }

    /**
     * Calculate Euler distance to determine the similarity of two colors
     *
     * @param color1 color value
     * @param color2 color value
     * @return is similar
     */
    private static boolean isSimilarColor(int color1, int color2) {
        // Alpha is forced opaque; only the red, green and blue channels enter the distance.
        color1 |= 0xff000000;
        color2 |= 0xff000000;
        int diffRed = Color.red(color1) - Color.red(color2);
        int diffGreen = Color.green(color1) - Color.green(color2);
        int diffBlue = Color.blue(color1) - Color.blue(color2);
        // Example: 0x555555 against black differs by 85 per channel, sqrt(3 × 85²) ≈ 147.2, below
        // 180, so it counts as similar; 0x808080 gives about 221.7 and does not.
        double distance = Math.sqrt(diffRed * diffRed + diffGreen * diffGreen + diffBlue * diffBlue);
        if (distance < 180.0) {
            return true;
        }
        return false;
    }

    /**
     * Walks the view tree breadth-first with vgList as a queue. The last TextView reached whose
     * color is not -1 (opaque white) decides the result, and 0 is returned when none qualifies.
     */
    private static int findColor(ViewGroup viewGroup) {
        int color = 0;
        LinkedList<ViewGroup> vgList = new LinkedList<>();
        vgList.add(viewGroup);
        while (vgList.size() > 0) {
            ViewGroup layout = vgList.getFirst();
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i) instanceof ViewGroup) {
                    vgList.add((ViewGroup) layout.getChildAt(i));
                } else if (layout.getChildAt(i) instanceof TextView) {
                    if (((TextView) layout.getChildAt(i)).getCurrentTextColor() != -1) {
                        color = ((TextView) layout.getChildAt(i)).getCurrentTextColor();
                    }
                }
            }
            // Removes the group just scanned, which is the head of the queue, so the loop ends
            // once every nested group has been visited.
            vgList.remove(layout);
        }
        return color;
    }

    /**
     * Blocking load that returns the decoded bitmap, or null when the URL, connection or stream
     * throws; on the main thread Android throws NetworkOnMainThreadException, which is caught here
     * too.
     */
    public static Bitmap getBitmapfromUrl(String source_url) {
        try {
            URL url = new URL(source_url);
            // Firebase Performance wraps the connection so the request is recorded as a network
            // trace.
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes notifications already on screen; an alarm that is still pending is left to
     * clearNotifications.
     */
    public static void clearAllDeliveredNotifications() {
        Activity my_activity = Cocos2dxHelper.getActivity();
        Log.i("clearAllDeliveredNotifications", "1");
        // A null activity makes the next line throw NullPointerException, which this catch prints
        // and swallows.
        try {
            Context applicationContext = my_activity.getApplicationContext();
            NotificationManager manager = ((NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE));
            manager.cancelAll();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending alarm, not notifications already shown.
     */
    public static void clearNotifications() {
        Activity my_activity = Cocos2dxHelper.getActivity();
        Log.i("clearNotifications", "1");
        try {
            AlarmManager am = (AlarmManager) my_activity.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(my_activity, AlarmReceiver.class);

            // FLAG_IMMUTABLE is added only from API 30 on.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            // This matches the PendingIntent that addNotification registered: same receiver
            // component, request code 0 and flags. Extras are ignored when intents are compared,
            // so no message data is needed to cancel.
            PendingIntent sender = PendingIntent.getBroadcast(my_activity, 0, intent, flags);
            am.cancel(sender);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "error" when notificationMsg is not valid JSON or lacks any of the six keys, because
     * getString throws on a missing key; otherwise it returns "success  Notify ".
     */
    public static String addNotification(String notificationMsg, int delaySeconds) {
        try {
            JSONObject json_message = new JSONObject(notificationMsg);
            String title = json_message.getString("title");
            String content = json_message.getString("content");
            String preview_image_url = json_message.getString("preview_image_url");
            String image_url = json_message.getString("image_url");
            String user_title = json_message.getString("user_title");
            String user_content = json_message.getString("user_content");

            Activity my_activity = Cocos2dxHelper.getActivity();
            Context my_context = my_activity.getApplicationContext();
            AlarmManager am = (AlarmManager) my_context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(my_context, AlarmReceiver.class);
            intent.putExtra("content", content);
            intent.putExtra("title", title);
            intent.putExtra("preview_image_url", preview_image_url);
            intent.putExtra("image_url", image_url);
            intent.putExtra("user_title", user_title);
            intent.putExtra("user_content", user_content);
            Random random = new Random();
            // Random id that AlarmReceiver reads back as the notification id for
            // NotificationManager.notify.
            int id = Math.abs(random.nextInt());
            intent.putExtra("id", id);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call,
            // carrying the newest extras. am.set then replaces any alarm already set for it, so
            // only the latest scheduled message stays pending.
            PendingIntent sender = PendingIntent.getBroadcast(my_context, 0, intent, flags);

            // ELAPSED_REALTIME counts from boot, including sleep, and does not wake the device;
            // e.g. delaySeconds 60 fires 60000 ms from now, once the device is awake.
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delaySeconds * 1000, sender);
            return "success  Notify ";
        } catch (Exception e) {
            return "error";
        }
    }

    public static void notify(final int notify_notificationCount, final byte[] title, final byte[] description, final int rewardid) {
        final String title_string;
        final String description_string;
        try {
            title_string = new String(title, "UTF-8");
            description_string = new String(description, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Channel id shared by createNotificationChannel and every notification builder here.
     */
    public static final String NOTIFICATION_CHANNEL = "remote_notification";
    public static final String NOTIFICATION_SERVICE = "notification";

    public static final int NOTIFICATION_ID = 1;
    public static final String IMGTAG = "#IMG";

    /**
     * Runs before posting. Creating a channel whose id already exists leaves a single channel, so
     * repeated calls add nothing new. Below API 26 it does nothing.
     */
    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, "NOTIFICATION", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setDescription("NOTIFICATION");
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 100, 200, 300});
            notificationChannel.setBypassDnd(true);

            // NOTIFICATION_SERVICE here is the same "notification" string as
            // Context.NOTIFICATION_SERVICE.
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Request-code counter shared by every content intent; only the synchronized getPendingIntent
     * reads or changes it.
     */
    private static int notificationCount = 0;

    private static synchronized PendingIntent getPendingIntent(Context context, String giftRewardId) {
        // Seeded from a time-based random value whenever the counter is 0, then incremented on
        // every call, so consecutive intents get distinct request codes; e.g. a seed of 500 gives
        // 501, then 502.
        if (notificationCount == 0) {
            Random random = new Random(System.currentTimeMillis());
            notificationCount = Math.abs(random.nextInt());
        }
        notificationCount++;

        Intent intent = new Intent(context, AppActivity.class);
        // NEW_TASK lets a non-activity context such as the alarm receiver start the activity.
        // CLEAR_TOP with SINGLE_TOP reuses a running AppActivity, which then receives the extras
        // through onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("cfLaunchPlace", "1");
        // A null or empty id adds no extra, leaving only cfLaunchPlace on the launch intent.
        if (giftRewardId != null && !giftRewardId.equals("")) {
            intent.putExtra("giftRewardId", giftRewardId);
        }

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // a distinct request code per notification keeps the extras of earlier ones intact
        return PendingIntent.getActivity(context, notificationCount, intent, flags);
    }

    /**
     * Text-only notification that returns 0; it is also the last fallback for both image paths.
     */
    public static int showCustomNotificationWithOnlyText(int notification_id, Context context, String title, String contentText, String giftRewardId) {
        createNotificationChannel(context);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        PendingIntent pendingIntent = getPendingIntent(context, giftRewardId);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL);
        // The small icon and the sound are looked up by name at run time: drawable
        // notification_icon and raw resource n2 in the app's own package.
        mBuilder.setSmallIcon(context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName()))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/n2"))
                .setContentTitle(title)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (pendingIntent != null) {
            mBuilder.setContentIntent(pendingIntent);
        }

        mNotificationManager.notify(notification_id, mBuilder.build());

        return 0;
    }

    /**
     * Callback for downloadBitmapsAsync; it receives only the bitmaps that loaded, in URL order.
     */
    private interface DownloadListener {
        void onFinished(List<Bitmap> bitmaps);
    }

    /**
     * Returns 0 at once; the notification is posted later from the download thread.
     */
    public static int showCustomNotificationWithTwoImages(int notification_id, Context context, String title, String contentText, String preview_image_url, String image_url, String giftRewardId) {
        createNotificationChannel(context);

        // Equal URLs are fetched once, and that one bitmap then serves both views.
        downloadBitmapsAsync(context, preview_image_url.equals(image_url) ? new String[]{preview_image_url} : new String[]{preview_image_url, image_url},
                new DownloadListener() {
                    @Override
                    public void onFinished(List<Bitmap> results) {
                        Bitmap previewBitmap = null, imageBitmap = null;
                        // Failed loads are dropped from results, so indices shift. If the preview
                        // fails but the image loads, the image arrives as results.get(0) and is
                        // used as the preview, which leads to a one-image notification.
                        if (results.size() > 0) {
                            previewBitmap = results.get(0);
                        }
                        if (results.size() > 1) {
                            imageBitmap = results.get(1);
                        }
                        if (preview_image_url.equals(image_url)) {
                            imageBitmap = previewBitmap;
                        }

                        showCustomNotificationWithTwoImages(notification_id, context, title, contentText, previewBitmap, imageBitmap, giftRewardId);
                    }
                });
        return 0;
    }

    /**
     * Needs both bitmaps. With one missing, it shows the other through BigPictureStyle; with both
     * missing, it shows text only. This overload does not create the channel itself; the URL
     * overload does that before downloading.
     */
    public static int showCustomNotificationWithTwoImages(int notification_id, Context context, String title, String contentText, Bitmap previewBitmap, Bitmap imageBitmap, String giftRewardId) {

        if (previewBitmap == null || imageBitmap == null) {
            if (previewBitmap != null) {
                showCustomNotificationWithOneImage(notification_id, context, title, contentText, previewBitmap, giftRewardId);
                return 0;
            }

            if (imageBitmap != null) {
                showCustomNotificationWithOneImage(notification_id, context, title, contentText, imageBitmap, giftRewardId);
                return 0;
            }

            showCustomNotificationWithOnlyText(notification_id, context, title, contentText, giftRewardId);
            return 0;
        }
        PendingIntent pendingIntent = getPendingIntent(context, giftRewardId);

        int iconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());

        // Both views inflate two_pics_notification; the collapsed view shows the preview bitmap
        // and the expanded view shows the full image.
        RemoteViews smallRemoteViews = new RemoteViews(context.getPackageName(), R.layout.two_pics_notification);
        smallRemoteViews.setImageViewBitmap(R.id.preview, previewBitmap);
        smallRemoteViews.setImageViewResource(R.id.notification_icon, iconId);

        RemoteViews bigRemoteViews = new RemoteViews(context.getPackageName(), R.layout.two_pics_notification);
        bigRemoteViews.setImageViewBitmap(R.id.preview, imageBitmap);
        bigRemoteViews.setImageViewResource(R.id.notification_icon, iconId);

        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL);
        mBuilder.setSmallIcon(iconId)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/n2"))
                .setCustomContentView(smallRemoteViews)
                .setCustomBigContentView(bigRemoteViews)
                .setContentTitle(title)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        mNotificationManager.notify(notification_id, mBuilder.build());

        return 0;
    }

    /**
     * Returns 0 at once; if the image cannot be loaded, a text notification is posted instead.
     */
    public static int showCustomNotificationWithOneImage(int notification_id, Context context, String title, String contentText, String imageUrl, String giftRewardId) {
        createNotificationChannel(context);

        downloadBitmapsAsync(context, new String[]{imageUrl},
                new DownloadListener() {
                    @Override
                    public void onFinished(List<Bitmap> results) {
                        Bitmap imageBitmap = null;
                        if (results.size() > 0) {
                            imageBitmap = results.get(0);
                        }

                        if (imageBitmap != null) {
                            showCustomNotificationWithOneImage(notification_id, context, title, contentText, imageBitmap, giftRewardId);
                        } else {
                            showCustomNotificationWithOnlyText(notification_id, context, title, contentText, giftRewardId);
                        }
                    }
                });

        return 0;
    }

    /**
     * Posts the bitmap as a big picture with the app icon as the large icon. A null bitmap falls
     * through to the text-only version, and that version's 0 is returned.
     */
    public static int showCustomNotificationWithOneImage(int notification_id, Context context, String title, String contentText, Bitmap bitmap, String giftRewardId) {
        createNotificationChannel(context);

        int iconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconId);

        PendingIntent pendingIntent = getPendingIntent(context, giftRewardId);

        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL);
        mBuilder.setSmallIcon(iconId)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/n2"))
                .setContentTitle(title)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (bitmap != null) {
            // bigLargeIcon(null) hides the large icon while the notification is expanded, so only
            // the picture shows.
            mBuilder.setLargeIcon(icon)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon(null));

            mNotificationManager.notify(notification_id, mBuilder.build());

            return 0;
        } else {
            return showCustomNotificationWithOnlyText(notification_id, context, title, contentText, giftRewardId);
        }
    }

    /**
     * Loads the URLs in order on a new thread, one thread per call. The listener runs on that
     * worker thread, not the UI thread, and gets an empty list when every load fails.
     */
    public static void downloadBitmapsAsync(final Context context, final String[] urls, final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Bitmap> results = new ArrayList<>();
                for (int i = 0; i < urls.length; ++i) {
                    Bitmap bitmap = downloadOrReadBitmap(context, urls[i]);
                    // Null results are skipped, so the list can be shorter than urls.
                    if (bitmap != null) {
                        results.add(bitmap);
                    }
                }
                if (listener != null) {
                    listener.onFinished(results);
                }
            }
        }).start();
    }

    static String tag = "BoleNotification";

    // loads a bitmap from an absolute file path, an http(s) URL or the APK assets
    private static Bitmap downloadOrReadBitmap(Context context, String bitmapPathOrUrl) {
        // Null or empty input gives null.
        if (TextUtils.isEmpty(bitmapPathOrUrl)) {
            return null;
        }

        // A leading slash marks an absolute file path; decodeFile returns null when the file is
        // missing or is not an image.
        if (bitmapPathOrUrl.startsWith("/")) {
            //read bitmap from image file
            return BitmapFactory.decodeFile(bitmapPathOrUrl);
        }


        // The prefix matches both http and https URLs; any exception prints its stack trace and
        // gives null.
        if (bitmapPathOrUrl.startsWith("http")) {
            //download bitmap from network
            try {
                URL url = new URL(bitmapPathOrUrl);
                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        //read bitmap from apk
        AssetManager mg = context.getAssets();
        Bitmap bitmap = null;
        // Any other string is read as a path inside the APK assets. Try-with-resources closes the
        // stream, and an IOException is logged and gives null.
        try (InputStream input = mg.open(bitmapPathOrUrl)) {
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Log.e(TAG, "failed to read image from " + bitmapPathOrUrl);
        }
        return bitmap;
    }
}
