package org.cocos2dx.fcm;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;

import org.cocos2dx.bole.notification.BoleNotification;
import org.cocos2dx.plugin.PluginHelpshift;

/**
 * Turns FCM data and notification payloads into custom notifications, but only when the app is in
 * the background on O or later.
 */
public class BoleFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "FCMService";
    public static final int NOTIFICATION_ID = 1;
    public static final String IMGTAG = "#IMG";

    Bitmap bitmap;

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    // [START refresh_token] 서버 등록을 위해 토큰을 얻어오고 fcm_token 에 따로 저장한다.
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // The token is stored twice: under registration_id in FCMRegistrar's own preference file,
        // and under fcm_token in the default preferences with the refreshed flag "1".
        FCMRegistrar.getInstance().setToken(getApplicationContext(), token);

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("fcm_token", token).putString("fcm_token_refreshed", "1").apply();

        // helpshift 에 FCM TOKEN 등록
        PluginHelpshift.registerNotificationPushToken(token);
    }
    // [END refresh_token]

    /**
     * Called when message is received.
     * 서버에서 보낸 메시지를 수신 받음. 처리라 끝나면 알림(노티피케이션)을 보낸다.
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    // [START receive_message]
    /*
     When the app is in foreground mode:
        Notification and Data payload: onMessageReceived() is available
        Data payload only: onMessageReceived() is available

     When the app is in background mode:
        Notification and Data payload: the message is handled by the system tray, and the data payload is delivered in the extras intent of the launcher Activity
        Data payload only: onMessageReceived() is available
        Data payload only: 백그라운드 모드 일때 data payload 만 온다면 onMessageReceived() 메서드를 불러야 된다.
    */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        Boolean isHandledMessage = false;

        // Below O, every message is dropped, whether it has a data or a notification payload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Build.VERSION_CODES.O 보다 Oreo 보다 낮은 버전에서 처리시
            return;
        }

        // App이 foreground 동작되면 FCM 수신된 데이터를 이 곳에서 처리하지 않는다.
        if(isAppForeground(this)) {
            // In the foreground nothing is shown from here, not even a notification payload.
            return;
        }

        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();

            // HELPSHIFT 메시지여부 체크
            String origin = data.get("origin");
            // Helpshift messages are passed on as they are and get no reward or user-name
            // handling.
            if (origin != null && origin.equals("helpshift")) {
                PluginHelpshift.handleNotificationPush(data);
            } else {

                try {
                    // 보상 설정
                    String _rewardId = data.get("rewardId");
                    String _rewardKey = data.get("rewardkey");

                    String rewardReplyData = "ERROR#FCM_NO_REWARD";
                    // Both fields are needed, and the key name is lowercase "rewardkey". For
                    // example, rewardId "12" and rewardkey "abc" give "12#abc". Otherwise the
                    // reply is "ERROR#FCM_NO_REWARD".
                    if (_rewardId != null && _rewardKey != null) {
                        rewardReplyData = _rewardId + "#" + _rewardKey;
                    }

                    // 노티피케이션 ID 생성
                    int notificationId = Math.abs(new Random().nextInt());

                    // 전송받은 데이터의 각종 정보 변수에 저장
                    String title = data.get("title");
                    String body = data.get("body");
                    String previewImageUrl = data.get("preview_image_url");
                    String imageUrl = data.get("image_url");

                    // 고유 타이틀/바디 정보가 있을 경우 사용
                    String uniqueTitle = data.get("user_title");
                    String uniqueBody = data.get("user_content");

                    // 고유 타이틀/바디 처리
                    String userName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("bole_user_name", "");
                    // The same rule as for alarms applies: user_title/user_content replace
                    // title/body only when a user name is stored, and only the first "###" is
                    // filled in.
                    if (!TextUtils.isEmpty(userName)) {
                        if (!TextUtils.isEmpty(uniqueTitle)) {
                            if (uniqueTitle.indexOf("###") != -1) {
                                title = uniqueTitle.replaceFirst("###", Matcher.quoteReplacement(userName));
                            } else {
                                title = uniqueTitle;
                            }
                        }
                        if (!TextUtils.isEmpty(uniqueBody)) {
                            if (uniqueBody.indexOf("###") != -1) {
                                body = uniqueBody.replaceFirst("###", Matcher.quoteReplacement(userName));
                            } else {
                                body = uniqueBody;
                            }
                        }
                    }

                    // 이미지 주소 유무에 따라 노티피케이션 생성
                    if (TextUtils.isEmpty(imageUrl)) {
                        // 이미지 주소가 없는 경우에는, 텍스트용 노티피케이션
                        if (TextUtils.isEmpty(previewImageUrl)) {
                            // Reached only when both image_url and preview_image_url are empty.
                            BoleNotification.showCustomNotificationWithOnlyText(notificationId, this, title, body, rewardReplyData);
                        } else {
                            // 텍스트와 이미지 1 개가 오는,
                            BoleNotification.showCustomNotificationWithOneImage(notificationId, this, title, body, previewImageUrl, rewardReplyData);
                        }
                    } else {
                        // 이미지 2개가 오는, 빅픽쳐 노티피케이션
                        BoleNotification.showCustomNotificationWithTwoImages(notificationId, this, title, body, previewImageUrl, imageUrl, rewardReplyData);
                    }

                } catch (Exception e) {
                    Log.w(TAG, "failed in FCM onMessageReceived");
                }
            }
            // This is set even when building the notification threw. Any data payload therefore
            // suppresses the notification payload below.
            isHandledMessage = true;
        }

        // Check if message contains a notification payload.
        // noti 동작 : background 모드에서 fcm 으로 noti 로 전송하면, onMessageReceived() 코드가 돌지 않고,
        // 파라메터 오브젝트에 내용으로 담겨져 오며, 시스템에서 알아서 화면에 보여줌.
        // foreground 모드에서는 onMessageReceived() 코드가 돌고, noti 보내면, 데이터 페이로드 없이, noti 객체로 전달된다.
        if (remoteMessage.getNotification() != null && !isHandledMessage) {
            // 텍스트 노티피케이션을 직접 생성
            RemoteMessage.Notification fcmNoti = remoteMessage.getNotification();

            // A null title or body becomes an empty string before display.
            String notiTitle = "";
            String notiBody = "";
            if (fcmNoti.getTitle() != null)
            {
                notiTitle = fcmNoti.getTitle();
            }
            if (fcmNoti.getBody() != null)
            {
                notiBody = fcmNoti.getBody();
            }

            // The random ID keeps separate messages from replacing each other's notification.
            // Math.abs still returns a negative value for Integer.MIN_VALUE.
            int notificationId = Math.abs(new Random().nextInt());
            BoleNotification.showCustomNotificationWithOnlyText(notificationId, this, notiTitle, notiBody, "ERROR#FCM_NO_SEND");
        }
    }
    // [END receive_message]

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }
    private Boolean isImageNotification(String body){
        body = body.toUpperCase();

        return body.contains(IMGTAG);
    }

    /**
     * Returns null on any failure, including a malformed URL, a connection error or data
     * BitmapFactory cannot decode. The connection is wrapped by Firebase Performance so the
     * request is measured.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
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

    // 현재 앱이 foreground 에 있는지 알아보는 함수 - FCM 처리 방식이 다름.
    private boolean isAppForeground(Context context) {
        // True only when a process whose name exactly matches the package is at
        // IMPORTANCE_FOREGROUND. Any exception yields false.
        try {
            if (context != null) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    for (ActivityManager.RunningAppProcessInfo task : am.getRunningAppProcesses()) {
                        if (task.processName.equals(context.getPackageName())) {
                            if (task.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                                return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

}
