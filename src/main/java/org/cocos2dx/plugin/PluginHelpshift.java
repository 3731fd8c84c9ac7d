/*
 * Bridges a cocos2d-x plugin layer to the Helpshift support SDK on Android. Callers hand in
 * JSONObject parameters, which parseConfigDictionary turns into the HashMap config that the FAQ
 * and conversation screens take, while login, breadcrumb, language and push calls pass their
 * values straight through. installHelpshift must run with the Application first; initHelpshift
 * then registers one events listener whose callbacks become integer result codes with JSON
 * payloads, posted on the main thread through AdsWrapper.onAdsResult. The four screen calls share
 * the static mContext activity set by the most recent constructor call. The ads and lifecycle
 * members required by InterfaceAds and PluginListener take no action here.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;
import com.helpshift.UnsupportedOSVersionException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginHelpshift implements InterfaceAds, PluginListener {
    protected static String TAG = "Helpshift";
    /**
     * Static, so every instance shares it; a later constructor call replaces the activity that
     * earlier instances open screens on.
     */
    private static Activity mContext = null;

    public PluginHelpshift(Context context) {
        // Throws ClassCastException when the context is not an Activity.
        mContext = (Activity) context;
    }

    /**
     * Static, so it needs no plugin instance; an UnsupportedOSVersionException is logged and
     * swallowed, leaving Helpshift uninstalled and the caller unaware.
     */
    public static void installHelpshift(Application app, String apiKey, String domainName, HashMap config) {
        try {
            Helpshift.install(app, apiKey, domainName, config);
        } catch (UnsupportedOSVersionException e) {
            Log.e("application", "invalid helpshift install : ", e);
        }
    }

    /**
     * The param is ignored; calling this attaches the events listener, so result callbacks reach
     * AdsWrapper only after it runs.
     */
    public void initHelpshift(final JSONObject param) {
        SetHelpshiftDelegates();
    }

    /**
     * Keys are read in a fixed order, so a missing "tags", "CIF" or "enableContactUs" throws
     * JSONException at that point and the map returns holding only the entries put before it; a
     * missing "tags" yields an empty map.
     */
    public HashMap parseConfigDictionary(JSONObject param, Boolean isClass){
        HashMap toRet = new HashMap();
        try{
            //tags
            String tempTag[] = {""};
            String tagString = param.getString("tags");
            if (tagString != null){
                // For example "vip#beta" gives the tags array {"vip", "beta"}.
                tempTag = tagString.split("#");
            }
            toRet.put("tags", tempTag);

            // custom metadata
            HashMap customMetaData = new HashMap();
            Iterator<String> keys = param.keys();
            while(keys.hasNext()){
                String key = keys.next();
                // Only "CIF" is skipped, so "tags" and "enableContactUs" also land in the metadata
                // map as plain strings.
                if(!key.equals("CIF")){
                    customMetaData.put(key, param.getString(key));
                }
            }
            toRet.put("customMetadata", customMetaData);

            // custom issue fields
            HashMap customIssueField = new HashMap();
            String CIFString = param.getString("CIF");
            if (CIFString != null){
                // CIF holds JSON text, e.g. {"level":"n#12"}, which the loop turns into {"level":
                // {"type": "n", "value": "12"}}.
                JSONObject cifObj = new JSONObject(CIFString);
                Iterator<String> CIFKeys = cifObj.keys();
                while(CIFKeys.hasNext()){
                    String key = CIFKeys.next();
                    String value = cifObj.getString(key);
                    if (value != null){
                        // Each CIF value must read "type#value"; "a#b" gives type "a" and value
                        // "b", "a#" gives an empty value, and any further "#" parts are dropped.
                        // A value without "#" throws ArrayIndexOutOfBoundsException, which is not
                        // caught here and reaches the caller's catch.
                        String splits[] = value.split("#", -1);
                        HashMap fields = new HashMap();
                        fields.put("type", splits[0]);
                        fields.put("value", splits[1]);
                        customIssueField.put(key, fields);
                    }
                }
            }
            toRet.put("customIssueFields", customIssueField);
            // Only the FAQ callers pass true, so a conversation config never carries this key.
            if (isClass){
                String enableContactUs = param.getString("enableContactUs");
                // "1" maps to "NEVER" and any other string, such as "0", maps to "ALWAYS".
                if (enableContactUs != null && "1".equals(enableContactUs)){
                    toRet.put("enableContactUs", "NEVER");
                } else {
                    toRet.put("enableContactUs", "ALWAYS");
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        return toRet;
    }

    public void showConversation(final JSONObject param) {
        try {
            // Any exception from parsing or from the SDK is printed and the call returns without
            // showing anything.
            HashMap config = parseConfigDictionary(param, false);
            Helpshift.showConversation(mContext, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showFAQs(final JSONObject param) {
        try {
            HashMap config = parseConfigDictionary(param, true);
            Helpshift.showFAQs(mContext, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showFAQSection(final JSONObject param) {
        try {
            // Param1 is the section publish id and Param2 is a JSON string, not a nested object,
            // holding the fields parseConfigDictionary reads.
            String sectionPublishId = param.getString("Param1");
            String json = param.getString("Param2");

            HashMap config = parseConfigDictionary(new JSONObject(json), true);
            Helpshift.showFAQSection(mContext, sectionPublishId, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSingleFAQ(final JSONObject param) {
        try {
            // Same Param1/Param2 layout as showFAQSection, with Param1 naming one FAQ's publish
            // id.
            String publishId = param.getString("Param1");
            String json = param.getString("Param2");

            HashMap config = parseConfigDictionary(new JSONObject(json), true);

            Helpshift.showSingleFAQ(mContext, publishId, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void showAlertToRateApp(final String param) {

    }

    public void showDynamicForm(final String param) {

    }

    public void login(final JSONObject param) {
        try {
            // Positional params: Param1 id, Param2 name, Param3 email; any missing one throws
            // JSONException before Helpshift.login is reached.
            String identifier = param.getString("Param1");
            String name = param.getString("Param2");
            String email = param.getString("Param3");

            HashMap<String, String> userData = new HashMap<String, String>();
            userData.put("userId", identifier);
            userData.put("userEmail", email);
            userData.put("userName", name);

            Helpshift.login(userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logout() {
        Helpshift.logout();
    }

    public void leaveBreadCrumb(final String value) {
        Helpshift.leaveBreadCrumb(value);
    }

    public void clearBreadCrumbs() {
        Helpshift.clearBreadCrumbs();
    }

    public boolean isConversationActive(final JSONObject param) {
        return false;
    }

    /**
     * Returns a constant 0; the live count comes through getNotificationCountAsync.
     */
    public int getNotificationCount(final JSONObject param) {
        return 0;
    }

    /**
     * The count arrives later as a "receivedUnreadMessageCount" event, which the listener reports
     * with result code 3 and a payload like {"count":2,"fromCache":true}; the param is ignored.
     */
    public void getNotificationCountAsync(final JSONObject param) {
        Helpshift.requestUnreadMessageCount(true);
    }

    public void setSDKLanguage(String locale) {
        Helpshift.setLanguage(locale);
    }

    public static void registerNotificationPushToken(String value) {
        Helpshift.registerPushToken(value);
    }

    public void registerDeviceToken(final String deviceToken) {
        // Posts the registration to the main thread through PluginWrapper instead of calling the
        // SDK on the caller's thread.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PluginHelpshift.registerNotificationPushToken(deviceToken);
            }
        });
    }

    /**
     * Static so push message data can be forwarded without a plugin instance.
     */
    public static void handleNotificationPush(Map<String, String> data) {
        Helpshift.handlePush(data);
    }

    private void SetHelpshiftDelegates() {
        Helpshift.setHelpshiftEventsListener(new HelpshiftEventsListener() {
            // Each result is posted to the main thread, so callers receive it after
            // onEventOccurred returns, with this plugin instance as the source.
            private void handleEventResult(final int code, final String msg) {
                PluginWrapper.runOnMainThread(new Runnable() {
                    public void run() {
                        AdsWrapper.onAdsResult(PluginHelpshift.this, code, msg);
                    }
                });
            }

            // Maps SDK event names to result codes: conversationStart 5, conversationEnd 2,
            // conversationStatus 11, text messageAdd 9, csatSubmit 8, receivedUnreadMessageCount
            // 3, session start 6 and session end 7; any other event name sends nothing.
            public void onEventOccurred(String event, Map<String, Object> data) {
                switch (event) {
                    case "conversationStart": {
                        JSONObject _obj = new JSONObject();
                        try {
                            _obj.put("msg", data.get("message"));
                        } catch (Exception e) {
                            Log.d(TAG, "callbackException newConversationStarted: put data failed");
                        }
                        handleEventResult(5, _obj.toString());
                        break;
                    }
                    case "conversationEnd":{
                        handleEventResult(2, "{}");
                        break;
                    }
                    case "conversationStatus":{
                        JSONObject _obj = new JSONObject();
                        try {
                            _obj.put("issueId", data.get("latestIssueId"));
                            _obj.put("publishId", data.get("latestIssuePublishId"));
                            _obj.put("issueOpen", data.get("open"));
                        } catch (Exception e) {
                            Log.d(TAG, "callbackException conversation status: put data failed");
                        }
                        handleEventResult(11, _obj.toString());
                        break;
                    }
                    case "messageAdd":{
                        Object type = data.get("type");
                        // Only text messages produce a result; attachment and other types send
                        // nothing.
                        if (type.equals("text")) {
                            JSONObject _obj = new JSONObject();
                            try {
                                _obj.put("reply", data.get("body"));
                            } catch (Exception e) {
                                Log.d(TAG, "callbackException replyMessage: put data failed");
                            }
                            handleEventResult(9, _obj.toString());
                        } else if (type.equals("attachment")) {

                        }
                        break;
                    }
                    case "csatSubmit": {
                        JSONObject _obj = new JSONObject();
                        try {
                            _obj.put("rate", data.get("rating"));
                            _obj.put("feedback", data.get("additionalFeedback"));
                        } catch (Exception e) {
                            Log.d(TAG, "callbackException userCompletedCustomerSatisfactionSurvey: put data failed");
                        }
                        handleEventResult(8, _obj.toString());
                        break;
                    }
                    case "receivedUnreadMessageCount": {
                        // Casts unbox the map values, so anything other than an Integer and a
                        // Boolean throws ClassCastException before the payload is built.
                        int count = (int) data.get("count");
                        boolean fromCache = (boolean) data.get("fromCache");
                        JSONObject _obj = new JSONObject();
                        try {
                            _obj.put("count", count);
                            _obj.put("fromCache", fromCache);
                        } catch (Exception e) {
                            Log.d(TAG, "callbackException didReceiveNotification: put data failed");
                        }
                        handleEventResult(3, _obj.toString());
                        break;
                    }
                    case "helpshiftSessionStarted": {
                        handleEventResult(6, "{}");
                        break;
                    }
                    case "helpshiftSessionEnded": {
                        handleEventResult(7, "{}");
                        break;
                    }
                }
            }

            // Authentication failures are not forwarded to callers.
            @Override
            public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason authFailureReason) {

            }
        });
    }

    /**
     * The InterfaceAds methods from here take no action for this plugin.
     */
    public void queryPoints() {
    }

    public void spendPoints(int points) {
    }

    public void showAds(Hashtable<String, String> InIParam, int pos) {
    }

    public void hideAds(Hashtable<String, String> InIParam) {
    }

    public void configDeveloperInfo(Hashtable<String, String> InIParam) {
    }

    public void setDebugMode(boolean debug) {

    }

    /**
     * Both version getters return null instead of a version string.
     */
    public String getSDKVersion() {
        return null;
    }

    public String getPluginVersion() {
        return null;
    }

    /**
     * The PluginListener lifecycle hooks take no action.
     */
    public void onResume() {

    }

    public void onPause() {

    }

    public void onDestroy() {

    }

    /**
     * Returning false reports the activity result as not handled by this plugin.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
